/*
 * Shows a full-screen app open ad whenever the app returns to the foreground, if Const.SHOW_AD is
 * set and Const.PAID_FOR_AD is not. Activity lifecycle callbacks track the latest started
 * activity, skipping starts while an ad is up, so the process-level ON_START has a host for the
 * ad. AppOpenAdManager holds the single ad and its flags. A show attempt either shows the ad, only
 * starts a load, or reports completion at once and requests a reload. Public getters expose those
 * flags and the last show time.
 */
package alnoria.common.code;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Date;

public class ForOpenAdApplication extends Application
        implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    private static final String TAG = "ForOpenAdApplication";
    private AppOpenAdManager appOpenAdManager;
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        Log.d(TAG, "Google Mobile Ads SDK Version: " + MobileAds.getVersion());

        // The completion result is ignored; nothing loads until a show is first attempted.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        // Process-wide observer: ON_START arrives when the app as a whole becomes visible, not for
        // each activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        appOpenAdManager = new AppOpenAdManager();
    }

    /**
     * On the first call no ad is ready, so this only starts a load. The first foreground entry
     * after launch therefore shows nothing.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    /** LifecycleObserver method that shows the app open ad when the app moves to foreground. */
    protected void onMoveToForeground() {
        // Show the ad (if available) when the app moves to foreground.
        if( Const.SHOW_AD && !Const.PAID_FOR_AD ) {
            Log.d(TAG, "Application move to Foreground");
            appOpenAdManager.showAdIfAvailable(currentActivity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // An ad activity is started when an ad is showing, which could be AdActivity class from Google
        // SDK or another activity class implemented by a third party mediation partner. Updating the
        // currentActivity only when an ad is not showing will ensure it is not an ad activity, but the
        // one that shows the ad.
        if (!appOpenAdManager.isShowingAd) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    /**
     * Lets callers pass their own completion listener instead of the SplashScreen one used on
     * foreground.
     */
    public void showAdIfAvailable(Activity activity, ForOpenAdApplication.OnShowAdCompleteListener listener) {
        // We wrap the showAdIfAvailable to enforce that other classes only interact with this
        // class.
        appOpenAdManager.showAdIfAvailable(activity, listener);
    }

    /**
     * True from a successful load until dismissal or a show failure. Ad age and the one-minute gap
     * are not checked here.
     */
    public boolean IsReadyToShowOpenAd() {
        return appOpenAdManager.isReadyOpenAd;
    }

    /**
     * Set by a failed load and cleared only by a later successful one.
     */
    public boolean IsFailLoadingOpenAd(){
        return appOpenAdManager.isFailLoadingAd;
    }
    public boolean IsShowingOpenAd() {
        return appOpenAdManager.isShowingAd;
    }

    /**
     * Wall-clock milliseconds of the last time an ad appeared on screen, or 0 if none has.
     */
    public long GetLastOpenAdTime() {
        return appOpenAdManager.lastShownTime;
    }

    /** Inner class that loads and shows app open ads. */
    private class AppOpenAdManager {

        /**
         * Null until a load succeeds, and again after dismissal or a failed show.
         */
        private AppOpenAd appOpenAd = null;
        private boolean isLoadingAd = false;
        private boolean isReadyOpenAd = false, isShowingAd = false, isFailLoadingAd = false;

        /**
         * Both start at 0. Before the first show, the gap since the last show equals the current
         * epoch time, which passes the one-minute check.
         */
        private long loadTime = 0,  lastShownTime = 0;
        private static final String LOG_TAG = "AppOpenAdManager";
        public AppOpenAdManager() {}

        /**
         * A stale ad makes isAdAvailable false, so a load replaces it even while isReadyOpenAd is
         * still true. Results arrive later through the callbacks.
         */
        private void loadAd(Context context) {
            // Do not load ad if there is an unused ad or one is already loading.
            if(isLoadingAd || isAdAvailable())
                return;
            isLoadingAd = true;
            AdManagerAdRequest request = new AdManagerAdRequest.Builder().build();
            AppOpenAd.load(
                    context,
                    "ca-app-pub-0000000000000000/0000000000",
                    request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoadingAd = false;
                            isReadyOpenAd = true;
                            isFailLoadingAd = false;
                            loadTime = (new Date()).getTime();
                            Log.d(LOG_TAG, "onAdLoaded.");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            isLoadingAd = false;
                            isFailLoadingAd = true;
                            Log.d(LOG_TAG, "onAdFailedToLoad: " + loadAdError.getMessage());
                        }
                    });
        }

        /**
         * Example: an ad loaded 240000 ms ago, last shown 90000 ms ago, returns true. An ad age of
         * 300000 ms, or a show 45000 ms ago, returns false.
         */
        private boolean checkAdShowTime() {
            long dateAdtoNow = (new Date()).getTime() - loadTime;
            long dateLastOpenAdtoNow = (new Date()).getTime() - lastShownTime;
            long totalAge = dateAdtoNow /1000;
            long totalOpenAge = dateLastOpenAdtoNow /1000;
            Log.d(LOG_TAG, "Last shown OpenAd:"+totalOpenAge+" seconds, Load difference: " + totalAge);
            // At least one minute since the last shown ad, and the loaded ad is younger than five minutes.
            return dateLastOpenAdtoNow > 60000L && dateAdtoNow < 300000L;
        }

        private boolean isAdAvailable() {
            return appOpenAd != null && isReadyOpenAd && checkAdShowTime();
        }

        /**
         * The default listener calls startMainActivity when the host is a SplashScreen. It runs
         * after the ad closes or when a show is skipped with completion reported.
         */
        private void showAdIfAvailable(final Activity activity) {
            showAdIfAvailable(
                    activity,
                    new ForOpenAdApplication.OnShowAdCompleteListener() {
                        @Override
                        public void onShowAdComplete() {
                            if ( activity instanceof SplashScreen ) {
                                SplashScreen ss = (SplashScreen) activity;
                                ss.startMainActivity();
                            }
                        }
                    });
        }

        /**
         * If an ad is on screen, returns without notifying. If no ad is ready or loading, starts a
         * load and does not call the listener. If the ad is missing, stale or shown under a minute
         * ago, calls the listener at once and requests a reload, which loadAd skips while a load
         * runs.
         */
        private void showAdIfAvailable( final Activity activity, @NonNull final ForOpenAdApplication.OnShowAdCompleteListener onShowAdCompleteListener) {
            if (isShowingAd) {
                Log.d(LOG_TAG, "The app open ad is already showing.");
                return;
            }

            if (!isReadyOpenAd && !isLoadingAd) {
                Log.d(LOG_TAG, "Start Load Ad");
                loadAd(activity);
                return;
            }

            if (!isAdAvailable()) {
                Log.d(LOG_TAG, "The app open ad is not ready yet.");
                onShowAdCompleteListener.onShowAdComplete();
                loadAd(activity);
                return;
            }
                        
            Log.d(LOG_TAG, "Will show ad.");
            // Dismissal and show failure both clear the ad and its flags, notify the listener,
            // then preload a replacement.
            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            appOpenAd = null;
                            isShowingAd = false;
                            isLoadingAd = false;
                            isReadyOpenAd = false;
                            Log.d(LOG_TAG, "onAdDismissedFullScreenContent.");
                            onShowAdCompleteListener.onShowAdComplete();
                            loadAd(activity);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            appOpenAd = null;
                            isShowingAd = false;
                            isLoadingAd = false;
                            isReadyOpenAd = false;
                            Log.d(LOG_TAG, "onAdFailedToShowFullScreenContent: " + adError.getMessage());
                            onShowAdCompleteListener.onShowAdComplete();
                            loadAd(activity);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Log.d(LOG_TAG, "onAdShowedFullScreenContent.");
                            // Recorded when the ad appears, so a show failure does not start the
                            // one-minute gap.
                            lastShownTime = (new Date()).getTime();
                        }
                    });
            // Set before show() so activity starts while the ad opens do not replace
            // currentActivity.
            isShowingAd = true;
            appOpenAd.show(activity);
        }
    }
}
