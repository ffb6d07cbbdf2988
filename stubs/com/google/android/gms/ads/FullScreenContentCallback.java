// Stand-in for the Google Mobile Ads SDK (not served by any registry here): told when a full-screen ad is shown, dismissed or fails to show.
package com.google.android.gms.ads;

public class FullScreenContentCallback {
	public void onAdDismissedFullScreenContent() {
	}

	public void onAdFailedToShowFullScreenContent(AdError adError) {
	}

	public void onAdShowedFullScreenContent() {
	}
}
