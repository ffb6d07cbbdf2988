// Stand-in for the Google Mobile Ads SDK (not served by any registry here): an app-open ad; load delivers one, show reports shown then dismissed.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

public class AppOpenAd {
	public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

	private FullScreenContentCallback callback;

	public static void load(Context context, String adUnitId, AdManagerAdRequest request, int orientation, AppOpenAdLoadCallback loadCallback) {
		// Always delivers an ad on the main looper and never calls onAdFailedToLoad, whereas the
		// SDK loads over the network and can fail.
		new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new AppOpenAd()));
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		this.callback = callback;
	}

	public void show(Activity activity) {
		FullScreenContentCallback shown = callback;
		if (shown != null) {
			shown.onAdShowedFullScreenContent();
			new Handler(Looper.getMainLooper()).post(shown::onAdDismissedFullScreenContent);
		}
	}

	public static class AppOpenAdLoadCallback {
		public void onAdLoaded(AppOpenAd ad) {
		}

		public void onAdFailedToLoad(LoadAdError loadAdError) {
		}
	}
}
