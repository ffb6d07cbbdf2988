package alnoria.common.code;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.android.billingclient.api.BillingClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import en.sk.alnoria.R;

/**
 * Plays Android's part for the tests and the start: the lifecycle-process provider, the launcher
 * intent, the main looper, and each activity the app asks for.
 */
public class AppRun {
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

	/** A new process: the app's static switches as they start, then the lifecycle-process provider. */
	public AppRun() {
		// Static switches outlive a test in the same JVM, so each run sets them as a new process
		// starts them.
		Const.SHOW_AD = true;
		Const.PAID_FOR_AD = false;
		BillingClient.setApprovePurchases(false);
		// Android runs this provider when the process starts; here it runs before any activity is
		// launched.
		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
	}

	/**
	 * Android starts each process with a new ProcessLifecycleOwner; the test host keeps its static
	 * one from test to test, so each test leaves it as a new process finds it.
	 */
	public static void endProcess() {
		ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
		// The counters and sent flags are set as a new owner has them, and a new registry drops
		// the observers the last test added.
		ReflectionHelpers.setField(owner, "mStartedCounter", 0);
		ReflectionHelpers.setField(owner, "mResumedCounter", 0);
		ReflectionHelpers.setField(owner, "mPauseSent", true);
		ReflectionHelpers.setField(owner, "mStopSent", true);
		ReflectionHelpers.setField(owner, "mRegistry", new LifecycleRegistry(owner));
	}

	/** Ends every activity, as when the process goes, and launches the app again. */
	public MainActivity restart() {
		// Newest first, so activities on top are torn down before the ones under them.
		for (int i = controllers.size() - 1; i >= 0; i--)
			controllers.get(i).pause().stop().destroy();
		controllers.clear();
		// Lets posted and delayed work from the old activities run out before the next launch.
		idle(Duration.ofSeconds(1));
		// The bought state is not carried over in the static, so the app has to restore it itself.
		Const.PAID_FOR_AD = false;
		return launch();
	}

	/** The user leaves the app for a while and comes back to it. */
	public void comeBack(Duration away) {
		// Only the top activity goes to the background and comes back.
		ActivityController<? extends Activity> c = controllers.get(controllers.size() - 1);
		c.pause().stop();
		passTime(away);
		c.restart().resume();
		idle(Duration.ofMillis(300));
	}

	/**
	 * Time passes. The looper runs on; the app reads the wall clock, which is real time here, so
	 * the times it has stored move back by as much.
	 */
	public static void passTime(Duration time) {
		idle(time);
		SharedPreferences pref = app().getSharedPreferences("MainActivity", 0);
		SharedPreferences.Editor ed = pref.edit();
		// Stored times move back instead of the clock moving forward. Zero means never set, so it
		// stays zero.
		for (String key : new String[] { "Pause_time", "Last_FullAd_Time" })
			if (pref.getLong(key, 0) > 0)
				ed.putLong(key, pref.getLong(key, 0) - time.toMillis());
		ed.commit();
		// The app-open ad manager keeps its own times in fields, and these are shifted the same
		// way.
		Object ads = ReflectionHelpers.getField(app(), "appOpenAdManager");
		for (String field : new String[] { "lastShownTime", "loadTime" })
			if (ReflectionHelpers.<Long>getField(ads, field) > 0)
				ReflectionHelpers.setField(ads, field, ReflectionHelpers.<Long>getField(ads, field) - time.toMillis());
	}

	public static TabHost tabs(MainActivity main) {
		return main.findViewById(android.R.id.tabhost);
	}

	/** Brings a tab forward and returns its activity. */
	public static DictActivity tab(MainActivity main, int index) {
		tabs(main).setCurrentTab(index);
		idle(Duration.ofMillis(300));
		return (DictActivity) main.getCurrentActivity();
	}

	/** Types a word into the search box and presses the keyboard's search action. */
	public static void search(DictActivity d, String word) {
		EditText box = d.findViewById(R.dimen.abc_action_button_min_width_material);
		box.setText(word);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A real sleep gives background threads time to answer before the looper runs.
		sleep(100);
		idle(Duration.ofMillis(300));
	}

	/** What the entry page shows now. */
	public static String entry(DictActivity d) {
		WebView web = d.findViewById(R.dimen.abc_action_bar_overflow_padding_end_material);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** Runs the main looper until the condition holds, for background work; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		// 200 rounds of 50 ms looper time plus 50 ms real sleep give about 10 s of each.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle(Duration.ofMillis(50));
			sleep(50);
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	public static Application app() {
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
			// Activities the app starts are only queued; each one is created here in turn, up to
			// 20.
			Intent next = shadowOf(app()).getNextStartedActivity();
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

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private void launchOne(Intent intent) {
		String name = intent.getComponent().getClassName();
		// The current top activity, which a new one will hide.
		ActivityController<? extends Activity> previous = controllers.isEmpty() ? null : controllers.get(controllers.size() - 1);
		for (ActivityController<? extends Activity> c : controllers) {
			// Only a reorder flag brings an existing, unfinished activity forward; any other
			// intent creates a new one.
			if (c.get().getClass().getName().equals(name) && !c.get().isFinishing()
					&& (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
				// If it is already on top, there is nothing to do.
				if (c != previous) {
					if (previous != null)
						previous.pause();
					controllers.remove(c);
					controllers.add(c);
					// Moved to the end of the list so top() and stopHidden treat it as current.
					c.restart().resume();
					stopHidden(previous);
				}
				return;
			}
		}
		if (previous != null)
			previous.pause();
		ActivityController<? extends Activity> c;
		try {
			c = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		controllers.add(c);
		c.setup();
		// The old top is stopped only after the new one is up, as Android orders it.
		stopHidden(previous);
	}

	private void stopHidden(ActivityController<? extends Activity> previous) {
		if (previous == null)
			return;
		previous.stop();
		// A finishing activity, such as SplashScreen after startMainActivity, is destroyed and
		// removed.
		if (previous.get().isFinishing()) {
			previous.destroy();
			controllers.remove(previous);
		}
	}
}
