/*
 * Hosts the dictionary's tab screen and manages its interstitial ads and paid state. onCreate
 * restores the paid flag, starts ad loading when ads are enabled and unpaid, and builds four tabs
 * that each launch DictActivity with a different TYPE extra. onPause saves the current tab, the
 * encrypted paid state and the pause time to the "MainActivity" preferences. onResume reads these
 * back, runs any pending "Lookup_word", and decides from three elapsed times whether ShowFullAd
 * runs. The bStopbyPopup and bAdReady flags are shared by the ad callbacks and the lifecycle
 * methods.
 */
package alnoria.common.code;

import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TabHost;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import en.sk.alnoria.R;

import java.io.UnsupportedEncodingException;

public class MainActivity extends TabActivity {
    public BisObject mBisObject;
    public AudioManager audio;

    /**
     * Stays null until a load succeeds and is reset to null after the ad is dismissed or fails to
     * show, so ShowFullAd checks both this field and bAdReady.
     */
    private InterstitialAd interstitial;
    private boolean bAdReady;
    /**
     * Counts consecutive failed loads. It is reset to 0 on a successful load and on every
     * onResume, and it caps the immediate retries in onAdFailedToLoad.
     */
    private int  iAdcount;
    /**
     * When true, the next onResume skips the full-screen ad. It is set on a successful load and
     * before showing an ad, and it is cleared at the end of onResume and in onStop.
     */
    public boolean  bStopbyPopup;
    public boolean  bAdmobFail;
    public boolean bStartAppUsing;
    private boolean bStartAppInited = false;

    private iapManager m_iapManager;
    private ReviewManager reviewManager;

    /**
     * The purchase manager is created here, before onCreate runs. Init is called in onCreate and
     * Destroy in onDestroy.
     */
    public MainActivity(){
        m_iapManager = new iapManager(this);
    }

/**
 * Mutes the music stream while an interstitial is on screen. Both the dismiss and the failed-show
 * callbacks unmute it.
 */
private void _muteSound(boolean bMute){
    AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(
            Context.AUDIO_SERVICE);
    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, bMute);
}

    /**
     * Loads asynchronously. On success it stores the ad and marks it ready; on failure it calls
     * itself again at once. With iAdcount starting at 0, ten failures raise it to 10, and the
     * eleventh failure sets bAdmobFail instead of retrying.
     */
    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The interstitial reference stays null until
                        // an ad is loaded.
                        interstitial = interstitialAd;
                        Log.i("InterstitialAd", "onAdLoaded");
                        iAdcount = 0;
                        bAdReady = true;
                        // Setting this on every successful load means the first onResume after a
                        // load skips the full ad.
                        bStopbyPopup = true;
                        interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                _muteSound(false);
                                interstitial = null;
                                Log.d("InterstitialAd", "The ad was dismissed.");
                                // A replacement ad is loaded only while ads are enabled. bAdReady
                                // stays false until the next onAdLoaded.
                                if(Const.SHOW_AD) {
                                    bAdReady = false;
                                    loadAd();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                _muteSound(false);
                                // No reload happens here and bAdReady stays true. The next
                                // ShowFullAd finds interstitial null and falls through to loadAd.
                                interstitial = null;
                                Log.d("InterstitialAd", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                Log.d("InterstitialAd", "The ad was shown.");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Log.i("InterstitialAd", loadAdError.getMessage());
                        interstitial = null;
                        if(iAdcount < 10) {
                            iAdcount ++;
                            loadAd();
                        }
                        else
                            bAdmobFail = true;
                    }
                });
    }

    /**
     * Requires reviewManager, which onCreate creates. If the request task is unsuccessful, the
     * flow is not launched and nothing is reported.
     */
    public void showRateApp(){
        Log.d("in-app review","Start show inapp review.");
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Log.d("in-app review","launchReviewFlow");
                Task<Void> flow = reviewManager.launchReviewFlow(MainActivity.this, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // The flow has finished; nothing else to do here.
                });
            }
        });

    }
 @Override
 public void onCreate(Bundle savedInstanceState)
 {
     super.onCreate(savedInstanceState);

     // Must be created before onResume, which uses it for decryption and lookups, and finishes the
     // activity when GetItemCount(0) is below 1.
     mBisObject = new BisObject(this);
     mBisObject.AnalyseDB();

     audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
     bStopbyPopup = false ;
     bAdReady = false;
     iAdcount = 0;


     bStartAppUsing = false;


     setContentView(Const.GetResource(R.attr.actionBarSplitStyle));

     // google Ad init
     MobileAds.initialize(this, new OnInitializationCompleteListener() {
         @Override
         public void onInitializationComplete(InitializationStatus initializationStatus) {
         }
     });



     /// iab init.
     m_iapManager.Init();

     //=== In-app review ==============
     reviewManager = ReviewManagerFactory.create(this);

     //------------load paid_state--------------------
     String sPaid;
     // The buffer holds one more byte than the stored text. Unused bytes stay 0, and trim removes
     // those NUL characters along with whitespace before the comparison.
     byte[] response;

     SharedPreferences dict_history = getSharedPreferences("MainActivity", 0);
     String sPaidEnc = dict_history.getString("IAP", "");
     response = new byte[sPaidEnc.length()+1];



     mBisObject.AESDecrypt(sPaidEnc, response);
     sPaid = "";
     try {
         sPaid = new String(response, "UTF-8");

         sPaid = sPaid.trim();
     } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
     }

     // Only the value onPause writes for a paid user sets the flag. Nothing here sets it back to
     // false.
     if( sPaid.equalsIgnoreCase("enskpaid")){
         Const.PAID_FOR_AD = true;
     }

     // The first ad load starts only when ads are enabled and the user has not paid.
     if(Const.SHOW_AD && (!Const.PAID_FOR_AD)) {
         bAdmobFail = false;
         loadAd();
     }

     TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);


     TabHost.TabSpec tab1 = tabHost.newTabSpec("dict1");
     TabHost.TabSpec tab2 = tabHost.newTabSpec("dict2");
     TabHost.TabSpec tab3 = tabHost.newTabSpec("his");
     TabHost.TabSpec tab5 = tabHost.newTabSpec("favorit");
     tab1.setIndicator(getResources().getString(Const.GetResource(R.string.en_sk)),
             getResources().getDrawable(Const.GetResource(R.drawable.tab_dict_selector)));
     tab2.setIndicator(getResources().getString(Const.GetResource(R.string.sk_en)),
             getResources().getDrawable(Const.GetResource(R.drawable.tab_dict_selector2)));
     tab3.setIndicator(getResources().getString(Const.GetResource(R.string.hist)),
             getResources().getDrawable(Const.GetResource(R.drawable.tab_history_selector)));


     tab5.setIndicator(getResources().getString(Const.GetResource(R.string.favoriteStr)),
             getResources().getDrawable(Const.GetResource(R.drawable.favorit_tab_selector)));


     // All four tabs run DictActivity, told apart only by TYPE 0 to 3, in the order of the en-sk,
     // sk-en, history and favorites indicators.
     Intent d1Intent = new Intent(this, DictActivity.class);
     tab1.setContent(d1Intent);
     d1Intent.putExtra("TYPE" , 0);
     Intent d2Intent = new Intent(this, DictActivity.class);
     tab2.setContent(d2Intent);
     d2Intent.putExtra("TYPE" , 1);
     Intent hIntent = new Intent(this, DictActivity.class);
     tab3.setContent(hIntent);
     hIntent.putExtra("TYPE" , 2);
     Intent fIntent = new Intent(this, DictActivity.class);
     tab5.setContent(fIntent);
     fIntent.putExtra("TYPE" , 3);

     tabHost.addTab(tab1);

     tabHost.addTab(tab2);

     tabHost.addTab(tab3);

     tabHost.addTab(tab5);

 }




    /**
     * Stores the text as "Search_Text" for the first dictionary, then selects tab 0. If tab 0 is
     * already current, it switches to tab 1 and back so that tab 0 is selected again. The work
     * runs on the UI thread because it touches the TabHost.
     */
    public void TranslateToLang1(String selectedText) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The parts join to "DictActivitydt1". The reader of this key has to use the same
                // preferences name.
                final SharedPreferences dict1History = getSharedPreferences("DictAct" + "ivity" + "dt1",0);
                SharedPreferences.Editor ed = dict1History.edit();
                ed.putString("Search_Text" , selectedText);
                ed.commit();

                TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
                if (tabHost.getCurrentTab() != 0) {
                    tabHost.setCurrentTab(0);
                }else {
                    tabHost.setCurrentTab(1);
                    tabHost.setCurrentTab(0);
                }
            }
        });
    }

    /**
     * Same as TranslateToLang1 but for the second dictionary, whose tab is index 1.
     */
    public void TranslateToLang2(String selectedText) {
        runOnUiThread(new Runnable() {
            public void run() {
                final SharedPreferences dict2History = getSharedPreferences("DictAct" + "ivity" + "dt2",0);
                SharedPreferences.Editor ed = dict2History.edit();
                ed.putString("Search_Text" , selectedText);
                ed.commit();

                TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
                if (tabHost.getCurrentTab() != 1) {
                    tabHost.setCurrentTab(1);
                }else {
                    tabHost.setCurrentTab(0);
                    tabHost.setCurrentTab(1);
                }
            }
        });
    }

/**
 * Nothing is saved when the TabHost is missing. Otherwise the tab index, encrypted paid state and
 * pause time go into one commit.
 */
public void onPause()
{

    SharedPreferences dict_history;

    super.onPause();


    TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);

    if(tabHost != null) {
        int iCurrentTab = tabHost.getCurrentTab();
        dict_history = getSharedPreferences("MainActivity", 0);
        SharedPreferences.Editor ed = dict_history.edit();
        ed.putInt("Current_Tab", iCurrentTab);

        //------------save paid_state--------------------
        String  sPaid;
        // Either string is encrypted and stored. The readers in onCreate and onResume only test
        // for the paid one.
        if(Const.PAID_FOR_AD == false)
            sPaid = "ensknot paid";
        else
            sPaid = "enskpaid";
        String sPaidEnc = mBisObject.AESEncrypt(sPaid);

        ed.putString("IAP", sPaidEnc);



        // onResume uses this time to require at least 10 seconds away before showing a full ad.
        ed.putLong("Pause_time" , System.currentTimeMillis());

        ed.commit();
    }

    if(mBisObject != null){
        mBisObject.onPause();
    }
}

/**
 * Clears bStopbyPopup in both branches, so the flag never survives a stop.
 */
@Override
public void onStop()
{
    super.onStop();
   if(bStopbyPopup == false){
        bStopbyPopup = false;
    }
    else
        bStopbyPopup = false;
}
  @Override
  protected void onResume()
  {

	  // With no database or an empty first dictionary, the activity finishes and SplashScreen
	  // starts 400 ms later. The rest of this method still runs in the same call.
	  if(mBisObject == null || mBisObject.GetItemCount(0) < 1)
	  {
    	  this.finish();
    	    
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
          	  @Override
          	  public void run() {
          		    Intent i = new Intent(MainActivity.this, SplashScreen.class);
                      startActivity(i);
          	  }
            }, 400);

    }
      SharedPreferences dict_history;
      int iCurrentTab;
      /************************************************/

      dict_history = getSharedPreferences("MainActivity",0);
      iCurrentTab = dict_history.getInt("Current_Tab" , 0);

      /************************************************/

      byte[] response;
      String sPaid;
      long llastFullAdShowTime;
      long llastOpenAdShowTime;
      //------------load paid_state--------------------

      String sPaidEnc = dict_history.getString("IAP", "");
      // Same decryption and check as in onCreate, so a purchase saved in onPause takes effect on
      // return.
      response = new byte[sPaidEnc.length()+1];

      mBisObject.AESDecrypt(sPaidEnc, response);
      sPaid = "";
      try {
          sPaid = new String(response, "UTF-8");
          sPaid = sPaid.trim();
      } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
      }

      if( sPaid.equalsIgnoreCase("enskpaid")){
          Const.PAID_FOR_AD = true;
      }
      Log.d("Resume checking", "MainActivity Start");
      // Called only after the paid flag has been refreshed.
      super.onResume();
      Log.d("Resume checking", "MainActivity End");

      // Each resume gives ad loading a fresh set of ten retries.
      iAdcount = 0;

    TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
    if(tabHost != null) {
        tabHost.setCurrentTab(iCurrentTab);
    }

    if(mBisObject != null){
        mBisObject.onResume();
    }


    String strLookup_word;
    dict_history = this.getSharedPreferences("MainActivity",0);
    strLookup_word =  dict_history.getString("Lookup_word" , "");
    // The pending word is cleared before the lookup, so it is handled once. Dictionary 0 is tried
    // first, then dictionary 1, and if neither finds it the first dictionary gets it anyway.
    if(strLookup_word != null){
        if(strLookup_word.length() > 0){
            SharedPreferences.Editor ed = dict_history.edit();
            ed.putString("Lookup_word" , "");
            ed.commit();

            // A one-element array serves as the out parameter that lookUpWord fills.
            boolean[] bFound = new boolean[1];
            mBisObject.lookUpWord(strLookup_word ,0, bFound);
            if(bFound[0] == true)
                TranslateToLang1(strLookup_word);
            else{
                mBisObject.lookUpWord(strLookup_word ,1, bFound);
                if(bFound[0] == true)
                    TranslateToLang2(strLookup_word);
                else
                    TranslateToLang1(strLookup_word);
            }
        }
    }


      dict_history = getSharedPreferences("MainActivity",0);

      long llPauseTime , llCurTime;
      llPauseTime = dict_history.getLong("Pause_time" , 0);
      llastFullAdShowTime = dict_history.getLong("Last_FullAd_Time", 0);


      llCurTime = System.currentTimeMillis();
      long diff, difffullad,diffopenad;

      // Example: paused 5 s ago gives diff 5000, which is below 10000, so no ad. A missing key
      // reads as 0, which makes the difference huge and lets that condition pass.
      diff = llCurTime - llPauseTime;
      difffullad = llCurTime - llastFullAdShowTime;
      Application app = getApplication();
      // An open-ad time exists only with ForOpenAdApplication. Otherwise 0 is used, so the open-ad
      // condition always passes.
      if (app instanceof ForOpenAdApplication) {
          llastOpenAdShowTime = ((ForOpenAdApplication)app).GetLastOpenAdTime();
      }
      else
          llastOpenAdShowTime = 0;
      diffopenad = llCurTime -llastOpenAdShowTime;

// All four conditions must hold. A popup or a fresh ad load in this cycle blocks the ad regardless
// of the elapsed times.
if(bStopbyPopup == false
        && diff > 10000L  //前回終了してから10秒後
        && difffullad > 300000L   //前回フルアドがでてから5分以内は出さない。
        && diffopenad > 300000L   //前回オーキャンアドがでてから5分以内は出さない。
        ){

        ShowFullAd();
}

    // Clearing here means a popup suppresses only one resume.
    if(bStopbyPopup){
        bStopbyPopup = false;
    }

  }

  /**
   * Records "Last_FullAd_Time" before showing, which starts the 5-minute window in onResume. It
   * sets bStopbyPopup so the resume after dismissal does not show another ad. Without a ready ad,
   * it starts a load instead.
   */
  public void ShowFullAd(){
      if(Const.SHOW_AD && (!Const.PAID_FOR_AD)) {
          if (bAdReady && interstitial != null) {
              long CurTime;
              CurTime = System.currentTimeMillis();
              SharedPreferences dict_history = getSharedPreferences("MainActivity", 0);
              SharedPreferences.Editor ed = dict_history.edit();
              ed.putLong("Last_FullAd_Time" , CurTime);
              ed.commit();

              bStopbyPopup = true;

              _muteSound(true);
              interstitial.show(MainActivity.this);
          } else {
              loadAd();
          }
      }
  }

    /**
     * Hands the fragment to the purchase flow. When the purchase completes, iapCloseAdComplete
     * sets the flag in memory, and the next onPause persists it.
     */
    public void CloseAdClicked(DetailFragment dtFrag){
        m_iapManager.Start(dtFrag);

    }

    public void iapCloseAdComplete(){
        Log.d("billingClient", "set flag to close ad");
        Const.PAID_FOR_AD = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the purchase manager created in the constructor.
        m_iapManager.Destroy();
    }


}
