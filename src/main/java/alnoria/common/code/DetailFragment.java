/*
 * Shows one dictionary entry as HTML in a WebView and wires the controls around it: entry links
 * and page-script calls that look up another word, a sound button, a favorite toggle, sharing, a
 * back button and a banner ad. SetupDetailFragment stores the owning DictActivity and its
 * BisObject, then SettingControl finds views through getView and attaches listeners; onResume
 * repeats that and redisplays the entry that onPause saved to preferences. ShowDetail records and
 * loads an entry, hides the sound button, then after 100 ms starts sound loading on a new thread
 * and syncs the favorite icon with stored state.
 */
package alnoria.common.code;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import en.sk.alnoria.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Objects;

public class DetailFragment extends Fragment {
	public String msCurrentWord;
	public BisObject mBisObject;
	public boolean bIsFavorite;
	/**
	 * Selects the lookup direction for tapped links: 0 goes to TranslateToLang1 and 1 to
	 * TranslateToLang2. It is -1 when onResume finds nothing saved.
	 */
	public int miCurrentWordType;
	public DictActivity mDictActivity;
	public SoundPlayer mSoundPlayer;
	public View RootView;
	/**
	 * HTML of the entry on screen, saved by onPause and reloaded by onResume. ShareContent calls
	 * replace on it, so it must be set before sharing.
	 */
	public String msDetail;

	private ClipboardManager clipboard;
	
	public void SettingControl()
	{
	    // Does nothing until both the activity and a view exist. It runs from SetupDetailFragment
	    // and again from onResume, and each run attaches fresh listeners and sends a new ad
	    // request.
	    if ((mDictActivity != null) && (getView() != null))
	    {
	    	clipboard = (ClipboardManager)mDictActivity.getSystemService(Context.CLIPBOARD_SERVICE);

    		WebView webView = (WebView) getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_overflow_padding_end_material));
	    	if (webView != null)
	    	{
	            webView.getSettings().setJavaScriptEnabled(true); 

	    		registerForContextMenu(webView);

	    		webView.setWebViewClient(new WebViewClient() {
	    		    @Override
	    		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    		    
		    		    String word = "";
	    		    	
		    		    if (url.startsWith("entry://")) {
		    		    	word = url.substring(8);
		    		    }
		    		    
		    		    if (url.startsWith("bword://")) {
		    		    	word = url.substring(8);
		    		    }
	    		    	
		    		    try {
		    		    	word = URLDecoder.decode(word, "UTF-8"); // for space
		    		    } catch (UnsupportedEncodingException e) {
		    		    	e.printStackTrace();
		    		    }

		    		    if (word.length() > 0)
	    		    	{
		    		    	// Dictionary types 0 and 1 search inside this activity. Other types
		    		    	// hand the word to the parent MainActivity by word type, and a word
		    		    	// type of -1 does nothing.
		    		    	if ((mDictActivity.mDictType == 0) || (mDictActivity.mDictType == 1))
		    		    	{
		    		    		mDictActivity.SearchText(word);
		    		    	}
		    		    	else
		    		    	{
		    		    		MainActivity mainActivity = (MainActivity)mDictActivity.getParent();
		    		    		if (mainActivity != null)
		    		    		{
			    		    		if (miCurrentWordType == 0)
			    		    		{
			    		    			mainActivity.TranslateToLang1(word);
			    		    		}
			    		    		else if (miCurrentWordType == 1)
			    		    		{
			    		    			mainActivity.TranslateToLang2(word);
			    		    		}
		    		    		}
		    		    	}
	    		    	}

	    		        return true; // do not open external links
	    		    }
	    		});

		        // Page scripts reach IJavascriptHandler under the name "cpjs". The parent is cast
		        // to MainActivity here, once per SettingControl run.
		        webView.addJavascriptInterface(new IJavascriptHandler((MainActivity)mDictActivity.getParent()), "cpjs");

	    	}

    		mAdView = (AdView)getView().findViewById(Const.GetResource(R.dimen.abc_control_inset_material));
	    	Button btnCloseAd = (Button)getView().findViewById(Const.GetResource(R.id.accessibility_custom_action_22));

	    	// A loaded banner slides in through SlideInAd, and a failed one is hidden.
	    	mAdView.setAdListener(new AdListener() {
			    @Override
			    public void onAdLoaded() {
				    SlideInAd();
			    }
			    
			    public void onAdFailedToLoad(int errorCode) {
			    	Log.d("Admob checking","Banner load fail");
				    mAdView.setVisibility(View.GONE);
			    }
			});
			
	    	AdRequest adRequest = new AdRequest.Builder().build();
	    	mAdView.loadAd(adRequest);
    		
	    	
	    	btnCloseAd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View onClickView) {
					CloseAdPressed(onClickView);
				}
			});

    		// Hides the banner and its close button when ads are switched off or paid for.
    		UpdateAfterCloseAd();

	    	Button button = (Button) getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_overflow_padding_start_material));
	    	if (button != null)
	    	{
	    		button.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View view) {
		    			onSoundClick(view);
		    		}
	    		});
	    	}
	    	
	    	ImageButton btnBack = (ImageButton) getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_default_height_material));
	    	
    		ImageButton favorite = (ImageButton) getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_default_padding_start_material));
    		ImageButton shareButton = (ImageButton) getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_icon_vertical_padding_material));
    		
    		favorite.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View view) {
		    			onFavoriteClick(view);
		    		}
    		});

    		// Dictionary type 3 has no favorites, so the toggle is removed.
    		if (mDictActivity.mDictType == 3)
    		{
    			favorite.setVisibility(View.GONE);
    		}
    		
			// The back button is shown and wired only in the single-panel layout. In two-panel
			// mode it keeps its layout visibility.
			if ((mDictActivity != null) && !(mDictActivity.bTwoPanel))
			{
	    		if (btnBack != null)
	    		{
	    			btnBack.setVisibility(View.VISIBLE);
	    			btnBack.setOnClickListener(new View.OnClickListener() {
	    	    		public void onClick(View view) {
	    	    			mDictActivity.OnBackClick();
	    	    		}
	    			});
	    		}
			}
			
    		shareButton.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View view) {
	    			ShareContent();
	    		}
    		});

	    }
	}

	public void SetupDetailFragment(DictActivity activity)
	{
		mDictActivity = activity;
		mBisObject = mDictActivity.mBisObject;
		SettingControl();
	}

	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    RootView = inflater.inflate(Const.GetResource(R.attr.actionBarDivider), container, false);

	    // Reset only; RefreshFavoriteStatus sets the real value after an entry is shown.
	    bIsFavorite = false;

		// Uses mDictActivity as the context, which SetupDetailFragment sets. The completion
		// callback ignores the result.
		MobileAds.initialize(mDictActivity, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});

	    return RootView;
	}

	@Override
	public View getView()
	{
		// Falls back to the inflated RootView, so view lookups still work when the framework has
		// no view for this fragment.
		View rlt = super.getView();
		if (rlt == null)
			rlt = RootView;
		
		return rlt;
	}
	
	@Override
	public void onPause() {
	    super.onPause();  // Always call the superclass method first

	    if ((mDictActivity != null) && (msDetail != null))
	    {
			// The file name includes the activity's type prefix, so each dictionary type keeps its
			// own last entry. commit writes synchronously before pausing continues.
			SharedPreferences settings = mDictActivity.getSharedPreferences("DetailFrag" + mDictActivity.getTypePrefix(), 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("Detail", msDetail);
			editor.putString("Word", msCurrentWord);
			editor.putInt("WordType", miCurrentWordType);
			editor.commit();
	    }		
	}
		  
	@Override
	public void onResume() {
		Log.d("Resume checking","DetailFragment Start");
	    super.onResume();
		Log.d("Resume checking","DetailFragment End");

    	SettingControl();

    	if (mDictActivity != null)
    	{
			SharedPreferences settings = mDictActivity.getSharedPreferences ("DetailFrag" + mDictActivity.getTypePrefix(), 0);
			// Defaults are "", "" and -1, so with nothing saved an empty page is loaded and links
			// look nothing up.
			ShowDetail(settings.getString("Detail", ""), settings.getString("Word", ""), settings.getInt("WordType", -1));
    	}
	}

	protected void ShareContent() 
	{
		Intent shareIntent = new Intent();
	    shareIntent.setAction(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT,  msCurrentWord + ":");

	    String sDetail = msDetail;
	    
		// Line breaks are protected with placeholders because converting HTML to text drops them.
		// For example, "a<br>b<hr>c" becomes "a@br@b@hr@c", stays the same as text, then becomes
		// "a\nb\nc". Only the exact lowercase "<br>" and "<hr>" forms are matched.
		sDetail = sDetail.replace("<br>", "@br@");
		sDetail = sDetail.replace("<hr>", "@hr@");
		Spanned spanText = Html.fromHtml(sDetail);
		sDetail = spanText.toString();
		sDetail = sDetail.replace("@br@", "\n");
		sDetail = sDetail.replace("@hr@", "\n");
		
	    shareIntent.putExtra(Intent.EXTRA_TEXT,
	    		sDetail 
	    		);
	    
	    ((MainActivity)mDictActivity.getParent()).bStopbyPopup = true;

	    // The chooser title comes from a string resource looked up through Const.GetResource.
	    startActivity(Intent.createChooser(shareIntent, 
	    		mDictActivity.getResources().getString(Const.GetResource(androidx.work.R.bool.enable_system_job_service_default))));
	}
	
	public void onFavoriteClick(View view)
	{
		// The icon flips at once. Saving the state and refreshing the activity wait 100 ms on the
		// handler of the calling thread.
		bIsFavorite = !bIsFavorite;

    	ImageButton button = (ImageButton) getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_default_padding_start_material));

    	if (!bIsFavorite)
	    	button.setBackgroundResource(Const.GetResource(R.drawable.ico_fav));
    	else
	    	button.setBackgroundResource(Const.GetResource(R.drawable.ico_fav_is));

    	new Handler().postDelayed(new Runnable() {
		    public void run() {
				SetFavoriteInfo();
				mDictActivity.RefreshFavoriteStatus();
		    }
		}, 100); 	

	}

	public void onSoundClick(View view)
	{
		// Each press plays the loaded sound and raises the word's listen count.
		mSoundPlayer.playSound();
		mBisObject.UpListenCount();
	}
	
	public void SetFavoriteInfo()
	{
		if ((mBisObject != null) && (mBisObject.mCurrentWord != null))
		{
			// Writes the state of mBisObject.mCurrentWord, not msCurrentWord, based on the flag
			// already toggled by onFavoriteClick.
			if (!bIsFavorite)
			{
				mBisObject.mHisHelper.RemoveFavorite(mBisObject.mCurrentWord.getWord(), mBisObject.mCurrentWord.iDictType);
			}
			else
			{
				mBisObject.mHisHelper.AddFavorite(mBisObject.mCurrentWord.getWord(), mBisObject.mCurrentWord.iDictType);
			}
		}
		
	}
	
	public void RefreshFavoriteStatus()
	{
		if ((mBisObject != null) && (mBisObject.mCurrentWord != null))
		{
	    	ImageButton button = (ImageButton) getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_default_padding_start_material));
	    	
	    	// Reads the stored state back, so the icon and bIsFavorite match the history helper.
	    	if (!(mBisObject.isFavorite(mBisObject.mCurrentWord.getWord(), mBisObject.mCurrentWord.iDictType)))
	    	{
		    	button.setBackgroundResource(Const.GetResource(R.drawable.ico_fav));
	    		bIsFavorite = false;
	    	}
	    	else
	    	{
		    	button.setBackgroundResource(Const.GetResource(R.drawable.ico_fav_is));
	    		bIsFavorite = true;
	    	}
		}
	}
	
	public void ShowDetail(String sDetail, String sCurrentWord, int iCurrentWordType)
	{
	    msDetail = sDetail;
	    msCurrentWord = sCurrentWord;
	    miCurrentWordType = iCurrentWordType;

	    // Closes any soft keyboard left open from typing the search.
	    InputMethodManager inputManager = (InputMethodManager) mDictActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		
    	WebView webView = (WebView) getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_overflow_padding_end_material));
    	if (webView != null)
    	{
    		webView.loadDataWithBaseURL(null, msDetail, "text/html", "UTF-8", null);
    		webView.scrollTo(0, 0);
    	}
    	
    	Button button = (Button) getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_overflow_padding_start_material));
    	if (button != null)
    	{
    		// Stays hidden until VisibleSoundButton is called.
    		button.setVisibility(View.GONE);
    	}

    	new Handler().postDelayed(new Runnable() {
		    public void run() {
		    	// The SoundPlayer is created once and reused. Loading runs on its own thread so
		    	// the posted runnable returns at once.
		    	new Thread() {
		            public void run() {
		            	if (mSoundPlayer == null)
		            	{
		            		mSoundPlayer = new SoundPlayer(DetailFragment.this);
		                }
		        		if (mSoundPlayer != null)
		        		{
			            	mSoundPlayer . startLoadSound(msCurrentWord, miCurrentWordType);
		                }
		            }
		        }.start();

			    // Runs on the handler's thread, not on the loading thread.
			    RefreshFavoriteStatus();
		    }
		}, 100); 	

	    // check ad display or not
	    ChangeAd();
	}

	public void VisibleSoundButton()
	{
    	Button button = (Button) getView().findViewById(Const.GetResource(R.dimen.abc_action_bar_overflow_padding_start_material));
    	if (button != null)
    	{
    		button.setVisibility(View.VISIBLE);
    	}
	}
	
    AdView mAdView;
    public void UpdateAfterCloseAd()
	{

    	Button btnCloseAd = (Button)getView().findViewById(Const.GetResource(R.id.accessibility_custom_action_22));
    	
		// Ads appear only when SHOW_AD is true and PAID_FOR_AD is false.
		if (!(Const.SHOW_AD) || (Const.PAID_FOR_AD))
		{
    		mAdView.setVisibility(View.GONE);
    		btnCloseAd.setVisibility(View.GONE);
		}
	}
	
	public void ChangeAd()
	{
		// Each new entry hides the banner and requests a fresh one under the same condition. A
		// successful load then slides it back in through onAdLoaded.
		mAdView.setVisibility(View.GONE);

		// banner ad control
	    AdRequest adRequest = new AdRequest.Builder().build();
		if ((mAdView != null) && (Const.SHOW_AD) && !(Const.PAID_FOR_AD))
		{
			mAdView.loadAd(adRequest);			
		}
	}
	
	public void SlideInAd()
	{
		if ((Const.SHOW_AD) && !(Const.PAID_FOR_AD))
		{
			// Moves the banner from 300 pixels below its place up to its place over 1000 ms.
			TranslateAnimation mate=new TranslateAnimation( 0, 0, 300, 0 );
			mate.setDuration(1000);

			AdView adView = (AdView)getView().findViewById(Const.GetResource(R.dimen.abc_control_inset_material));
			
			adView.setVisibility(View.VISIBLE);
			adView.startAnimation(mate);
		}
	}

	/**
	 * Page-script entry points. Each takes selected text, falling back to the clipboard, and
	 * routes it by dictionary type.
	 */
	final class IJavascriptHandler
	{
		MainActivity mMainActivity;
		
		IJavascriptHandler(MainActivity activity)
		{
			mMainActivity = activity;
		}
	    @JavascriptInterface
	    public void TranslateToLang1(String selection)
	    {
	    	// An empty or null selection uses the clipboard text instead. Objects.toString turns
	    	// an empty clipboard into "", so nothing is looked up.
	    	if ((selection == null) || (selection.length() == 0))
	    	{
	    		selection = Objects.toString(clipboard.getText(), "");
	    	}

	        Log.d("selection data", selection);

    		if ((selection != null) && (selection.length() > 0))
    		{
    			// Type 0 searches in place. The call is posted to the UI thread because script
    			// calls arrive on another thread, and the word is passed in a copy of its own.
    			if (mDictActivity.mDictType == 0)
    			{
    				final String sSelection = selection;
	    			mDictActivity.runOnUiThread(new Runnable() {
				        public void run() {
					        mDictActivity.SearchText(sSelection);
				        }
				    });
    			}
    			else if (mMainActivity != null)
    			{
    				// Other dictionary types pass the word straight to the MainActivity given at
    				// construction, from the script's thread.
    				mMainActivity.TranslateToLang1(selection);
    			}
    		}
	    }
	    
	    @JavascriptInterface
	    public void TranslateToLang2(String selection)
	    {
	    	if ((selection == null) || (selection.length() == 0))
	    	{
	    		selection = Objects.toString(clipboard.getText(), "");
	    	}

	        Log.d("selection data", selection);

    		if ((selection != null) && (selection.length() > 0))
    		{
	    		// Mirror of TranslateToLang1: type 1 searches in place and other types go to the
	    		// main activity.
	    		if (mDictActivity.mDictType == 1)
	    		{
    				final String sSelection = selection;
	    			mDictActivity.runOnUiThread(new Runnable() {
				        public void run() {
					        mDictActivity.SearchText(sSelection);
				        }
				    });
	    		}
		    	else if (mMainActivity != null)
		    	{
		    		mMainActivity.TranslateToLang2(selection);
		    	}
    		}
	    }

	}

	public void CloseAdPressed(View view)
	{
		Log.e("Activity", "Pressed on Close Ad button");
		
		// disable ad here
		MainActivity mainAct = (MainActivity)mDictActivity.getParent();
		// Passes this fragment, so the main activity can act on it when the ad is closed.
		mainAct.CloseAdClicked(this);
	}	
}
