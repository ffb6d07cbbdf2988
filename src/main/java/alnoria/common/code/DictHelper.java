/*
 * Reads an existing SQLite dictionary file and turns its entries into HTML. The constructor opens
 * the database, and each query method reopens it through getReadableDatabase if it is null or
 * closed. onCreate and onUpgrade create nothing, so tbl_Word, tbl_Extension and tbl_Dict must
 * already be in the file. analyseDB sets the phonetic flags that lookUpWord reads, so it must run
 * first for phonetic columns to be searched. lookUpWord turns typed text into a tbl_Word ID, and
 * getDetail builds display HTML through getDescription, which decodes each Desc value through
 * mBisObject.
 */
package alnoria.common.code;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class DictHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;

	SQLiteDatabase mDatabase;
	BisObject mBisObject;
	/**
	 * Shared by isPureAscii: canEncode returns false once any character falls outside 7-bit
	 * US-ASCII, so "café" fails on its accented letter.
	 */
	static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();

	public DictHelper(Context context, String name, BisObject bis) {
		super(context, name, null, DATABASE_VERSION);
		mBisObject = bis;
		// A missing file gives an empty database, because onCreate adds no tables, and queries on
		// tbl_Word then throw.
		mDatabase = getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Nulling the field makes the next query method reopen the database instead of using a closed
	 * handle.
	 */
	public void CloseDataBase() {
		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
			mDatabase = null;
		}
	}

	public WordInfo getWordFromID(int iID) {

		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = getReadableDatabase();
		}

		SQLiteDatabase db = mDatabase;
		WordInfo wi = new WordInfo();

		Cursor cursor = db.rawQuery("select Word, WordOrder, Phonetic, PhoneticOrder from tbl_Word where ID = ?", new String[] {Integer.toString(iID)});
		cursor.moveToFirst();
		int iCount = cursor.getCount();
		if (iCount > 0) {
			wi.sWord = cursor.getString(0);
			wi.sWordOrder = cursor.getString(1);
			wi.sPhonetic = cursor.getString(2);
			wi.sPhoneticOrder = cursor.getString(3);
		} else {
			wi = null;
		}
		cursor.close();
		return wi;
	}

	/**
	 * Returns the tbl_Word row count, or -1 when the query throws. The exception is only logged,
	 * so -1 tells a missing table apart from an empty one (0).
	 */
	public int checkDB() {
		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = getReadableDatabase();
		}
		SQLiteDatabase  db = mDatabase;
		int totalID = -1;
		if (db != null) {
			try {
				Cursor cursor = db.rawQuery("select COUNT(ID) from tbl_Word", null);
				cursor.moveToFirst();
				int count = cursor.getInt(0);
				cursor.close();
				totalID = count;
			} catch (Exception x) {
				Log.d("checkDB", "tbl_Word doesn't exist");
			}
		}
		return totalID;
	}

	/**
	 * Only analyseDB sets these, and it never resets them. While both are false, lookUpWord's last
	 * two stages search WordOrder for all input.
	 */
	private boolean bHasPhonetic = false, bHasPhoneticOrder = false;
	/**
	 * Samples rows with ID below 100. A column counts as populated when more than 20 of them are
	 * non-empty, so 21 filled rows set the flag and 20 do not. A failing query is logged, and
	 * flags not yet set stay false.
	 */
	public void analyseDB() {
		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = getReadableDatabase();
		}
		SQLiteDatabase db = mDatabase;
		if (db != null) {
			try {
				Cursor cursor = db.rawQuery("select COUNT(ID) from tbl_Word WHERE Phonetic <> '' AND ID < 100 ", null);
				cursor.moveToFirst();
				int count = cursor.getInt(0);

				if (count > 20)
					bHasPhonetic = true;
				cursor.close();

				cursor = db.rawQuery("select COUNT(ID) from tbl_Word WHERE PhoneticOrder <> '' AND ID < 100 ", null);
				cursor.moveToFirst();
				count = cursor.getInt(0);

				if (count > 20)
					bHasPhoneticOrder = true;
				cursor.close();
			} catch (Exception x) {
				Log.d("analyseDB", "tbl_Word doesn't exist");
			}
		}

	}

	public static boolean isPureAscii(String v) {
		return asciiEncoder.canEncode(v);
	}

	/**
	 * Builds the key compared against WordOrder. Each of the first 32 Const.SpecialChar entries is
	 * replaced by its Const.NormalizeChar counterpart, which needs both arrays to hold at least 32
	 * entries. replaceAll reads each SpecialChar entry as a regular expression.
	 */
	public String GetOrderOfWord(String str) {

		for (int i = 0; i < 32; i++) {
			str = str.replaceAll(Const.SpecialChar[i], Const.NormalizeChar[i]);
		}

		return str.toLowerCase();
	}

	/**
	 * Tries stages in order and stops at the first hit: exact Word; WordOrder equal to the raw
	 * input; a tbl_Extension redirect; equality on a phonetic column or WordOrder; and finally the
	 * first row at or above the input. bExactMatch needs at least one slot. It ends true for the
	 * first four stages and false for the last. Returns 0 when all stages miss.
	 */
	public long lookUpWord(String sWord, boolean[] bExactMatch) {

		bExactMatch[0] = false;
		long lID = 0;
		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = getReadableDatabase();
		}
		SQLiteDatabase db = mDatabase;

		// bExactMatch final result is exactly same word.
		Cursor cursor = db.rawQuery("select ID from tbl_Word where Word = ? LIMIT 1", new String[]{sWord});
		cursor.moveToFirst();
		int iCount = cursor.getCount();
		if (iCount > 0) {
			lID = cursor.getLong(0);
			Log.d("Lookup", "found Exact word: '" + sWord + "' at ID: " + lID);
			bExactMatch[0] = true;
		}
		cursor.close();

		if (!bExactMatch[0]) {
			//in default, all the nothing in tbl_Word.WordOrder (especialy Arabic word)
			cursor = db.rawQuery("select ID from tbl_Word where WordOrder = ? LIMIT 1", new String[]{sWord});
			cursor.moveToFirst();
			iCount = cursor.getCount();
			if (iCount > 0) {
				lID = cursor.getLong(0);
				Log.d("Lookup", "found Order: '" + sWord + "' at ID: " + lID);
				bExactMatch[0] = true;
			}
			cursor.close();
		}

		// The Extension value is looked up as Word, then as WordOrder. If both miss, bExactMatch
		// stays false and the next stage runs.
		if (!bExactMatch[0]) {
			Cursor extCursor = db.rawQuery("select Extension from tbl_Extension where Word = ? LIMIT 1", new String[]{sWord});
			extCursor.moveToFirst();
			iCount = extCursor.getCount();
			if (iCount > 0) {
				String sOrigWord = extCursor.getString(0);
				cursor = db.rawQuery("select ID from tbl_Word where Word = ? LIMIT 1", new String[]{sOrigWord});
				cursor.moveToFirst();
				iCount = cursor.getCount();
				if (iCount > 0) {
					lID = cursor.getLong(0);
					Log.d("Lookup", "found Extention: '" + sOrigWord + "' at ID: " + lID);
					bExactMatch[0] = true;
				} else {
					Cursor orderCursor = db.rawQuery("select ID from tbl_Word where WordOrder = ? LIMIT 1", new String[]{sOrigWord});
					orderCursor.moveToFirst();
					iCount = orderCursor.getCount();
					if (iCount > 0) {
						lID = orderCursor.getLong(0);
						Log.d("Lookup", "found Order: '" + sWord + "' at ID: " + lID);
						bExactMatch[0] = true;
					}
					orderCursor.close();
				}
				cursor.close();
			}
			extCursor.close();
		}

		// Phonetic columns are used only for pure-ASCII input when analyseDB found them populated,
		// with PhoneticOrder preferred. These queries have no LIMIT, so the first returned row is
		// taken.
		if (!bExactMatch[0]) {
			//bExactMatch final result is word in ("a" to "z") or ("0" to "9").

			if (bHasPhonetic && isPureAscii(sWord)) {
				//word order use phone order
				if (bHasPhoneticOrder)
					cursor = db.rawQuery("select ID from tbl_Word where PhoneticOrder = ?", new String[]{sWord});
				else
					cursor = db.rawQuery("select ID from tbl_Word where Phonetic = ?", new String[]{sWord});
			} else { //in default, all the nothing in tbl_Word.WordOrder (especialy Arabic word)
				cursor = db.rawQuery("select ID from tbl_Word where WordOrder = ?", new String[]{sWord});
			}
			cursor.moveToFirst();
			iCount = cursor.getCount();
			if (iCount > 0) {
				lID = cursor.getLong(0);
				Log.d("Lookup", "found Order: '" + sWord + "' at ID: " + lID);
				bExactMatch[0] = true;
			}
			cursor.close();
		}

		// Nearest match: takes the first row whose key compares at or above the input. Only the
		// WordOrder branch normalizes the input through GetOrderOfWord.
		if (!bExactMatch[0]) {
			if (bHasPhonetic && isPureAscii(sWord)) {
				//word order use phone order
				if (bHasPhoneticOrder)
					cursor = db.rawQuery("select ID from tbl_Word where PhoneticOrder >= ? LIMIT 1", new String[]{sWord});
				else
					cursor = db.rawQuery("select ID from tbl_Word where Phonetic >= ? LIMIT 1", new String[]{sWord});
			} else { //in default, all the nothing in tbl_Word.WordOrder (especialy Arabic word)
				cursor = db.rawQuery("select ID from tbl_Word where WordOrder >= ? LIMIT 1", new String[]{GetOrderOfWord(sWord)});
			}
			cursor.moveToFirst();
			iCount = cursor.getCount();
			if (iCount > 0) {
				lID = cursor.getLong(0);
				Log.d("Lookup", "found Order: '" + sWord + "' at ID: " + lID);
				bExactMatch[0] = false;
			}
			cursor.close();
		}
		return lID;
	}

	/**
	 * The phonetic comes from mBisObject.mCurrentWord, not from a lookup of sWord, so the caller
	 * must set that word first.
	 */
	public String getWordInfo(String sWord) {
		String sResult = "<B><font size='+2'>" + sWord + "</font></B> ";

		String sPhonetic = mBisObject.mCurrentWord.sPhonetic;
		if (sPhonetic != null && sPhonetic.length() > 0) {
			sResult += "<br><I>" + sPhonetic + "</I>";
		}
		return sResult;
	}

	static final String sRtlHead = "<p lang='ar' dir='rtl'>";
	static final String sRtlTail = "</p>";

	/**
	 * Joins with <hr> the heading, the tbl_Dict entries for sWord, possibly those of its lowercase
	 * form, and those of every tbl_Extension value mapped from sWord.
	 */
	public String getDetail(String sWord, boolean bIsArabic1, boolean bIsArabic2) {
		String s;
		s = getWordInfo(sWord);
		if (bIsArabic1)
			s = sRtlHead + s + sRtlTail + "<hr>";
		else
			s += "<hr>";
		String sLowerWord;
		s += getDescription(sWord, bIsArabic1, bIsArabic2);
		sLowerWord = sWord.toLowerCase();
		if (sLowerWord != sWord) {
			if (s.length() == 0)
				s += getDescription(sLowerWord, bIsArabic1, bIsArabic2);
			else
				s += "<hr>" + getDescription(sLowerWord, bIsArabic1, bIsArabic2);
		}
		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = getReadableDatabase();
		}
		Cursor cursor = mDatabase.rawQuery("select Extension from tbl_Extension where Word = ? ", new String[]{sWord});
		cursor.moveToFirst();
		int iCount = cursor.getCount();
		if (iCount > 0) {
			String extension, desc;
			while (!cursor.isAfterLast()) {
				extension = cursor.getString(0);

				desc = getDescription(extension, bIsArabic1, bIsArabic2);
				if (s.length() == 0)
					s += desc;
				else
					s += "<hr>" + desc;
				cursor.moveToNext();
			}
		}
		cursor.close();
		return (s);
	}

	/**
	 * Emits each matching tbl_Dict row as a bold WordDisplay, falling back to sWord when it is
	 * null or empty, followed by the decoded Desc. Rows are joined by <hr>, and the result is ""
	 * when nothing matches.
	 */
	public String getDescription(String sWord, boolean bIsArabic1, boolean bIsArabic2) {

		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = getReadableDatabase();
		}
		String s = "", sTemp, sWordDisplay;
		Cursor cursor = mDatabase.rawQuery("select Desc, WordDisplay from tbl_Dict where Word = ? ", new String[]{sWord});
		cursor.moveToFirst();
		int iCount = cursor.getCount();
		if (iCount > 0) {

			while (!cursor.isAfterLast()) {

				sWordDisplay = cursor.getString(1);
				if ( sWordDisplay==null || sWordDisplay.length() == 0 )
					sWordDisplay = sWord;
				if (bIsArabic1)
					sWordDisplay = sRtlHead + sWordDisplay + sRtlTail;

				// The buffer starts zeroed and is one byte longer than the Desc string. Bytes
				// still zero decode as U+0000, which trim() removes.
				byte[] b = new byte[cursor.getString(0).length() + 1];
				mBisObject.AESDecrypt(cursor.getString(0), b);
				sTemp = "";
				try {
					sTemp = new String(b, "UTF-8").trim();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (bIsArabic2)
					sTemp = sRtlHead + sTemp + sRtlTail;

				if (s.length() == 0)
					s = "<B>" + sWordDisplay + "</B><br>" + sTemp;
				else
					s += "<hr><B>" + sWordDisplay + "</B><br>" + sTemp;

				cursor.moveToNext();
			}

		}
		cursor.close();
		return (s);
	}
};
