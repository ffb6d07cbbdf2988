/*
 * Shows a dictionary word list with a search box or an edit bar, depending on the hosting
 * activity's dictionary type. Types 0 and 1 get text search, voice input and a clear button; any
 * other type gets edit-mode and delete-all buttons. Typing starts a background thread that asks
 * mBisObject.lookUpWord for a list position, then posts UpdateLookingUp through mHandler to scroll
 * the list there. SettingControl binds the adapter and listeners once the activity, mBisObject and
 * a view all exist; onCreateView calls it after checking for a speech recognizer. onPause saves
 * the search word and scroll position to per-type SharedPreferences, and onResume restores them.
 */
package alnoria.common.code;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import en.sk.alnoria.R;

public class ListFragment extends Fragment
{
	/**
	 * Bound to the looper of the thread that creates the fragment. The lookup thread posts its
	 * scroll back through it.
	 */
	private Handler mHandler=new Handler();
	private DictArrayAdapter mAdapter;
	public BisObject mBisObject;
	public DictActivity mDictActivity;
	/**
	 * Written by the lookup thread and read by UpdateLookingUp to pick the row to scroll to.
	 */
	private int mItemPos=0;
	/**
	 * Latest search text. The lookup loop keeps checking it to notice newer input, and onPause
	 * saves it.
	 */
	private String sSearchingWord;
	/**
	 * While true, new keystrokes only update sSearchingWord, and the running lookup thread picks
	 * that value up.
	 */
	private boolean bLookingUp=false;
	public boolean mbEditMode=false;
	public View RootView;
	private boolean bCheckVoice=false;
	private boolean bTextUpdateByList=false;
	/**
	 * Same value as Activity.RESULT_OK.
	 */
	private static final int RESULT_OK = -1;
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	
	private String VoiceResult="";
	private Runnable UpdateLookingUp=new Runnable()
	{
		@Override
		public void run()
		{
			ListView lstView=(ListView)getView().findViewById(Const.GetResource(R.dimen.abc_config_prefDialogWidth));
			if(lstView!=null)
				lstView.setSelection(mItemPos);
		}
	};
	
	/**
	 * Fills in mDictActivity and mBisObject from the host if they are unset. It creates the
	 * adapter once, seeded with a one-element placeholder array. Views are wired only when the
	 * adapter, activity, mBisObject and view all exist, so an earlier call only prepares the
	 * adapter.
	 */
	public void SettingControl()
	{
		if (mDictActivity==null)
			mDictActivity=(DictActivity) getActivity();
		
		if (mBisObject==null && mDictActivity!=null)
			mBisObject=mDictActivity.mBisObject;
		if(mAdapter==null && mBisObject!=null && mDictActivity!=null)
		{
			String[] sEmptyList=new String[1];
			mAdapter=new DictArrayAdapter (mDictActivity.getBaseContext(), sEmptyList, mBisObject, mDictActivity);
		}
		if(mAdapter!=null && mDictActivity!=null && mBisObject!=null && getView()!=null)
		{
			ListView lstView=(ListView)getView().findViewById(Const.GetResource(R.dimen.abc_config_prefDialogWidth));
			if(lstView!=null)
			{
				lstView.setAdapter(mAdapter);
				lstView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
					{
			    		if (mDictActivity!=null)
			    			mDictActivity.showDetailForItem(pos);
					}
				});
			}
			View vDelBar=getView().findViewById(Const.GetResource(R.dimen.abc_action_button_min_height_material));
			View vBar=getView().findViewById(Const.GetResource(R.dimen.abc_alert_dialog_button_bar_height));
			// Types 0 and 1 hide the bar and set up search. Every other type shows the bar and the
			// edit buttons instead.
			if(mDictActivity.mDictType==0 || mDictActivity.mDictType==1)
			{
				if(vBar!=null)
					vBar.setVisibility(View.GONE);
				EditText searchField=(EditText)getView().findViewById(Const.GetResource(R.dimen.abc_action_button_min_width_material));
				if(searchField!=null)
				{
					searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
					searchField.addTextChangedListener(new TextWatcher()
					{
						@Override
						public void afterTextChanged(Editable arg0){}
						@Override
						public void beforeTextChanged(CharSequence arg0,
								int arg1, int arg2, int arg3){}
						@Override
						public void onTextChanged(CharSequence arg0, int arg1, int arg2,
								int arg3)
						{
							// Text set by UpdateEditBox with bSkipLookup true, such as a restore
							// or a clear, must not start a lookup.
							if(bTextUpdateByList)
								return;
							// Lowercased before the lookup, so "Apple" is searched as "apple".
							String sText=arg0.toString().toLowerCase();
							sSearchingWord=sText;
							if(!bLookingUp)
							{
								new Thread()
								{
									@Override
									public void run()
									{
										bLookingUp=true;
										String sNow="";
										// Repeat until the search word stops changing while looking up
										while(sNow!=sSearchingWord) {
											sNow=sSearchingWord;
											boolean[] bFound=new boolean[1];
											// The result of lookUpWord is cast to a list position.
											// bFound is filled but not read here.
											mItemPos = (int)mBisObject.lookUpWord(sNow, mDictActivity.mDictType, bFound);
										}
										bLookingUp=false;
										// Scrolling touches views, so it is posted to mHandler
										// rather than done on this thread.
										mHandler.post(UpdateLookingUp);
									}
								}.start();
							}
						}
					});
					searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
					{ 
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
						{
						    if(actionId==EditorInfo.IME_ACTION_SEARCH)
						    {
								EditText mEditView = (EditText) getView().findViewById (Const.GetResource(R.dimen.abc_action_button_min_width_material));
								if(mEditView!=null)
								{
									String searchKey = mEditView.getText().toString();
									if(searchKey!=null && searchKey.length()>0)
									{
										// The key is stored on the activity, and the posted
										// runnable reads msSelection at the moment it runs.
										mDictActivity.msSelection=searchKey;
										mDictActivity.runOnUiThread(new Runnable() {
								    		@Override
								            public void run()
								            {
								    			mDictActivity.SearchText(mDictActivity.msSelection);
								            }
								    	});
									}
								}
						    }
						    return false; //Return true if you have consumed the action, else false
						}
					});
				}
				ImageButton vVoice=(ImageButton)getView().findViewById(Const.GetResource(R.dimen.abc_action_button_min_width_overflow_material));
				if(vVoice!=null)
				{
					// bCheckVoice is set in onCreateView before this method runs.
					if(bCheckVoice)
					{	
						vVoice.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								VoiceRecognise();
							}
						});
					}
					else
						vVoice.setVisibility(View.GONE);
				}
				// Empties the box without triggering a lookup.
				ImageButton vClear=(ImageButton)getView().findViewById(Const.GetResource(R.id.accessibility_custom_action_27));
				if(vClear!=null)
				{
					vClear.setOnClickListener(new View.OnClickListener() {	
						@Override
						public void onClick(View v)
						{
							UpdateEditBox("", true);
						}
					});
				}
			}
			else
			{
				if(vDelBar!=null)
					vDelBar.setVisibility(View.GONE);
				if(vBar!=null)
					vBar.setVisibility(View.VISIBLE);

				ImageButton deleteBtn=(ImageButton)getView().findViewById(Const.GetResource(R.dimen.abc_cascading_menus_min_smallest_width));
				if(deleteBtn!=null){
					// Button visibility follows the same rule as ChangeEditMode.
					if(!mbEditMode)
						deleteBtn.setVisibility(View.GONE);
					else
						deleteBtn.setVisibility(View.VISIBLE);
					deleteBtn.setOnClickListener(new View.OnClickListener() {	
						@Override
						public void onClick(View v)
						{
							ChangeEditMode(false);
						}
					});
				}
				ImageButton editBtn=(ImageButton)getView().findViewById(Const.GetResource(R.dimen.abc_button_padding_vertical_material));
				if(editBtn!=null){
					if(!mbEditMode)
						editBtn.setVisibility(View.VISIBLE);
					else
						editBtn.setVisibility(View.GONE);
					editBtn.setOnClickListener(new View.OnClickListener() {	
						@Override
						public void onClick(View v)
						{
							ChangeEditMode(true);
						}
					});
				}
				ImageButton deleteAllBtn=(ImageButton)getView().findViewById(Const.GetResource(R.dimen.abc_button_inset_horizontal_material));
				if(deleteAllBtn!=null){
					if(!mbEditMode)
						deleteAllBtn.setVisibility(View.GONE);
					else
						deleteAllBtn.setVisibility(View.VISIBLE);
					deleteAllBtn.setOnClickListener(new View.OnClickListener() {	
						@Override
						public void onClick(View v)
						{
							DeleteAll();
						}
					});
				}
			}
		}
	}
	/**
	 * Opens the system speech recognizer with the free-form model and a minimum input of 3000 ms.
	 * The result comes back in onActivityResult under request code 1234.
	 */
	protected void VoiceRecognise()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);    
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,"free_form");
		intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, (long)3000); 
		VoiceResult="";
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak Now");
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE); 
	}
	/**
	 * True for 1000 ms after the first delete-all tap. A second tap inside that window performs
	 * the delete.
	 */
	private boolean bDeleteAllConfirming=false;
	// Handle the results
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if  (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK)
        {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);  
            // Takes the first entry in the recognizer's result list.
            VoiceResult=results.get(0);
			final Handler mHandler=new Handler();
			// After 100 ms the spoken text is put in the box with bSkipLookup false, so the
			// watcher runs a lookup for it.
			mHandler.postDelayed(new Runnable()
			{
	    		@Override
	            public void run()
	            {
		    		UpdateEditBox(VoiceResult, false);
	            }
	    	}, 100);
        }
        else if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR)
        	showToastMessage("Audio Error");
        else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR)
        	showToastMessage("Client Error");
        else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR)
        	showToastMessage("Network Error");
        else if (resultCode == RecognizerIntent.RESULT_NO_MATCH)
        	showToastMessage("No Match");
        else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR)
        	showToastMessage("Server Error");
        super.onActivityResult(requestCode, resultCode, data);
    }	
	/**
	 * Lets the activity attach itself before the view exists. mBisObject is read from the activity
	 * at this point.
	 */
	public void SetupListFragment(DictActivity dictActivity)
	{
		mDictActivity=dictActivity;
		mBisObject=mDictActivity.mBisObject;
	}
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		RootView=inflater.inflate(Const.GetResource(R.attr.actionBarSize), container, false);
		// The voice button is kept only when some installed activity handles
		// ACTION_RECOGNIZE_SPEECH.
		if(getActivity() !=  null && getActivity().getPackageManager()
				.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() != 0)
			bCheckVoice=true;
		SettingControl();
		return RootView;
	}
	/**
	 * Falls back to RootView while super.getView() is still null, as during onCreateView. This
	 * lets SettingControl find child views there.
	 */
	@Override
	public View getView()
	{
		View mView = super.getView();
		if(mView == null)
			return RootView;
		return mView;
	}
	/**
	 * Saves the first visible index, that row's pixel offset from the top, and the search word.
	 * The preferences file name is "ListFrag" plus the activity's type prefix, so each dictionary
	 * type keeps its own state. commit writes synchronously.
	 */
	@Override
	public void onPause ()
	{
		super.onPause();
		int iTop=0,iIdx;
		View vView;
		ListView lstView=(ListView)getView().findViewById(Const.GetResource(R.dimen.abc_config_prefDialogWidth));
		if (mDictActivity!=null && lstView!=null)
		{
			iIdx=lstView.getFirstVisiblePosition();
			vView=lstView.getChildAt(0);
			if(vView==null)
				iTop=0;
			else
				iTop=vView.getTop();
			SharedPreferences Pref=mDictActivity.getSharedPreferences("ListFrag"+mDictActivity.getTypePrefix(), 0);
			SharedPreferences.Editor prefEdit=Pref.edit();
			prefEdit.putString("Searching_Word", sSearchingWord);
			prefEdit.putInt("Visible_Item", iIdx);
			prefEdit.putInt("Scroll_Top", iTop);
			prefEdit.commit();
		}
	}
	/**
	 * Leaves edit mode, restores the scroll position (defaults 0 and 0), then restores the text
	 * with the lookup skipped. This way a lookup does not override the restored scroll.
	 */
	@Override
	public void onResume()
	{
		Log.d("Resume checking", "ListFragment Start");
		super.onResume();
		Log.d("Resume checking", "ListFragment End");
		ChangeEditMode(false);
		ListView lstView=(ListView)getView().findViewById(Const.GetResource(R.dimen.abc_config_prefDialogWidth));
		if (mDictActivity!=null && lstView!=null)
		{
			SharedPreferences Pref=mDictActivity.getSharedPreferences("ListFrag"+mDictActivity.getTypePrefix(), 0);
			int iTop=Pref.getInt("Scroll_Top", 0);
			int iIdx=Pref.getInt("Visible_Item", 0);
			String sSrc=Pref.getString("Searching_Word", "");
			lstView.setSelectionFromTop(iIdx, iTop);
			UpdateEditBox(sSrc, true);
		}
	}
	public void RefreshIconsStatus()
	{
		ListView lstView=(ListView)getView().findViewById(Const.GetResource(R.dimen.abc_config_prefDialogWidth));
		if(lstView!=null)
			lstView.invalidateViews();
	}
	/**
	 * Edit mode shows delete and delete-all and hides edit; otherwise the reverse. The visible
	 * rows are then redrawn through RefreshIconsStatus.
	 */
	public void ChangeEditMode(boolean bMode)
	{
		mbEditMode=bMode;
		ImageButton deleteBtn=(ImageButton)getView().findViewById(Const.GetResource(R.dimen.abc_cascading_menus_min_smallest_width));
		ImageButton deleteAllBtn=(ImageButton)getView().findViewById(Const.GetResource(R.dimen.abc_button_inset_horizontal_material));
		ImageButton editBtn=(ImageButton)getView().findViewById(Const.GetResource(R.dimen.abc_button_padding_vertical_material));
		if(mbEditMode)
		{
			if(deleteBtn!=null)
				deleteBtn.setVisibility(View.VISIBLE);
			if(deleteAllBtn!=null)
				deleteAllBtn.setVisibility(View.VISIBLE);
			if(editBtn!=null)
				editBtn.setVisibility(View.GONE);
		}
		else
		{
			if(deleteBtn!=null)
				deleteBtn.setVisibility(View.GONE);
			if(deleteAllBtn!=null)
				deleteAllBtn.setVisibility(View.GONE);
			if(editBtn!=null)
				editBtn.setVisibility(View.VISIBLE);
		}
		RefreshIconsStatus();
	}
	/**
	 * Does nothing outside edit mode or without the activity and mBisObject. The first tap shows
	 * the AreYouSure message and opens the confirmation window. A second tap within it deletes all
	 * entries for the current type and refreshes the favorite status.
	 */
	protected void DeleteAll()
	{
		if(!mbEditMode || mBisObject==null || mDictActivity==null)
			return;
		if(!bDeleteAllConfirming)
		{
			String sMsg=mDictActivity.getResources().getString(Const.GetResource(R.string.AreYouSure));
			Toast.makeText(mDictActivity.getApplicationContext(), sMsg,
				700).show();
			bDeleteAllConfirming=true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run()
		        {
					bDeleteAllConfirming=false;
		        }
			}, 1000);
		}
		else
		{
			mBisObject.DeleteAll(mDictActivity.mDictType);
			mDictActivity.RefreshFavoriteStatus();
		}
	}
	
	/**
	 * Also sets sSearchingWord to sString as given, not lowercased.
	 */
	public void UpdateEditBox(String sString,boolean bSkipLookup)
    {
    	View vRoot=getView();
    	if(vRoot!=null)
    	{
			EditText edtSearch=(EditText)vRoot.findViewById(Const.GetResource(R.dimen.abc_action_button_min_width_material));
			if(edtSearch!=null)
			{
				// The flag is set only while setText runs, so only this change is affected. With
				// bSkipLookup true the watcher skips the lookup. With false it runs one.
				bTextUpdateByList=bSkipLookup;
				edtSearch.setText(sString);
				sSearchingWord=sString;
				bTextUpdateByList=false;
			}
    	}
    }
	/**
	 * Always skips the lookup.
	 */
	public void UpdateEditBox(String sString)
	{
		UpdateEditBox(sString, true);
	}
	void showToastMessage(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}
}
