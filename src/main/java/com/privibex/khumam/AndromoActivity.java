/*
 * Gives each screen a common start: subclasses supply the layout and a few flags, and onCreate
 * uses them in a fixed order to drop the window title, set the content, install the layout's
 * toolbar as the action bar and show the up arrow. onPostCreate then reports the primary colour
 * and calls the ad hook, so both run after the subclass's own onCreate. Pressing up walks the
 * parent class names, starts the first one that exists in the package and finishes this screen.
 */
package com.privibex.khumam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the audio screens: content, toolbar and its colours, up navigation and the ad hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Sets the screen's layout; called by onCreate, so views can be found right after it.
	 */
	protected abstract void setContentView();

	/**
	 * Read twice in onCreate: before the content is set, to request a window with no title, and
	 * after it, to install the toolbar from the layout.
	 */
	protected abstract boolean isToolbarEnabled();

	/**
	 * Gates both the up arrow shown in onCreate and the handling of the home item in
	 * onOptionsItemSelected; false leaves both off.
	 */
	protected abstract boolean isParentReachable();

	/**
	 * Class names of the screens up navigation may lead to, the first one that exists is used.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Called once the content is in place, with the toolbar's background colour and -1 for the
	 * text colour, which leaves it to the toolbar theme.
	 */
	protected abstract void onToolbarSwatchReady(int bgColor, int textColor);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			// The layout's toolbar replaces the window's action bar.
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// Must come after the window feature request, since a window feature cannot be requested
		// once content is set; the toolbar lookup below needs the views this inflates.
		setContentView();
		Toolbar toolbar = findViewById(R.id.toolbar);
		// A layout without this id gives null, and then no toolbar is installed; with the title
		// already dropped, getSupportActionBar below may then return null, which is checked.
		if (isToolbarEnabled() && (toolbar != null)) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if ((actionBar != null) && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the subclass's onCreate, so its views exist when the colour arrives; the ad
		// hook is called only after the swatch.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		onDelayedAdLoad();
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Ads are not rebuilt; screens load their ad layout here.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called by the screens after inflating their own menu; the app adds no common items, so
	 * the flag for them is not used.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow sends android.R.id.home; with no reachable parent the item is left to the
		// default handling.
		if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
			for (String name : getParentClassNamesArray()) {
				Intent intent = new Intent().setClassName(this, name);
				// resolveActivity returns null for a class name with no activity in this package,
				// so such entries are skipped; with names A and B where only B exists, B is
				// started.
				if (intent.resolveActivity(getPackageManager()) != null) {
					// If the parent is already in the task, the screens above it are cleared
					// instead of a second copy being stacked.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					// Finishing keeps this screen from staying under the parent.
					finish();
					return true;
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public static class ActivityHelper {
		/**
		 * True when the activity's theme name contains the word, in any case.
		 */
		public boolean hasTheme(Activity activity, String word) {
			try {
				int theme = activity.getPackageManager()
						.getActivityInfo(activity.getComponentName(), 0).getThemeResource();
				// A theme id of 0 answers false without a name lookup; otherwise the match ignores
				// case, e.g. entry AppTheme_Dark with word dark gives true.
				return (theme != 0) && activity.getResources().getResourceEntryName(theme)
						.toLowerCase().contains(word.toLowerCase());
			} catch (PackageManager.NameNotFoundException e) {
				// A component that cannot be found gives false rather than an exception.
				return false;
			}
		}
	}
}
