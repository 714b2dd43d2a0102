/*
 * Template for the app's screens. Subclasses answer the abstract hooks, and their onCreate must
 * call initializeActivity after super.onCreate. It sets the layout, then the title, then the up
 * arrow. The options menu and the home item also read the hooks. OptionChecker reads boolean
 * switches from the default shared preferences.
 */
package com.mivorio.dev660523.app672443;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The base of the app's screens. Each screen names its layout, title and place through the hooks
 * below, and onCreate calls initializeActivity to apply them.
 */
public abstract class MivorioActivity extends Activity {
	protected abstract boolean isRootActivity();

	public abstract String[] getActivityClasses();

	protected abstract String getActivityTitle();

	protected abstract boolean isOptionEnabled();

	protected abstract void setContentLayout();

	protected void initializeActivity() {
		// The layout comes first so that the subclass's later findViewById calls find its views.
		setContentLayout();
		setTitle(getActivityTitle());
		ActionBar actionBar = getActionBar();
		// getActionBar is null when the theme has no action bar; root screens never get the up
		// arrow.
		if (!isRootActivity() && actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A false hook short-circuits, so Activity's handler is never called and no menu shows;
		// true defers to Activity's result.
		return isOptionEnabled() && super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home on a root screen, and every other item, falls through to Activity's default
		// handling.
		if (item.getItemId() == android.R.id.home && !isRootActivity()) {
			// up goes back to the screen that opened this one
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class OptionChecker {
		/** Whether the app's settings switch the named option on. "none" names no option. */
		public boolean isEnabled(Context context, String option) {
			// "none" is checked first so it is never read as a key, and a key that was never
			// stored reads as false.
			return !"none".equals(option) && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(option, false);
		}
	}
}
