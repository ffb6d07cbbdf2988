/*
 * Context-menu listener that runs DictActivity.onTranslate1Click for the selected text and
 * consumes the click.
 */
package alnoria.common.code;

import android.view.MenuItem;

class Translate1MenuItemClickListener implements MenuItem.OnMenuItemClickListener
{
	final DictActivity activity;

	Translate1MenuItemClickListener(DictActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		activity.onTranslate1Click();       
		return true;
	}
}
