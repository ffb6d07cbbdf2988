/*
 * Wraps two dictionary databases (en_sk.db and sk_en.db in the app's files directory) and a
 * history/favorites store behind one object. Every public method chooses its source by an integer
 * dict type: 0 and 1 are the dictionaries, 2 is history and 3 is favorites. checkDB must run
 * first, because it fills the static word counts that GetItemCount reports. Lookup and listen
 * counters are saved to SharedPreferences in onPause and read back in onResume. Every fifteenth
 * lookup or listen can open the rate prompt, which is shown only while mbRated is false.
 */
package alnoria.common.code;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import en.sk.alnoria.R;

import java.io.File;

public class BisObject {
	Activity mParent;
	DictHelper mDict1Helper, mDict2Helper;
	HisHelper mHisHelper;
	WordInfo mCurrentWord;
	/**
	 * These are written only by checkDB, so GetItemCount returns 0 for types 0 and 1 until it has
	 * run.
	 */
	static int DICT1_COUNT, DICT2_COUNT;
	public int miLookupCount = 0;
	public int miListenCount = 0;
	public boolean mbRated = false;
	public boolean mbShared = false;

	static {
		// The native methods below need this library loaded when the class initialises.
		System.loadLibrary("getData");
	}

	public native void showSigner();

	public native String AESEncrypt(String sKey);

	public native void AESDecrypt(String sEncryptKey, byte[] Decrypt);

	public native String AESEncryptHex(String sKey);

	public native int GetSound(String sLangPath, String service_link,
			String sFile, String dirAudio);

	public BisObject(Activity parent) {
		mParent = parent;

		mDict1Helper = new DictHelper(mParent, mParent.getFilesDir()
				.getAbsolutePath() + "/en_sk.db", this);

		mDict2Helper = new DictHelper(mParent, mParent.getFilesDir()
				.getAbsolutePath() + "/sk_en.db", this);

		mHisHelper = new HisHelper(mParent);

		// This runs only after both dictionary helpers and the history helper exist.
		showSigner();
	}

	// dict types: 0 = dict1, 1 = dict2, 2 = history, 3 = favorites
	public WordInfo getItemFromID(int id, int iDictType) {
		// Any dict type outside 0 to 3 returns null.
		WordInfo wordInfo = null;
		switch (iDictType) {
		case 0:
			wordInfo = mDict1Helper.getWordFromID(id);
			// The dictionary helper's result is stamped with its source here, while history and
			// favorite records already carry their own iDictType.
			wordInfo.iDictType = iDictType;
			break;
		case 1:
			wordInfo = mDict2Helper.getWordFromID(id);
			wordInfo.iDictType = iDictType;
			break;
		case 2:
			wordInfo = mHisHelper.getHistoryFromID(id);
			break;
		case 3:
			wordInfo = mHisHelper.getFavoriteFromID(id);
			break;
		}
		return wordInfo;
	}

	public long lookUpWord(String sWord, int iDictType, boolean[] bfound) {
		// For types 2 and 3 the method returns 0 and leaves bfound untouched.
		long id = 0;
		switch (iDictType) {
		case 0:
			id = mDict1Helper.lookUpWord(sWord, bfound);
			break;
		case 1:
			id = mDict2Helper.lookUpWord(sWord, bfound);
			break;
		}

		return id;
	}

	public String getDetail(String sWord, int iDictType) {
		return getDetail(sWord, iDictType, true);
	}

	public String getDetail(String sWord, int iDictType,
			boolean bSaveToHistory) {
		// An unknown type leaves this empty, so nothing is saved to history, but the lookup is
		// still counted.
		String sDetail = "";
		switch (iDictType) {
		case 0:
			sDetail = mDict1Helper.getDetail(sWord, false, false);
			break;
		case 1:
			sDetail = mDict2Helper.getDetail(sWord, false, false);
			break;
		}

		if (sDetail.length() > 0) {
			if (bSaveToHistory)
				mHisHelper.AddHistory(sWord, iDictType);
		}

		if (sDetail.length() > 0) {
			sDetail += "<br><br><br><br><br>" ;
		} 

		// This counts every call, including empty results. At 15, 30 and so on it asks for the
		// rate prompt, which openRateDialog shows at most once.
		miLookupCount++;
		if (miLookupCount % 15 == 0) {
			openRateDialog();
		}
		return sDetail;
	}

	public String getDetailOfPosition(int iPos, int iType) {
		WordInfo wordInfo = getItemFromID(iPos, iType);
		// mCurrentWord is set before the lookup, so it holds the selected item even if the detail
		// is empty.
		mCurrentWord = wordInfo;
		String sResult = "";
		switch (iType) {
		case 0:
		case 1:
			sResult = getDetail(wordInfo.getWord(), iType);
			mCurrentWord.iDictType = iType;
			break;
		default:
			// History entries are opened with saving off so they are not written to history again.
			// Favorites are saved to history under their stored dictionary.
			sResult = getDetail(wordInfo.getWord(), wordInfo.iDictType,
					iType == 2 ? false : true);
			break;

		}
		return sResult;
	}

	public int GetItemCount(int iDictType) {
		int iCount = 0;
		switch (iDictType) {
		case 0:
			iCount = DICT1_COUNT;
			break;
		case 1:
			iCount = DICT2_COUNT;
			break;
		case 2:
			iCount = mHisHelper.getHisCount();
			break;
		case 3:
			iCount = mHisHelper.getFavCount();
			break;
		}

		return iCount;
	}

	public boolean isFavorite(String sWord, int iDictType) {
		return mHisHelper.isFavorite(sWord, iDictType);
	}

	public int getItemIconResource(WordInfo wordInfo, int iType) {
		int iResId = 0;
		switch (iType) {
		case 0:
		case 1:
			iResId = isFavorite(wordInfo.getWord(), iType) == true ? Const
					.GetResource(R.drawable.ico_fav_is) : Const
					.GetResource(R.drawable.ico_fav);
			break;
		case 2:
		case 3:
			// Records with any other iDictType get resource id 0.
			if (wordInfo.iDictType == 0)
				iResId = Const.GetResource(R.drawable.ico_dict1);
			else if (wordInfo.iDictType == 1)
				iResId = Const.GetResource(R.drawable.ico_dict2);

			break;
		}

		return iResId;
	}

	public boolean checkDB() {

		boolean bSucceed = true;

		DICT1_COUNT = mDict1Helper.checkDB();
		DICT2_COUNT = mDict2Helper.checkDB();

		// Both dictionaries must hold at least one row. A negative or zero count from either one
		// fails the check.
		if (!(DICT1_COUNT > 0 && DICT2_COUNT > 0)) {
			bSucceed = false;
		}

		String tempFilePath = mParent.getFilesDir().getAbsolutePath() + "/Temp";

		File tempFile = new File(tempFilePath);
		// A failed mkdirs only marks the result false, and the remaining directories are still
		// tried.
		if (!(tempFile.isDirectory() && tempFile.exists())) {
			if (!tempFile.mkdirs())
				bSucceed = false;
		}

		tempFile = new File(tempFilePath + "/en");
		if (!(tempFile.isDirectory() && tempFile.exists())) {
			if (!tempFile.mkdirs())
				bSucceed = false;
		}

		tempFile = new File(tempFilePath + "/sk");
		if (!(tempFile.isDirectory() && tempFile.exists())) {
			if (!tempFile.mkdirs())
				bSucceed = false;
		}

		// Both connections are closed after counting, even when the check fails.
		CloseDB();

		return bSucceed;
	}

	public void CloseDB() {
		mDict1Helper.CloseDataBase();
		mDict2Helper.CloseDataBase();
	}

	public void AnalyseDB() {
		mDict1Helper.analyseDB();
		mDict2Helper.analyseDB();
	}

	public void onPause() {
		if (mParent != null) {
			SharedPreferences pref = mParent.getSharedPreferences(
					"MainActivity", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putInt("TotalLookup", miLookupCount);
			edit.putInt("TotalListen", miListenCount);
			edit.putBoolean("Rated", mbRated);
			edit.putBoolean("Shared", mbShared);
			// commit writes synchronously, so the counters are on disk before CloseDB runs.
			edit.commit();

			CloseDB();
		}
	}

	protected void onResume() {
		if (mParent != null) {
			SharedPreferences pref = mParent.getSharedPreferences(
					"MainActivity", Context.MODE_PRIVATE);
			miLookupCount = pref.getInt("TotalLookup", 0);
			miListenCount = pref.getInt("TotalListen", 0);
			mbRated = pref.getBoolean("Rated", false);
			mbShared = pref.getBoolean("Shared", false);
		}
	}

	public void DeleteAll(int iDictType) {
		if (iDictType == 2)
			mHisHelper.RemoveAllHistory();
		else if (iDictType == 3)
			mHisHelper.RemoveAllFavorite();
	}

	public void UpListenCount() {
		miListenCount++;
		Log.d("in-app review", "miListenCount = " + miListenCount);
		if (miListenCount % 15 == 0) {
			openRateDialog();
		}
	}

	/**
	 * mbRated is saved in onPause, so a prompt that has been shown once stays suppressed across
	 * restarts.
	 */
	private void openRateDialog() {
		if (!mbRated) {
			((MainActivity) mParent).showRateApp();
			mbRated = true;
		}
	}

}
