/*
 * Static helpers that build a Notification.Builder or ShortcutInfo.Builder from a context and a
 * string, alongside three empty no-argument methods.
 */
package androidx.core.graphics

import android.app.Notification
import android.content.Context
import android.content.pm.ShortcutInfo

object `BitmapKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(context: Context, s: String): Notification.Builder {
        // Here s is the notification channel id, and this constructor needs API 26.
        return Notification.Builder(context, s)
    }

    @JvmStatic
    fun m_2(context: Context, s: String): ShortcutInfo.Builder {
        // Here s is the shortcut id, and this constructor needs API 25.
        return ShortcutInfo.Builder(context, s)
    }

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun `m$1`() {
    }

    @JvmStatic
    fun `m$2`() {
    }
}
