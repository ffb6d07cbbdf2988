// Stand-in for the Google Mobile Ads SDK (not served by any registry here): a banner view from layout XML; loadAd reports loaded on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Always loaded; the SDK may report failure.
	 */
	public void loadAd(AdRequest request) {
		AdListener loaded = listener;
		if (loaded != null) {
			new Handler(Looper.getMainLooper()).post(loaded::onAdLoaded);
		}
	}
}
