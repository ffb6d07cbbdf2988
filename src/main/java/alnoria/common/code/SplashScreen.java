/*
 * Copies the two bundled dictionary databases from the assets into the files directory when they
 * are not already there, then has a BisObject check them. When the application is a
 * ForOpenAdApplication and both ad flags allow it, a runnable on the main-thread handler polls
 * every 100 ms. It stops when an app-open ad can be shown, loading has failed, or 5000 ms have
 * passed, and then opens MainActivity. startMainActivity is guarded by bMainStarted, so the
 * ad-complete callback and the timeout cannot both start MainActivity.
 */
package alnoria.common.code;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Launcher: puts the bundled dictionaries into the files dir, checks them, lets the app-open ad
 * show when one is loaded, then opens MainActivity.
 */
public class SplashScreen extends Activity {
	/**
	 * Measured from mlStartTime. At 100 ms per poll, this is about 50 polls before MainActivity
	 * opens without an ad.
	 */
	private static final long OPEN_AD_WAIT = 5000;
	private Handler mHandler = new Handler();
	private long mlStartTime;
	private boolean bMainStarted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CopyDB("en_sk.db");
		CopyDB("sk_en.db");
		new BisObject(this).checkDB();

		Application app = getApplication();
		if (app instanceof ForOpenAdApplication && Const.SHOW_AD && !Const.PAID_FOR_AD) {
			mlStartTime = System.currentTimeMillis();
			mHandler.post(WaitOpenAd);
		}
		else
			startMainActivity();
	}

	private Runnable WaitOpenAd = new Runnable() {
		@Override
		public void run() {
			ForOpenAdApplication app = (ForOpenAdApplication) getApplication();
			if (app.IsShowingOpenAd())
				return;
			// This branch does not repost, so from here MainActivity opens only through the
			// completion listener.
			if (app.IsReadyToShowOpenAd()) {
				app.showAdIfAvailable(SplashScreen.this, new ForOpenAdApplication.OnShowAdCompleteListener() {
					@Override
					public void onShowAdComplete() {
						startMainActivity();
					}
				});
			}
			else if (app.IsFailLoadingOpenAd() || System.currentTimeMillis() - mlStartTime > OPEN_AD_WAIT)
				startMainActivity();
			else
				mHandler.postDelayed(this, 100);
		}
	};

	/**
	 * Copies a bundled dictionary from the assets on first run only.
	 */
	private void CopyDB(String sName) {
		File file = new File(getFilesDir(), sName);
		if (file.exists())
			return;
		try {
			InputStream input = getAssets().open(sName);
			OutputStream output = new FileOutputStream(file);
			byte[] data = new byte[8192];
			int count;
			while ((count = input.read(data)) != -1)
				output.write(data, 0, count);
			output.close();
			input.close();
		} catch (IOException e) {
			Log.e("SplashScreen", "cannot copy " + sName, e);
			// The partial file must go, because the exists check above would otherwise skip the
			// copy on every later launch and leave a truncated database.
			file.delete();
		}
	}

	/**
	 * Opens MainActivity once, bringing a running one forward rather than stacking another.
	 */
	public void startMainActivity() {
		if (bMainStarted)
			return;
		bMainStarted = true;
		// Drops any poll still queued by postDelayed, so it cannot run after the splash has moved
		// on.
		mHandler.removeCallbacks(WaitOpenAd);
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
}
