/*
 * Hosts one dictionary list and its detail view. The list is chosen by the TYPE intent extra. The
 * two views appear as fragments side by side when the layout holds the list container, and as two
 * pages of a ViewPager otherwise. Word data and the audio manager come from the parent
 * MainActivity, so this activity must run as its child. SearchText and showDetailForItem move
 * results from mBisObject into the two fragments and switch the pager page. onPause and onResume
 * save and restore that page and pick up a pending search string, using a preferences file named
 * from getTypePrefix. Text selected in the WebView is copied through the clipboard, then either
 * searched here or handed to the parent for translation.
 */
package alnoria.common.code;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import en.sk.alnoria.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

public class DictActivity extends FragmentActivity {

	/**
	 * Shared with the parent MainActivity; onKeyDown uses it to route the volume keys to the music
	 * stream.
	 */
	AudioManager audio;


	/**
	 * Read by GetSelectionText after a reflective copySelection call has put the WebView selection
	 * on the clipboard.
	 */
	private ClipboardManager clipboard;


	SectionsPagerAdapter mSectionsPagerAdapter;


	ViewPager mViewPager;
	

	/**
	 * In single-panel mode both fragments are created here; in two-panel mode they are looked up
	 * from the layout. Either way onCreate sets them up with this activity.
	 */
	ListFragment mListFragment;
	DetailFragment mDetailFragment;
	
	/**
	 * Taken from the TYPE extra, default 0. It selects the data set in mBisObject and, through
	 * getTypePrefix, the preferences file. Types 0 and 1 also decide whether a translate action
	 * searches locally.
	 */
	int mDictType;
	
	/**
	 * True when the layout contains the list fragment container; false means the ViewPager layout
	 * is in use.
	 */
	boolean bTwoPanel = true;
	
	BisObject mBisObject;
	
	/**
	 * Text waiting to be searched; it is set before SearchText is posted, so the Runnable reads
	 * the latest value.
	 */
	public String msSelection ="";

	/**
	 * Scripts that read the page selection and pass it to the JavaScript interface named cpjs.
	 */
	final String sJavaTrans1 =
		     "function GetTrans1() { \n" +
		     "var text = window.getSelection().toString();\n" +
		     "window.cpjs.TranslateToLang1(text);" +
		     "} \n" +
		     "GetTrans1();";	
	
	final String sJavaTrans2 =
		     "function GetTrans2() { \n" +
		     "var text = window.getSelection().toString();\n" +
		     "window.cpjs.TranslateToLang2(text);" +
		     "} \n" +
		     "GetTrans2();";	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		mDictType = intent.getIntExtra("TYPE", 0);
		// The parent must be a MainActivity, because the word data and audio manager are taken
		// from it rather than created here.
		mBisObject = ((MainActivity)getParent()).mBisObject;
		audio = ((MainActivity)getParent()).audio;
		
		setContentView(Const.GetResource(R.attr.actionBarTabTextStyle));
		
		FragmentManager fm = getSupportFragmentManager();
		// Whether this fragment exists in the inflated layout decides the mode: if it is missing,
		// the single-panel pager layout is used.
		Fragment fragmentO = fm.findFragmentById(Const.GetResource(R.dimen.abc_action_bar_subtitle_bottom_margin_material));
		
		if (fragmentO == null)
			bTwoPanel = false;
		else
			bTwoPanel = true;
				
		// Stays true unless an already existing detail fragment is kept, so SetupDetailFragment
		// runs only for a newly obtained one.
		boolean bCreateDetail = true;
		
		if (!bTwoPanel){
			if (mListFragment == null)
				mListFragment = new ListFragment();
			
			if (mDetailFragment == null)
				mDetailFragment = new DetailFragment();
			else
				bCreateDetail = false;			
			
			// The adapter serves mListFragment as page 0 and mDetailFragment as page 1.
			if (mSectionsPagerAdapter == null)
				mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
			 
			if (mViewPager == null)
				mViewPager = (ViewPager) findViewById(Const.GetResource(R.dimen.abc_action_bar_stacked_tab_max_width));
			mViewPager.setAdapter(mSectionsPagerAdapter);			
		}
		else{
			// In two-panel mode both fragments are fetched from the layout by container id.
			if (mListFragment == null)
				mListFragment = (ListFragment) getSupportFragmentManager().findFragmentById(Const.GetResource(R.dimen.abc_action_bar_subtitle_bottom_margin_material));
			
			if (mDetailFragment == null)
				mDetailFragment = (DetailFragment) getSupportFragmentManager().findFragmentById(Const.GetResource(R.dimen.abc_action_bar_subtitle_top_margin_material));
			else
				bCreateDetail = false;
		}
		
		if (mListFragment != null)
			mListFragment.SetupListFragment(this);
		
		if (mDetailFragment != null && bCreateDetail == true)
			mDetailFragment.SetupDetailFragment(this);
			
		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);		
		
	}
	
	/**
	 * Maps mDictType 0 to 3 to a short prefix used in the preferences file name. Any other value
	 * gives an empty prefix, so all such types share one file.
	 */
	public String getTypePrefix(){
		
		switch(mDictType){
			case 0:
				return "dt1";
			case 1:
				return "dt2";
			case 2:
				return "hs";
			case 3:
				return "fv";
		}
		return "";
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		// Only the pager layout has a page to remember. The index is stored under Current_Page and
		// restored in onResume; commit writes it synchronously.
		if (!bTwoPanel && mViewPager != null){
			SharedPreferences pref = getSharedPreferences("DictActivity" + getTypePrefix(), 0);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("Current_Page", mViewPager.getCurrentItem());
			editor.commit();
		}
	}
	
	@Override
	protected void onResume() {
		Log.d("Resume checking", "DictActivity Start");
		super.onResume();

		Log.d("Resume checking", "DictActivity End");

		// Restores the saved pager page without animation.
		if (!bTwoPanel){
			SharedPreferences pref = getSharedPreferences("DictActivity" + getTypePrefix(), 0);
			int nPage = pref.getInt("Current_Page", 0);
			mViewPager.setCurrentItem(nPage,false);
			
		}
		
		// A non-empty Search_Text entry is a one-shot request: it is cleared before use, so the
		// search runs only on this resume.
		SharedPreferences pref = getSharedPreferences("DictActivity" + getTypePrefix(), 0);
		String sSel = pref.getString("Search_Text", "");
		
		if (sSel != null && sSel.length() > 0){
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("Search_Text", "");
			editor.commit();
			
			msSelection = sSel;
			
			// The search is posted 100 ms later on the main thread, so it runs after onResume has
			// returned.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
            {
              @Override
              public void run()
              {
                SearchText(msSelection);
                
              }
            }, 100);
			
			
			
			 
		}
	}

	/**
	 * Lowercases the word, looks it up in the current dictionary, writes it into the list's edit
	 * box and scrolls the list to the returned position. On an exact match the detail is shown and
	 * the pager moves to page 1; otherwise it moves to page 0. Returns early if mBisObject is
	 * missing or the word is empty.
	 */
	public void SearchText(String sWord)
	{
		if (mBisObject == null) return;
		String sel = sWord.toLowerCase();
		if (sel.length() <= 0) return;
		// One-element array used as an out parameter, filled by lookUpWord.
		boolean bFound[] = new boolean[1];
		long nPos;
		nPos = mBisObject.lookUpWord(sel, mDictType, bFound);
		
		mListFragment.UpdateEditBox(sel, true);
		
		ListView l = (ListView)findViewById(Const.GetResource(R.dimen.abc_config_prefDialogWidth));
		
		if ( l != null ) l.setSelection((int) nPos);
		
		if (bFound[0])
		{
			String sDetail = mBisObject.getDetailOfPosition((int)nPos, mDictType);
			// The displayed word and its type are read from mBisObject.mCurrentWord after
			// getDetailOfPosition, not taken from the search string.
			String sWordToFind = mBisObject.mCurrentWord.getWord();
			mDetailFragment.ShowDetail(sDetail, sWordToFind, mBisObject.mCurrentWord.iDictType);
			if (!bTwoPanel){
				if (mViewPager != null){
					mViewPager.setCurrentItem(1,true);
				}
			}
		}
		else{
			if (!bTwoPanel){
				if (mViewPager != null){
					mViewPager.setCurrentItem(0,true);
				}
			}
		}		
	}
	
	/**
	 * Shows the entry at list position nID. The pager switches to the detail page first; then the
	 * detail and the word from mCurrentWord update both fragments.
	 */
	public void showDetailForItem(int nID)
	{
		if (!bTwoPanel){
			if (mViewPager != null){
				
				mViewPager.setCurrentItem(1,true);
			}
		}
		String sDetail = mBisObject.getDetailOfPosition(nID, mDictType);
		String sWordToFind = mBisObject.mCurrentWord.getWord();
		mListFragment.UpdateEditBox(sWordToFind, true);
		mDetailFragment.ShowDetail(sDetail, sWordToFind, mBisObject.mCurrentWord.iDictType);
		
	}
	
	
	/**
	 * Fixed two-page adapter. getItem returns the activity's existing fragment instances, so the
	 * pager and the activity work on the same objects.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public Fragment getItem(int position) {
			// Page 0 is the word list, page 1 the detail view.
			if (position == 0)
				return mListFragment;
			else if (position == 1)
				return mDetailFragment;
			else
				return null;
			
		}

		@Override
		public int getCount() {
			return 2;
		}

	}	
	
	/**
	 * Called after a history or favorite entry is deleted (see DictArrayAdapter), so that both
	 * fragments redraw their status and icons.
	 */
	public void RefreshFavoriteStatus(){		
		if (mDetailFragment != null)
			mDetailFragment.RefreshFavoriteStatus();
		if (mListFragment!= null)
			mListFragment.RefreshIconsStatus();
		
	}
	
	/**
	 * Sends a left-Shift key-down to the WebView, registers the view for this activity's context
	 * menu and prompts the user to select text. Any exception is logged and ignored.
	 */
	final void emulateShiftHeld(WebView view) {
	    try {
	        KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
	                KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
	        shiftPressEvent.dispatch(view);
	        
	        registerForContextMenu(view);	
	        
	        Toast.makeText(this, "select text now", Toast.LENGTH_SHORT).show();
	    } catch (Exception e) {
	        Log.e("dd", "Exception in emulateShiftHeld()", e);
	    }
	}	
	
	/**
	 * Tries copySelection on the WebView through reflection, then the same method on its provider
	 * object. On success it reads the copied text back from the clipboard. Returns an empty string
	 * for a null view, when no method is found or the call fails, or when the clipboard holds
	 * nothing (Objects.toString maps null to an empty string).
	 */
	public String GetSelectionText(WebView webView){
		
		if (webView == null) return "";
		
		Class webclass = webView.getClass();
	    Method m = null;
	    
	    try {
	         // getDeclaredMethod only finds methods declared on the exact runtime class, not
	         // inherited ones.
	         m = webclass.getDeclaredMethod("copySelection");
	    }
	    catch (NoSuchMethodException e) {
	        e.printStackTrace();
	    }
	    
	    boolean bGetData = false;
	    
	    if (m != null) {
	        try {
	            m.invoke(webView);
	            Log.e("Activity", "Copied selection into clipboard");
	            bGetData = true;
	        }
	        catch (IllegalArgumentException e) {
	            e.printStackTrace();
	        }
	        catch (IllegalAccessException e) {
	            e.printStackTrace();
	        } catch (InvocationTargetException e) {
	            e.printStackTrace();
	        }
	    }
	    else{
	    	try {
	            m = webclass.getDeclaredMethod("getWebViewProvider");
	        }
	        catch (NoSuchMethodException e) {
	            e.printStackTrace();
	        }
	    	if (m != null) {
	            try {
	                Object wp = m.invoke(webView);
	                Method m2 = wp.getClass().
	                                getDeclaredMethod("copySelection");
	                if (m2 != null) {
	                    m2.invoke(wp);
	                    Log.e("Activity", "Copied selection into clipboard");
	                    bGetData = true;
	                }
	            }
	            catch (IllegalArgumentException e) {
	                e.printStackTrace();
	            }
	            catch (IllegalAccessException e) {
	                e.printStackTrace();
	            } catch (InvocationTargetException e) {
	                e.printStackTrace();
	            } catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
	        }
	    }
	    
	    if (bGetData == true)
	    {
	    	String pasteData = Objects.toString(clipboard.getText(), "");
	    	
	    	Log.d("selection data", pasteData);
	    	
	    	return pasteData;
	    }
		    
		    
	    	
		return "";
	}

	/**
	 * With copied text, type 0 searches it here on the UI thread and other types pass it to the
	 * parent's TranslateToLang1. With no text, the page's JavaScript is asked to send its
	 * selection through cpjs.TranslateToLang1 instead.
	 */
	public void onTranslate1Click(){
		
		WebView webView= (WebView)findViewById(Const.GetResource(R.dimen.abc_action_bar_overflow_padding_end_material));
		
		String sText = GetSelectionText(webView);
		
		if (sText != null && sText.length() > 0){
			if (mDictType == 0){
				msSelection = sText;
				
				runOnUiThread(new Runnable()
	            {
	              @Override
	              public void run()
	              {
	                SearchText(msSelection);
	                
	              }
	            });
				
			}
			else	((MainActivity)getParent()).TranslateToLang1( sText);
		}
		else{
		
			webView.loadUrl("javascript:window.cpjs.TranslateToLang1(window.getSelection().toString())");
		}		
	}

	/**
	 * Mirrors onTranslate1Click, except that type 1 searches locally and the second-language path
	 * is used.
	 */
	public void onTranslate2Click(){
		
		WebView webView= (WebView)findViewById(Const.GetResource(R.dimen.abc_action_bar_overflow_padding_end_material));
		
		String sText = GetSelectionText(webView);
		
		if (sText != null && sText.length() > 0){
			if (mDictType == 1){
				msSelection = sText;
				
				runOnUiThread(new Runnable()
	            {
	              @Override
	              public void run()
	              {
	                SearchText(msSelection);
	              }
	            });
				
			}else 
				((MainActivity)getParent()).TranslateToLang2(sText);
		}
		else
			webView.loadUrl("javascript:window.cpjs.TranslateToLang2(window.getSelection().toString())");
	}
	
	
	public void OnBackClick(){
		if (!bTwoPanel){
			if (mViewPager != null && mViewPager.getCurrentItem() == 1){
				mViewPager.setCurrentItem(0,true);
			}
		}
	}
	
	/**
	 * True for one second after the first back press; a second back press within that window goes
	 * to the default handling.
	 */
	private boolean bExitConfirming = false;
	
	@Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // On the pager layout, back from the detail page returns to the list instead of leaving.
	    if (keyCode==KeyEvent.KEYCODE_BACK) 
	    {
	    	if (!bTwoPanel){
				if (mViewPager != null && mViewPager.getCurrentItem() == 1){
					mViewPager.setCurrentItem(0,true);
					return true;
				}
			}
	    	
	    	// First back press only warns; a second one within a second goes through.
	    	if (!bExitConfirming){
	    		 Toast.makeText(getApplicationContext(), getResources().getString(Const.GetResource(R.string.press_back_again)), 700).show();
	    		bExitConfirming = true;
	    		Handler handler = new Handler();
	    		handler.postDelayed(new Runnable()
	            {
	              @Override
	              public void run()
	              {
	            	  bExitConfirming = false;
	              }
	            }, 1000);
	    		
	    	}
	    	else{
	    		super.onKeyDown(keyCode, event);
	    	}

	      return true;
	    }
	    else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){

			// Both volume keys adjust the music stream and show the system volume UI.
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			return true;
		}		
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){

			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;
		}
	    // Other keys go to the default handling, but the method returns true whatever the
	    // superclass does.
	    super.onKeyDown(keyCode, event);
	    return true; 
	  }	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Each item is labelled with a string resource, and its listener calls back into
		// onTranslate1Click or onTranslate2Click.
		menu.add(Const.GetResource(R.string.en_sk)).setOnMenuItemClickListener(new Translate1MenuItemClickListener(this));
		menu.add(Const.GetResource(R.string.sk_en)).setOnMenuItemClickListener(new Translate2MenuItemClickListener(this));
	}

	@Override
	public void onActionModeStarted (ActionMode mode){
		
		
	}
}
