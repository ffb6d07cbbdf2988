package alnoria.common.code;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host set-up: Robolectric's TabHost, TabActivity and ActivityGroup shadows are fakes that never
 * start a tab's activity. These replace them so the framework's own code runs, and a tab's
 * activity sees its real parent and finishes with it.
 */
public class HostShadows {
	/**
	 * An empty shadow replaces Robolectric's own, so TabHost runs its framework code and starts
	 * the tab activities.
	 */
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(Activity.class)
	public static class ActivityShadow extends ShadowActivity {
		@RealObject
		Activity realActivity;

		@Implementation
		@Override
		protected Activity getParent() {
			Activity parent = super.getParent();
			// When the base shadow reports no parent, this reads the framework's own mParent
			// field, which the tab's group sets.
			return parent != null ? parent : ReflectionHelpers.<Activity>getField(realActivity, "mParent");
		}

		/** As Android does, a tab's activity that finishes finishes its parent too. */
		@Implementation
		@Override
		protected void finish() {
			if (getParent() != null)
				getParent().finishFromChild(realActivity);
			super.finish();
		}
	}

	/**
	 * Declared so the group and tab classes get the parent-aware getParent and finish above.
	 */
	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ActivityShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {
	}

	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class SdkSandboxShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// No intent counts as an SDK sandbox activity, so every activity starts the ordinary
			// way.
			return false;
		}
	}
}
