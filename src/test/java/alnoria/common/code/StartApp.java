/*
 * Launches the app through AppRun as a user would and prints what the main screen shows: the
 * resumed activity, the tab titles with the current one in brackets, the current tab's activity
 * and up to ten word-list rows. Nothing is asserted.
 */
package alnoria.common.code;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import en.sk.alnoria.R;

/**
 * The start (README): launches the app as a user does and prints what the main screen shows.
 * Not a test; surefire runs it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		AppRun run = new AppRun();
		MainActivity main = run.launch();
		TabHost tabHost = main.findViewById(android.R.id.tabhost);
		StringBuilder out = new StringBuilder("Resumed activity: " + run.top().getClass().getSimpleName() + "\nTabs:");
		for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
			TextView title = tabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
			out.append(i == tabHost.getCurrentTab() ? " [" + title.getText() + "]" : " " + title.getText());
		}
		Activity tab = main.getCurrentActivity();
		out.append("\nCurrent tab: " + tabHost.getCurrentTab() + " (" + tab.getClass().getSimpleName() + ")\nWord list:");
		ListView list = tab.findViewById(R.dimen.abc_config_prefDialogWidth);
		// Only rows the ListView has laid out are children, so fewer than ten can print.
		for (int i = 0; i < list.getChildCount() && i < 10; i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			TextView word = row.findViewById(R.dimen.abc_dialog_fixed_height_major);
			TextView phonetic = row.findViewById(R.dimen.abc_dialog_fixed_height_minor);
			// The phonetic is appended only while its view is visible.
			out.append("\n  " + word.getText() + (phonetic.getVisibility() == View.VISIBLE ? "  " + phonetic.getText() : ""));
		}
		System.out.println(out);
	}
}
