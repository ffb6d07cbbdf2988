package en.sk.alnoria;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import alnoria.common.code.SplashScreen;

/**
 * Receives text shared from other apps, stores it as the word to look up, then hands off to
 * SplashScreen and closes itself.
 */
public class get_share extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();

		// Only on a fresh start, so a recreated activity does not save the same shared text again.
		if (savedInstanceState == null && intent != null)
		{
    			String action = intent.getAction();		// get action from an intent
    			if (android.content.Intent.ACTION_SEND.equals(action) == true)		// if action is to send the data
    			{
    				String szSharedData = intent.getStringExtra(Intent.EXTRA_TEXT);	// get the data passed into the intent
    				if (szSharedData != null && szSharedData.length() > 0)			// is the shared data valid
    				{
    					// The preference file and key must match what the lookup side reads, or
    					// the shared word is ignored.
    					SharedPreferences preferences = getSharedPreferences("MainActivity", MODE_PRIVATE);		// store it in the shared preferences
    					SharedPreferences.Editor editor = preferences.edit();
    					editor.putString("Lookup_word", szSharedData);
    					// Writes synchronously so the word is stored before SplashScreen starts.
    					editor.commit();
    					Log.d("Look up word saved", szSharedData);
    				}
    			}
    		}
		
		// start the full application to do the look up
		new Handler().postDelayed(new Runnable() 
		{
		    @Override
		    public void run() 
		    {
			    Intent intent = new Intent (get_share.this, SplashScreen.class);
			    // Brings an already running SplashScreen forward instead of starting a second
			    // copy.
			    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			    startActivity(intent);
			    get_share.this.finish();       
		    }
		}, 100);
	}

}
