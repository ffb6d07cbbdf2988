// Stand-in for the Google Mobile Ads SDK (not served by any registry here): told whether a banner ad loaded.
package com.google.android.gms.ads;

public class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
