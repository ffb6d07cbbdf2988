package alnoria.common.code;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the tests and the start: the lifecycle-process provider, the launcher
 * intent, the main looper, and each activity the app asks for.
 */
public class AppRun {
	public final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

	public AppRun() {
		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches the app from its launcher intent and returns the activity it settles on. */
	public MainActivity launch() {
		return (MainActivity) start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	/** Starts the activity an intent names, then follows every activity the app starts in turn. */
	public Activity start(Intent intent) {
		launchOne(intent);
		return follow();
	}

	public Activity follow() {
		for (int i = 0; i < 20; i++) {
			idle(Duration.ofMillis(200));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null)
				break;
			launchOne(next);
		}
		return top();
	}

	public Activity top() {
		return controllers.get(controllers.size() - 1).get();
	}

	/** Runs the main looper, delayed tasks included, for the given time. */
	public static void idle(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	private void launchOne(Intent intent) {
		String name = intent.getComponent().getClassName();
		ActivityController<? extends Activity> previous = controllers.isEmpty() ? null : controllers.get(controllers.size() - 1);
		for (ActivityController<? extends Activity> c : controllers) {
			if (c.get().getClass().getName().equals(name) && !c.get().isFinishing()
					&& (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
				if (c != previous) {
					if (previous != null)
						previous.pause();
					controllers.remove(c);
					controllers.add(c);
					c.restart().resume();
					stopHidden(previous);
				}
				return;
			}
		}
		if (previous != null && !previous.get().isFinishing())
			previous.pause();
		else if (previous != null)
			previous.pause();
		ActivityController<? extends Activity> c;
		try {
			c = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		controllers.add(c);
		c.setup();
		stopHidden(previous);
	}

	private void stopHidden(ActivityController<? extends Activity> previous) {
		if (previous == null)
			return;
		previous.stop();
		if (previous.get().isFinishing()) {
			previous.destroy();
			controllers.remove(previous);
		}
	}
}
