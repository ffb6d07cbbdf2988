/*
 * Passes lifecycle events to ForOpenAdApplication. Only ON_START acts, calling onMoveToForeground;
 * any-event passes are ignored. When a MethodCallsLogger is given, the call runs only if
 * approveCall allows it for that method name.
 */
package alnoria.common.code;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ForOpenAdApplication_LifecycleAdapter implements GeneratedAdapter {
    final ForOpenAdApplication mReceiver;

    ForOpenAdApplication_LifecycleAdapter(ForOpenAdApplication receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                mReceiver.onMoveToForeground();
            }
            return;
        }
    }
}
