/*
 * Runs the dictionary app under Robolectric and checks its rules one group per test. setUp starts
 * the app through AppRun and takes the BisObject from the launched MainActivity, and tearDown ends
 * the process, so no test sees another's state. Most tests call the app's objects directly. Some
 * click views found by id, and some move the clock with AppRun's static helpers (tab, search,
 * idle, passTime, sleep, app). The dictionary helper writes a small SQLite file in the app's table
 * layout so DictHelper can be checked against known rows.
 */
package alnoria.common.code;

import static alnoria.common.code.AppRun.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;

import en.sk.alnoria.R;

/** The rules the jobs rest on, each group through the app as it runs. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	AppRun run;
	MainActivity main;
	BisObject bis;

	@Before
	public void setUp() {
		run = new AppRun();
		main = run.launch();
		bis = main.mBisObject;
	}

	@After
	public void tearDown() {
		endProcess();
	}

	/**
	 * Looks the word up in dictionary type through BisObject, which reports an exact hit in the
	 * one-element array. It asserts that flag against found, using the word as the failure
	 * message, and returns the id either way.
	 */
	long find(String word, int type, boolean found) {
		boolean[] hit = new boolean[1];
		long id = bis.lookUpWord(word, type, hit);
		assertEquals(word, found, hit[0]);
		return id;
	}

	/** A dictionary of the app's schema in the files dir, rows given as {Word, Phonetic}. */
	DictHelper dictionary(String name, String[][] words, String[][] descs, String[][] extensions) {
		File file = new File(main.getFilesDir(), name);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Columns are untyped. Each row gets its index as ID, the lowercased word as WordOrder and
		// an empty PhoneticOrder.
		db.execSQL("create table tbl_Word(ID, Word, WordOrder, Phonetic, PhoneticOrder)");
		db.execSQL("create table tbl_Dict(Word, Desc, WordDisplay)");
		db.execSQL("create table tbl_Extension(Word, Extension)");
		for (int i = 0; i < words.length; i++)
			db.execSQL("insert into tbl_Word values(?, ?, ?, ?, '')", new Object[] { i, words[i][0], words[i][0].toLowerCase(), words[i][1] });
		for (String[] d : descs)
			db.execSQL("insert into tbl_Dict values(?, ?, '')", new Object[] { d[0], bis.AESEncrypt(d[1]) });
		for (String[] e : extensions)
			db.execSQL("insert into tbl_Extension values(?, ?)", e);
		db.close();
		// The file is closed before DictHelper opens the same path.
		return new DictHelper(main, file.getAbsolutePath(), bis);
	}

	@Test
	public void lookUpTriesWordThenFoldedOrderThenExtensionThenNearest() {
		assertEquals(0, find("apple", 0, true));
		assertEquals(32, find("slovakia", 0, true));
		assertEquals(3, find("caj", 1, true));
		assertEquals(17, find("went", 0, true));
		assertEquals(42, find("ženy", 1, true));
		// Misses still return an id, which the test name calls the nearest entry: 23 for "housz"
		// and 4 for "čakať".
		assertEquals(23, find("housz", 0, false));
		assertEquals(4, find("čakať", 1, false));
		// Folding maps each accented capital and small letter to its plain small letter, for
		// example Č to c and Ô to o, and keeps the space.
		assertEquals("aacdeillnoorstuyz aacdeillnoorstuyz",
				bis.mDict1Helper.GetOrderOfWord("ÁÄČĎÉÍĹĽŇÓÔŔŠŤÚÝŽ áäčďéíĺľňóôŕšťúýž"));
	}

	@Test
	public void phoneticSearchOnlyPastTwentyPhoneticRows() {
		// With 20 rows, "fon7" gives no hit and id 0. With 21 rows it is found by phonetic, with
		// id 7.
		for (int rows = 20; rows <= 21; rows++) {
			String[][] words = new String[rows][];
			for (int i = 0; i < rows; i++)
				words[i] = new String[] { "w" + (char) ('a' + i), "fon" + i };
			// A separate file per round is needed because "create table" fails on a table that
			// already exists.
			DictHelper dict = dictionary("ph" + rows + ".db", words, new String[0][], new String[0][]);
			dict.analyseDB();
			boolean[] hit = new boolean[1];
			long id = dict.lookUpWord("fon7", hit);
			assertEquals(rows > 20, hit[0]);
			assertEquals(rows > 20 ? 7 : 0, id);
			dict.CloseDataBase();
		}
	}

	@Test
	public void detailJoinsSensesLowercaseFormAndExtensions() {
		DictHelper dict = dictionary("detail.db", new String[][] { { "Bank", "/b/" } },
				new String[][] { { "Bank", "Bank Ltd" }, { "bank", "breh" }, { "bank", "banka" }, { "money", "peniaze" } },
				new String[][] { { "Bank", "money" } });
		// The current word's phonetic is set first, and the HTML is expected to show it in
		// italics.
		bis.mCurrentWord = new WordInfo();
		bis.mCurrentWord.sPhonetic = "/b/";
		String html = dict.getDetail("Bank", false, false);
		// Starting at -1 makes a missing part fail, because indexOf then gives -1, which is not
		// greater than -1. Each later part must come after the one before, so the order is checked
		// as well as presence.
		int last = -1;
		for (String part : new String[] { "<font size='+2'>Bank</font>", "<I>/b/</I>", "Bank Ltd", "breh", "banka", "<B>money</B><br>peniaze" }) {
			assertTrue(part, html.indexOf(part) > last);
			last = html.indexOf(part);
		}
	}

	@Test
	public void historyKeepsOneRowPerWordAndDictionaryNewestFirst() {
		HisHelper his = bis.mHisHelper;
		// Five views but only four rows: the second ("apple", 0) replaces the first. Newest first
		// gives apple0, apple1, it's0, jablko1. The word "it's" carries a quote through both add
		// and remove.
		String[][] shown = { { "apple", "0" }, { "jablko", "1" }, { "it's", "0" }, { "apple", "1" }, { "apple", "0" } };
		for (String[] s : shown) {
			his.AddHistory(s[0], Integer.parseInt(s[1]));
			// Spaces the adds in time so the newest-first order is not a tie.
			sleep(5);
		}
		assertEquals(4, his.getHisCount());
		String[] expected = { "apple0", "apple1", "it's0", "jablko1" };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], his.getHistoryFromID(i).sWord + his.getHistoryFromID(i).iDictType);
		// An index past the last row gives null.
		assertNull(his.getHistoryFromID(4));
		his.RemoveHistory("it's", 0);
		assertEquals(3, his.getHisCount());
		his.RemoveAllHistory();
		assertEquals(0, his.getHisCount());
	}

	@Test
	public void cipherRoundTripsNamesFilesInHexAndRejectsBadInput() {
		String text = "čučoriedka a ďateľ";
		String enc = bis.AESEncrypt(text);
		// The same text encrypts to the same string twice, so the output is deterministic.
		assertEquals(enc, bis.AESEncrypt(text));
		// The buffer is longer than the plain text. trim drops the trailing zero bytes as well as
		// spaces.
		byte[] out = new byte[enc.length() + 1];
		bis.AESDecrypt(enc, out);
		assertEquals(text, new String(out, StandardCharsets.UTF_8).trim());
		// The hex form carries the same bytes as the Base64 form.
		assertEquals(HexFormat.of().formatHex(Base64.getDecoder().decode(enc)), bis.AESEncryptHex(text));
		// Empty, non-Base64 and truncated input must each leave the output buffer all zeros.
		for (String bad : new String[] { "", "not base64!", enc.substring(0, 8) }) {
			byte[] zero = new byte[bad.length() + 1];
			bis.AESDecrypt(bad, zero);
			assertArrayEquals(bad, new byte[bad.length() + 1], zero);
		}
	}

	@Test
	public void soundUrlEscapesEveryByteOutsidePrintableAscii() {
		// A space becomes %20 and á becomes its two UTF-8 bytes %C3%A1. Quote, percent, brackets,
		// backslash, caret, backtick and braces are escaped, while ~ and + stay as they are.
		assertEquals("a%20b%C3%A1%22%25%3C%3E%5B%5C%5D%5E%60%7B%7C%7D~+",
				SoundPlayer.stringByAddingPercentEscapesUsingEncoding("a bá\"%<>[\\]^`{|}~+"));
	}

	@Test
	public void interstitialNeedsTenSecondsAwayAndNoneWhenPaid() {
		SharedPreferences pref = main.getSharedPreferences("MainActivity", 0);
		passTime(Duration.ofMinutes(6));
		// After six minutes, an absence of only five seconds leaves Last_FullAd_Time at 0.
		run.comeBack(Duration.ofSeconds(5));
		assertEquals(0, pref.getLong("Last_FullAd_Time", 0));
		// The static paid flag stays set for the rest of this test, and a six-minute absence then
		// records no ad either.
		Const.PAID_FOR_AD = true;
		run.comeBack(Duration.ofMinutes(6));
		assertEquals(0, pref.getLong("Last_FullAd_Time", 0));
		DictActivity d = tab(main, 0);
		search(d, "apple");
		// Once the flag is paid, a search leaves the view with this id gone.
		assertEquals(View.GONE, d.findViewById(R.dimen.abc_control_inset_material).getVisibility());
	}

	@Test
	public void deleteAllNeedsSecondTapWithinOneSecond() {
		bis.mHisHelper.AddHistory("apple", 0);
		DictActivity his = tab(main, 2);
		his.findViewById(R.dimen.abc_button_padding_vertical_material).performClick();
		View deleteAll = his.findViewById(R.dimen.abc_button_inset_horizontal_material);
		// First tap, then a 1.1-second wait, so the second tap comes too late and the row
		// survives. That tap starts a new pair, and the third tap right after it deletes
		// everything.
		deleteAll.performClick();
		idle(Duration.ofMillis(1100));
		deleteAll.performClick();
		assertEquals(1, bis.mHisHelper.getHisCount());
		deleteAll.performClick();
		assertEquals(0, bis.mHisHelper.getHisCount());
	}

	@Test
	public void sharedTextOpensFirstDictionaryWhenFoundThereOrNowhere() {
		for (String word : new String[] { "apple", "housz" }) {
			Intent share = new Intent(Intent.ACTION_SEND).setClassName(app(), "en.sk.alnoria.get_share")
					.setType("text/plain").putExtra(Intent.EXTRA_TEXT, word);
			// Each round starts from tab 2, so the switch to tab 0 is observable.
			tab(main, 2);
			run.start(share);
			// Gives the posted work from the share intent time to run.
			idle(Duration.ofMillis(500));
			assertEquals(0, tabs(main).getCurrentTab());
			DictActivity d = (DictActivity) main.getCurrentActivity();
			// A word found in the first dictionary opens pager page 1 with the list at the top.
			// "housz" stays on page 0 with the list at 23, the same id the lookup test gets.
			assertEquals(word.equals("apple") ? 1 : 0, d.mViewPager.getCurrentItem());
			assertEquals(word.equals("apple") ? 0 : 23, JobsTest.list(d).getFirstVisiblePosition());
		}
	}
}
