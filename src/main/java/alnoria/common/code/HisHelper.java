/*
 * Keeps two lists of looked-up words in a local SQLite database, a history table and a favorites
 * table. Each row holds a word, a dictionary type and a millisecond timestamp. Callers can read an
 * entry by its position in newest-first order, count rows, test whether a word is a favorite, add
 * or remove one (word, type) pair, or clear a table. The tables and indexes are created by
 * onCreate the first time the helper opens the database. SQL errors from the writing statements
 * are logged under "dbAdapter" and not rethrown.
 */
package alnoria.common.code;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

public class HisHelper extends SQLiteOpenHelper {
	/**
	 * Passed to the helper. onUpgrade is empty, so raising this number leaves the existing tables
	 * as they are.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String HIS_TABLE_NAME = "tbl_His";
	private static final String FAVORITE_TABLE_NAME = "tbl_Fav";
	private static final String HIS_TABLE_CREATE = "create table "
		      + HIS_TABLE_NAME + "(Word text not null, "
		      + "DictType integer, HisTime integer);";
	private static final String FAV_TABLE_CREATE = "create table "
		      + FAVORITE_TABLE_NAME + "(Word text not null, "
		      + "DictType integer, FavTime integer);";
	private static final String DATABASE_NAME = "his.db";
		
	public HisHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			db.execSQL(HIS_TABLE_CREATE);
			db.execSQL(FAV_TABLE_CREATE);
		    // The Word indexes serve the lookups and deletes by word. The time indexes serve the
		    // newest-first ordering in the get…FromID queries.
		    db.execSQL("CREATE INDEX His_Word_Index on tbl_His (Word);");
		    db.execSQL("CREATE INDEX His_Time_Index on tbl_His (HisTime);");
		    db.execSQL("CREATE INDEX Fav_Word_Index on tbl_Fav (Word);");
		    db.execSQL("CREATE INDEX Fav_Time_Index on tbl_Fav (FavTime);");
		}
		catch(Exception e) {
    		Log.e("dbAdapter", e.getMessage().toString());
    	}
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int version1, int version2)
	{
	}
	/**
	 * Returns the pair at zero-based position iIndex in history, newest first, or null when iIndex
	 * is at or past the number of rows. For example, with 3 rows iIndex 2 gives the oldest entry
	 * and iIndex 3 gives null. The whole ordered list is queried again on every call.
	 */
	public WordInfo getHistoryFromID(int iIndex)
	{
		SQLiteDatabase mDB = getReadableDatabase();
		WordInfo wi=new WordInfo();
		
		Cursor mCursor = mDB.rawQuery("select DISTINCT Word, DictType from tbl_His ORDER BY HisTime DESC", null);
		mCursor.moveToFirst();
		if (mCursor.getCount() >iIndex)
		{
			mCursor.moveToPosition(iIndex);
			wi.sWord=mCursor.getString(0);
			wi.iDictType=mCursor.getInt(1);
		}
		else
			wi=null;
		
		mCursor.close();
		
		return wi;
	}
	/**
	 * Keeps one history row per (word, type) pair. If a row already exists, only its HisTime is
	 * set to now, so the pair moves to position 0 of getHistoryFromID. Otherwise a new row is
	 * inserted.
	 */
	public void AddHistory(String sWord, int iDictType)
	{
		// Bound query arguments take the word as is; only SQL literals need doubled quotes
		String sRawWord=sWord;
		// For example, don't becomes don''t, which can sit inside the single-quoted literals of
		// sCommand.
		sWord=sWord.replace("'", "''");
		SQLiteDatabase mDB = getWritableDatabase();
		String sCommand;
		// Milliseconds since the epoch, stored in HisTime and used to order the list.
		long lCurTime = (new Date()).getTime();
		Cursor mCur;
		String[] sArgs=new String[2];
		sArgs[0]=sRawWord;
		sArgs[1]=Integer.toString(iDictType);
		mCur=mDB.rawQuery("select Word from tbl_His WHERE Word = ? AND DictType = ?", sArgs);
		mCur.moveToFirst();
		if (mCur.getCount()>0)
			sCommand="UPDATE tbl_His SET HisTime = '" + Long.toString(lCurTime) +
					"' WHERE Word = '" + sWord + "' AND DictType = '" +
					Integer.toString(iDictType) + "';";
		else
			sCommand="INSERT INTO tbl_His (Word, DictType, HisTime) VALUES ('" + sWord +"', '" + 
					Integer.toString(iDictType) + "', '" +
					Long.toString(lCurTime) + "');";
		mCur.close();
		try
		{
			mDB.execSQL(sCommand);
		}
		catch(Exception e) {
    		Log.e("dbAdapter", e.getMessage().toString());
    	}
	}
	/**
	 * Deletes every history row that matches both the word and the type. An absent pair changes
	 * nothing.
	 */
	public void RemoveHistory(String sWord, int iDictType)
	{
		sWord=sWord.replace("'", "''");
		SQLiteDatabase mDB = getWritableDatabase();
		String sCommand;
		sCommand="DELETE FROM tbl_His WHERE Word = '" + sWord + "' AND DictType = '" +
				 Integer.toString(iDictType) + "';";

		try
		{
			mDB.execSQL(sCommand);
		}
		catch(Exception e) {
    		Log.e("dbAdapter", e.getMessage().toString());
    	}
	}
	/**
	 * Uses the same position rule as getHistoryFromID, over favorites ordered by FavTime newest
	 * first.
	 */
	public WordInfo getFavoriteFromID(int iIndex)
	{
		SQLiteDatabase mDB = getReadableDatabase();
		WordInfo wi=new WordInfo();
		
		Cursor mCursor = mDB.rawQuery("select DISTINCT Word, DictType from tbl_Fav ORDER BY FavTime DESC", null);
		mCursor.moveToFirst();
		if (mCursor.getCount() >iIndex)
		{
			mCursor.moveToPosition(iIndex);
			wi.sWord=mCursor.getString(0);
			wi.iDictType=mCursor.getInt(1);
		}
		else
			wi=null;
		
		mCursor.close();
		
		return wi;
	}
	/**
	 * Unlike AddHistory, this inserts without checking for an existing row. A second call for the
	 * same pair adds a second row, and getFavCount counts both.
	 */
	public void AddFavorite(String sWord, int iDictType)
	{
		sWord=sWord.replace("'", "''");
		SQLiteDatabase mDB = getWritableDatabase();
		String sCommand;
		long lCurTime=(new Date()).getTime();
		sCommand="INSERT INTO tbl_Fav (Word, DictType, FavTime) VALUES ('" + sWord + "', '" + 
			Integer.toString(iDictType) + "', '" +
			Long.toString(lCurTime) + "');";
		try
		{
			mDB.execSQL(sCommand);
		}
		catch(Exception e) {
    		Log.e("dbAdapter", e.getMessage().toString());
    	}
	}
	public void RemoveFavorite(String sWord, int iDictType)
	{
		sWord=sWord.replace("'", "''");
		SQLiteDatabase mDB = getWritableDatabase();
		String sCommand;
		sCommand="DELETE FROM tbl_Fav WHERE Word = '" + sWord + "' AND DictType = '" +
				 Integer.toString(iDictType) + "';";
		try
		{
			mDB.execSQL(sCommand);
		}
		catch(Exception e) {
    		Log.e("dbAdapter", e.getMessage().toString());
    	}
	}
	/**
	 * True when at least one favorite row matches both the word and the type. SQLite's default
	 * text comparison is case-sensitive.
	 */
	public boolean isFavorite(String sWord, int iDictType)
	{
		Cursor mCur;
		boolean bRetVal;
		SQLiteDatabase mDB = getReadableDatabase();
		String[] sArgs=new String[2];
		sArgs[0]=sWord;
		sArgs[1]=Integer.toString(iDictType);
		
		mCur = mDB.rawQuery("select Word from tbl_Fav WHERE Word = ? AND DictType = ?", sArgs);
		mCur.moveToFirst();
		bRetVal=mCur.getCount() > 0;
		mCur.close();
		return bRetVal;
	}
	/**
	 * Word is declared not null, so COUNT(Word) equals the number of history rows.
	 */
	public int getHisCount()
	{
		SQLiteDatabase mDB = getReadableDatabase();
		int iCount=0;
		Cursor mCur = mDB.rawQuery("select COUNT(Word) from " + HIS_TABLE_NAME, null);
		mCur.moveToFirst();
		if(mCur.getCount()>0)
			iCount=mCur.getInt(0);
		mCur.close();
		return iCount;
	}
	public int getFavCount()
	{
		SQLiteDatabase mDB = getReadableDatabase();
		int iCount=0;
		Cursor mCur = mDB.rawQuery("select COUNT(Word) from " + FAVORITE_TABLE_NAME, null);
		mCur.moveToFirst();
		if(mCur.getCount()>0)
			iCount=mCur.getInt(0);
		mCur.close();
		return iCount;
	}
	/**
	 * Clears the rows but keeps the table and its indexes.
	 */
	public void RemoveAllHistory()
	{
		SQLiteDatabase mDB = getWritableDatabase();
		try
		{
			mDB.execSQL("DELETE FROM " + HIS_TABLE_NAME + ";");
		}
		catch(Exception e) {
    		Log.e("dbAdapter", e.getMessage().toString());
    	}
	}
	public void RemoveAllFavorite()
	{
		SQLiteDatabase mDB = getWritableDatabase();
		try {
			mDB.execSQL("DELETE FROM " + FAVORITE_TABLE_NAME + ";");
		} catch(Exception e) {
    		Log.e("dbAdapter", e.getMessage().toString());
    	}
	}		
}
