/*
 * Context-menu listener that runs DictActivity.onTranslate2Click for the selected text and always
 * consumes the click.
 */
package alnoria.common.code;

import android.view.MenuItem;

class Translate2MenuItemClickListener implements MenuItem.OnMenuItemClickListener
{
	final DictActivity activity;

	Translate2MenuItemClickListener (DictActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		activity.onTranslate2Click();       
		return true;
	}
}
