/*
 * Drives the app the way a user does: each test gets a fresh AppRun, launches from the launcher
 * intent, switches tabs, types, taps views by id, and then checks lists, pages, preferences and
 * static fields. The helpers view, list, rowWord, resId and tap wrap the repeated lookups. tap and
 * the AppRun helpers run the main looper after acting, so posted work settles before the asserts.
 * Several tests call run.restart to check what the app keeps across a relaunch, and tearDown puts
 * the process lifecycle back as a new process finds it.
 */
package alnoria.common.code;

import static alnoria.common.code.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import en.sk.alnoria.R;
import speech.SpeechService;

/** One test a job of shared/JOBS.md, each started as a user starts the app. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	AppRun run;

	/**
	 * A new AppRun resets Const's ad flags and billing approval, which are static and would
	 * otherwise carry over from the previous test.
	 */
	@Before
	public void setUp() {
		run = new AppRun();
	}

	@After
	public void tearDown() {
		// Without this, the static ProcessLifecycleOwner keeps this test's counters, and the next
		// test's launch would not look like a process start.
		endProcess();
	}

	/**
	 * The generic return lets a caller assign straight to EditText, ListView or View. A wrong type
	 * fails with ClassCastException at the assignment.
	 */
	static <T extends View> T view(Activity a, int id) {
		return a.findViewById(id);
	}

	static ListView list(DictActivity d) {
		return view(d, R.dimen.abc_config_prefDialogWidth);
	}

	/**
	 * getChildAt counts only the rows laid out now, so i is a visible-row index: 0 is the first
	 * row on screen, not adapter item 0.
	 */
	static String rowWord(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.dimen.abc_dialog_fixed_height_major)).getText().toString();
	}

	/**
	 * true reads the view's background and false reads the ImageView's image. Either way, the
	 * result is the resource id the drawable was created from, to compare with R.drawable values.
	 */
	static int resId(View v, boolean background) {
		return shadowOf(background ? v.getBackground() : ((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The 300 ms idle lets handlers posted by the click run before the caller asserts.
	 */
	static void tap(Activity a, int id) {
		view(a, id).performClick();
		idle(Duration.ofMillis(300));
	}

	/**
	 * On first launch the two databases and both Temp folders must exist, the two word counts must
	 * be 42 and 43, an open ad must have been shown, and there must be four tabs.
	 */
	@Test
	public void j01_startCopiesChecksShowsOpenAdAndReturnsToLastTab() {
		MainActivity main = run.launch();
		File files = main.getFilesDir();
		for (String f : new String[] { "en_sk.db", "sk_en.db", "Temp/en", "Temp/sk" })
			assertTrue(f, new File(files, f).exists());
		// These counts are static on BisObject, so they hold what the last check in this process
		// found.
		assertEquals(42, BisObject.DICT1_COUNT);
		assertEquals(43, BisObject.DICT2_COUNT);
		assertTrue(((ForOpenAdApplication) main.getApplication()).GetLastOpenAdTime() > 0);
		assertEquals(4, tabs(main).getTabWidget().getTabCount());
		assertEquals(3, tab(main, 3).mDictType);
		// restart destroys every activity and relaunches, so getting tab 3 back proves the tab was
		// stored, not kept alive.
		main = run.restart();
		assertEquals(3, tabs(main).getCurrentTab());
		assertEquals(3, ((DictActivity) main.getCurrentActivity()).mDictType);
	}

	@Test
	public void j02_searchScrollsShowsFoundEntryAndClears() {
		DictActivity d = tab(run.launch(), 0);
		EditText box = view(d, R.dimen.abc_action_button_min_width_material);
		box.setText("hous");
		// Typing alone, without the search action, scrolls the list. "hous" settles with row 22 on
		// top, after background work, so the test waits.
		waitFor(() -> list(d).getFirstVisiblePosition() == 22);
		search(d, "went");
		// The search for "went" lands on the headword "go". Pager page 1 is the entry, page 0 is
		// the list.
		assertEquals("go", d.mDetailFragment.msCurrentWord);
		assertEquals(1, d.mViewPager.getCurrentItem());
		// "housz" has no entry, so the pager stays on the list, which scrolls to row 23, one below
		// where "hous" put it.
		search(d, "housz");
		assertEquals(0, d.mViewPager.getCurrentItem());
		assertEquals(23, list(d).getFirstVisiblePosition());
		tap(d, R.id.accessibility_custom_action_27);
		assertEquals("", box.getText().toString());
		DictActivity d2 = tab((MainActivity) d.getParent(), 1);
		// Typed without its accent, "caj" still finds "čaj" in the second tab's dictionary.
		search(d2, "caj");
		assertEquals("čaj", d2.mDetailFragment.msCurrentWord);
	}

	@Test
	public void j03_browseRowsAndPages() {
		DictActivity d = tab(run.launch(), 0);
		ListView list = list(d);
		View row = list.getChildAt(0);
		assertEquals("apple", rowWord(list, 0));
		assertEquals("/ˈæp.əl/", ((TextView) row.findViewById(R.dimen.abc_dialog_fixed_height_minor)).getText().toString());
		assertEquals(R.drawable.ico_fav, resId(row.findViewById(R.dimen.abc_control_padding_material), false));
		// This test registers no speech recognizer, unlike j11.
		assertEquals(View.GONE, view(d, R.dimen.abc_action_button_min_width_overflow_material).getVisibility());
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle(Duration.ofMillis(300));
		assertEquals("bank", d.mDetailFragment.msCurrentWord);
		assertEquals(1, d.mViewPager.getCurrentItem());
		// The on-screen back control returns from the entry to the list page.
		tap(d, R.dimen.abc_action_bar_default_height_material);
		assertEquals(0, d.mViewPager.getCurrentItem());
		list.performItemClick(list.getChildAt(2), 2, 2);
		// Only a key-down is sent. It alone is enough to return from the entry page to the list.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, d.mViewPager.getCurrentItem());
	}

	/**
	 * The "large" qualifier selects the two-panel layout: there is no ViewPager, and clicking a
	 * row fills the entry view while the list stays visible.
	 */
	@Test
	@Config(qualifiers = "large")
	public void j03_largeScreenShowsListAndEntrySideBySide() {
		DictActivity d = tab(run.launch(), 0);
		assertTrue(d.bTwoPanel);
		assertNull(d.mViewPager);
		list(d).performItemClick(list(d).getChildAt(0), 0, 0);
		idle(Duration.ofMillis(300));
		assertTrue(entry(d).contains("jablko"));
		assertTrue(list(d).isShown() && view(d, R.dimen.abc_action_bar_overflow_padding_end_material).isShown());
	}

	@Test
	public void j04_entryShowsDecryptedSensesAndFollowsLinks() {
		DictActivity d = tab(run.launch(), 0);
		search(d, "bank");
		String html = entry(d);
		// The page for "bank" carries the enlarged headword, the phonetic form, both senses and an
		// example phrase.
		for (String part : new String[] { "<font size='+2'>bank</font>", "/bæŋk/", "banka", "breh", "uložiť do banky" })
			assertTrue(part, html.contains(part));
		search(d, "home");
		assertTrue(entry(d).contains("entry://house"));
		WebView web = view(d, R.dimen.abc_action_bar_overflow_padding_end_material);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "entry://house");
		assertEquals("house", d.mDetailFragment.msCurrentWord);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "bword://dog");
		assertTrue(entry(d).contains("pes"));
	}

	@Test
	public void j05_historyRecordsListsReopensAndDeletes() {
		MainActivity main = run.launch();
		search(tab(main, 0), "apple");
		// The 5 ms sleeps keep the stored times distinct. Lookups at t0 apple, t1 jablko, t2 dog
		// and t3 apple list as apple, dog, jablko: three rows, newest first, with the repeat moved
		// up.
		sleep(5);
		search(tab(main, 1), "jablko");
		sleep(5);
		search(tab(main, 0), "dog");
		sleep(5);
		search(tab(main, 0), "apple");
		DictActivity his = tab(main, 2);
		ListView list = list(his);
		assertEquals(3, list.getCount());
		assertEquals("apple", rowWord(list, 0));
		assertEquals("jablko", rowWord(list, 2));
		// jablko was looked up in tab 1, so its row shows the second dictionary's icon.
		assertEquals(R.drawable.ico_dict2, resId(list.getChildAt(2).findViewById(R.dimen.abc_control_padding_material), false));
		list.performItemClick(list.getChildAt(2), 2, 2);
		idle(Duration.ofMillis(300));
		assertTrue(entry(his).contains("apple (n.)"));
		// Opening a history row shows its entry in the history tab without reordering the list.
		assertEquals("jablko", rowWord(list, 2));
		// This control reveals per-row delete buttons. Deleting row 0 leaves 2 rows, and the two
		// taps that follow empty the list.
		tap(his, R.dimen.abc_button_padding_vertical_material);
		list.getChildAt(0).findViewById(R.dimen.abc_dialog_corner_radius_material).performClick();
		idle(Duration.ofMillis(300));
		assertEquals(2, list.getCount());
		tap(his, R.dimen.abc_button_inset_horizontal_material);
		tap(his, R.dimen.abc_button_inset_horizontal_material);
		assertEquals(0, list.getCount());
	}

	@Test
	public void j06_favouriteStarTogglesAndListsAndDeletes() {
		MainActivity main = run.launch();
		DictActivity d = tab(main, 0);
		search(d, "dog");
		View star = view(d, R.dimen.abc_action_bar_default_padding_start_material);
		tap(d, R.dimen.abc_action_bar_default_padding_start_material);
		assertEquals(R.drawable.ico_fav_is, resId(star, true));
		assertTrue(main.mBisObject.isFavorite("dog", 0));
		// The list row shows the star too. Subtracting the first visible position turns dog's
		// adapter position 9 into a child index.
		assertEquals(R.drawable.ico_fav_is, resId(list(d).getChildAt(9 - list(d).getFirstVisiblePosition()).findViewById(R.dimen.abc_control_padding_material), false));
		search(d, "cat");
		tap(d, R.dimen.abc_action_bar_default_padding_start_material);
		search(d, "bank");
		tap(d, R.dimen.abc_action_bar_default_padding_start_material);
		// Two taps on bank star it and unstar it, leaving dog and cat, with cat, the newer, at row
		// 0.
		tap(d, R.dimen.abc_action_bar_default_padding_start_material);
		assertEquals(R.drawable.ico_fav, resId(star, true));
		DictActivity fav = tab(main, 3);
		ListView list = list(fav);
		assertEquals(2, list.getCount());
		assertEquals("cat", rowWord(list, 0));
		tap(fav, R.dimen.abc_button_padding_vertical_material);
		list.getChildAt(0).findViewById(R.dimen.abc_dialog_corner_radius_material).performClick();
		idle(Duration.ofMillis(300));
		assertEquals("dog", rowWord(list, 0));
		tap(fav, R.dimen.abc_button_inset_horizontal_material);
		tap(fav, R.dimen.abc_button_inset_horizontal_material);
		assertEquals(0, list.getCount());
	}

	/**
	 * Chooses a context-menu item on an entry's page; with no native selection the app asks the page,
	 * and the test plays the page's part: it can reach only @JavascriptInterface methods.
	 */
	static void translateMenu(DictActivity d, int item, String pageSelection) throws Exception {
		WebView web = view(d, R.dimen.abc_action_bar_overflow_padding_end_material);
		ContextMenuBuilder menu = new ContextMenuBuilder(d);
		web.createContextMenu(menu);
		// Item 0 is titled for English to Slovak and item 1 for Slovak to English.
		assertEquals(d.getString(item == 0 ? R.string.en_sk : R.string.sk_en), menu.getItem(item).getTitle().toString());
		menu.performItemAction(menu.getItem(item), 0);
		String url = shadowOf(web).getLastLoadedUrl();
		// The item loads a javascript: URL naming TranslateToLang1 or 2. The test then calls that
		// method on the registered "cpjs" object with the selection the page would return.
		assertTrue(url.startsWith("javascript:window.cpjs.TranslateToLang" + (item + 1)));
		Object cpjs = shadowOf(web).getJavascriptInterface("cpjs");
		Method call = cpjs.getClass().getMethod("TranslateToLang" + (item + 1), String.class);
		assertTrue(call.isAnnotationPresent(JavascriptInterface.class));
		call.invoke(cpjs, pageSelection);
		// 500 ms covers the tab switch and the lookup that follow.
		idle(Duration.ofMillis(500));
	}

	@Test
	public void j07_translateSelectionOpensOtherDictionary() throws Exception {
		MainActivity main = run.launch();
		DictActivity d = tab(main, 0);
		search(d, "apple");
		translateMenu(d, 1, "jablko");
		// Translating "jablko" from the apple page moves to tab 1. Translating "house" from there
		// moves back to tab 0.
		assertEquals(1, tabs(main).getCurrentTab());
		DictActivity d2 = (DictActivity) main.getCurrentActivity();
		assertEquals("jablko", d2.mDetailFragment.msCurrentWord);
		translateMenu(d2, 0, "house");
		assertEquals(0, tabs(main).getCurrentTab());
		assertEquals("house", d.mDetailFragment.msCurrentWord);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("copied", Html.fromHtml("<b>dog</b>")));
		// With an empty page selection, the word comes from the clipboard: the bold HTML clip
		// yields the plain word "dog".
		translateMenu(d, 0, "");
		assertEquals("dog", d.mDetailFragment.msCurrentWord);
	}

	@Test
	public void j08_shareSendsEntryAsPlainText() {
		DictActivity d = tab(run.launch(), 0);
		search(d, "bank");
		tap(d, R.dimen.abc_action_bar_icon_vertical_padding_material);
		// The share button starts a chooser, and the send intent travels inside it as
		// EXTRA_INTENT.
		Intent send = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("bank:", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The text keeps the headword line and the senses but no tags, so the page HTML is
		// flattened before sending.
		assertTrue(text, text.contains("bank\n") && text.contains("banka") && !text.contains("<"));
	}

	@Test
	public void j09_sharedTextIsLookedUp() {
		// Plays another app sharing plain text to the share alias. The Slovak word lands on tab 1
		// with its entry open.
		Intent share = new Intent(Intent.ACTION_SEND).setClassName(app(), "en.sk.alnoria.get_share")
				.setType("text/plain").putExtra(Intent.EXTRA_TEXT, "jablko");
		MainActivity main = (MainActivity) run.start(share);
		idle(Duration.ofMillis(500));
		assertEquals(1, tabs(main).getCurrentTab());
		assertEquals("jablko", ((DictActivity) main.getCurrentActivity()).mDetailFragment.msCurrentWord);
	}

	@Test
	public void j10_pronunciationIsFetchedCachedAndPlayed() throws Exception {
		SpeechService service = SpeechService.start(0);
		// Points the pronunciation fetch at a local SpeechService for the length of this test.
		System.setProperty("tts.url", service.url());
		try {
			MainActivity main = run.launch();
			// A cached sound is named by the hex AES form of the word under Temp/en. Registering
			// 800 ms of media for both paths lets the shadow player prepare them.
			File sound = new File(main.getFilesDir(), "Temp/en/" + main.mBisObject.AESEncryptHex("apple"));
			File unreached = new File(main.getFilesDir(), "Temp/en/" + main.mBisObject.AESEncryptHex("dog"));
			for (File f : new File[] { sound, unreached })
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(800, 0));
			DictActivity d = tab(main, 0);
			search(d, "apple");
			View button = view(d, R.dimen.abc_action_bar_overflow_padding_start_material);
			// The play button shows only once the fetched sound is saved, which happens off the
			// main thread, so the test waits.
			waitFor(() -> button.getVisibility() == View.VISIBLE);
			assertTrue(sound.length() > 0);
			tap(d, R.dimen.abc_action_bar_overflow_padding_start_material);
			MediaPlayer mp = d.mDetailFragment.mSoundPlayer.mp;
			assertEquals(ShadowMediaPlayer.State.STARTED, ((ShadowMediaPlayer) Shadow.extract(mp)).getState());
			// One play counts one listen.
			assertEquals(1, main.mBisObject.miListenCount);
			service.stop();
			search(d, "dog");
			// The fetch for "dog" runs in the background and fails, since the service has stopped.
			// A real sleep lets it finish before the looper runs.
			sleep(500);
			idle(Duration.ofMillis(500));
			assertEquals(View.GONE, button.getVisibility());
			// A failed fetch leaves the button hidden and no file behind.
			assertFalse(unreached.exists());
		} finally {
			System.clearProperty("tts.url");
			service.stop();
		}
	}

	@Test
	public void j11_voiceSearchFillsBoxAndShowsErrors() {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "speech.recognizer";
		recognizer.activityInfo.name = "Recognizer";
		// Registering a resolver for the speech action lets the voice button's intent resolve.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		MainActivity main = run.launch();
		DictActivity d = tab(main, 0);
		tap(d, R.dimen.abc_action_button_min_width_overflow_material);
		Intent asked = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		ArrayList<String> heard = new ArrayList<>(Arrays.asList("house", "mouse"));
		shadowOf(d).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		idle(Duration.ofMillis(200));
		// Of the two heard words, only the first goes into the box, and it scrolls the list to row
		// 22 as typing does.
		assertEquals("house", ((EditText) view(d, R.dimen.abc_action_button_min_width_material)).getText().toString());
		waitFor(() -> list(d).getFirstVisiblePosition() == 22);
		int[] codes = { RecognizerIntent.RESULT_AUDIO_ERROR, RecognizerIntent.RESULT_CLIENT_ERROR, RecognizerIntent.RESULT_NETWORK_ERROR,
				RecognizerIntent.RESULT_NO_MATCH, RecognizerIntent.RESULT_SERVER_ERROR };
		String[] messages = { "Audio Error", "Client Error", "Network Error", "No Match", "Server Error" };
		for (int i = 0; i < codes.length; i++) {
			tap(d, R.dimen.abc_action_button_min_width_overflow_material);
			shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, codes[i], null);
			// Each recognizer error code maps to its own toast text, in this order.
			assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void j12_bannerAndInterstitialOnReturn() {
		MainActivity main = run.launch();
		DictActivity d = tab(main, 0);
		search(d, "apple");
		// The banner shows once a word has been looked up.
		assertEquals(View.VISIBLE, view(d, R.dimen.abc_control_inset_material).getVisibility());
		SharedPreferences pref = main.getSharedPreferences("MainActivity", 0);
		// Six minutes away is long enough for an interstitial on return, which records
		// Last_FullAd_Time.
		run.comeBack(Duration.ofMinutes(6));
		long shown = pref.getLong("Last_FullAd_Time", 0);
		assertTrue(shown > 0);
		run.comeBack(Duration.ofSeconds(11));
		// After only 11 s away no new ad shows: the stored time has just been moved back by 11000
		// ms by passTime, never rewritten.
		assertEquals(shown - 11000, pref.getLong("Last_FullAd_Time", 0));
		InterstitialAd ad = ReflectionHelpers.getField(main, "interstitial");
		FullScreenContentCallback sdk = ReflectionHelpers.getField(ad, "callback");
		// Clearing the callback keeps the ad from reporting on its own, so the test can end the ad
		// itself. While an ad is pending, music is muted, and the failure callback unmutes it.
		ReflectionHelpers.setField(ad, "callback", null);
		run.comeBack(Duration.ofMinutes(6));
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		sdk.onAdFailedToShowFullScreenContent(new AdError("not shown"));
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void j13_removeAdsOnlyWhenBoughtAndAfterRestart() {
		MainActivity main = run.launch();
		DictActivity d = tab(main, 0);
		search(d, "apple");
		View banner = view(d, R.dimen.abc_control_inset_material), close = view(d, R.id.accessibility_custom_action_22);
		tap(d, R.id.accessibility_custom_action_22);
		// With approvals off, the purchase does not complete, so the flag stays false and the
		// banner stays.
		assertFalse(Const.PAID_FOR_AD);
		assertEquals(View.VISIBLE, banner.getVisibility());
		BillingClient.setApprovePurchases(true);
		tap(d, R.id.accessibility_custom_action_22);
		assertTrue(Const.PAID_FOR_AD);
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(View.GONE, close.getVisibility());
		main = run.restart();
		// restart resets PAID_FOR_AD to false before relaunching, so true here means the purchase
		// was stored and read back, and no ad is loaded.
		assertTrue(Const.PAID_FOR_AD);
		assertFalse(ReflectionHelpers.<Boolean>getField(main, "bAdReady"));
		d = tab(main, 0);
		search(d, "dog");
		assertEquals(View.GONE, view(d, R.dimen.abc_control_inset_material).getVisibility());
	}

	@Test
	public void j14_ratePromptOnFifteenthLookupSurvivesRestart() {
		MainActivity main = run.launch();
		DictActivity d = tab(main, 0);
		// SearchText is called 14 times directly, and the search for dog is the 15th lookup: the
		// first that sets mbRated.
		for (int i = 0; i < 14; i++)
			d.SearchText("apple");
		assertFalse(main.mBisObject.mbRated);
		search(d, "dog");
		assertTrue(main.mBisObject.mbRated);
		main = run.restart();
		// Both the count of 15 and the rated flag come back after a restart.
		assertEquals(15, main.mBisObject.miLookupCount);
		assertTrue(main.mBisObject.mbRated);
	}

	/**
	 * Sends a down and then an up, as a full key press.
	 */
	static void key(Activity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void j15_backReturnsWarnsThenLeavesAndVolumeKeys() {
		MainActivity main = run.launch();
		DictActivity d = tab(main, 0);
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		key(d, KeyEvent.KEYCODE_VOLUME_UP);
		// Music volume 5 goes up one to 6, then down two to 4.
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		key(d, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(d, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		search(d, "apple");
		key(d, KeyEvent.KEYCODE_BACK);
		assertEquals(0, d.mViewPager.getCurrentItem());
		String warning = main.getString(R.string.press_back_again);
		key(d, KeyEvent.KEYCODE_BACK);
		// Back on the entry page returns to the list. Back on the list warns instead of leaving.
		assertEquals(warning, ShadowToast.getTextOfLatestToast());
		// 1100 ms lets the warning window lapse, so the next back only warns again. A second back
		// inside the window finishes MainActivity.
		idle(Duration.ofMillis(1100));
		ShadowToast.reset();
		key(d, KeyEvent.KEYCODE_BACK);
		assertEquals(warning, ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		key(d, KeyEvent.KEYCODE_BACK);
		assertTrue(main.isFinishing());
	}

	@Test
	public void j16_stateComesBackAfterRestart() {
		MainActivity main = run.launch();
		DictActivity d = tab(main, 1);
		search(d, "žena");
		// Taken after the search, so the restored list position can be compared.
		int position = list(d).getFirstVisiblePosition();
		main = run.restart();
		assertEquals(1, tabs(main).getCurrentTab());
		d = (DictActivity) main.getCurrentActivity();
		assertEquals(1, d.mViewPager.getCurrentItem());
		assertTrue(entry(d).contains("woman"));
		// After restart, tab 1, its entry page, its content, the box text and the list scroll
		// position all come back.
		assertEquals("žena", ((EditText) view(d, R.dimen.abc_action_button_min_width_material)).getText().toString());
		assertEquals(position, list(d).getFirstVisiblePosition());
	}
}
