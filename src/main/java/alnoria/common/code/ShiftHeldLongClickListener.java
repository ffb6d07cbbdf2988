/*
 * Long-press listener that finds the activity's WebView, starts text selection on it through
 * emulateShiftHeld and consumes the event.
 */
package alnoria.common.code;

import android.view.View;
import android.webkit.WebView;

import en.sk.alnoria.R;

class ShiftHeldLongClickListener implements View.OnLongClickListener
{

	final DictActivity activity;
	ShiftHeldLongClickListener(DictActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onLongClick(View v)
	{
		WebView webView= (WebView)activity.findViewById(Const.GetResource(R.dimen.abc_action_bar_overflow_padding_end_material));
		activity.emulateShiftHeld(webView);       
		return true;
	}
}
