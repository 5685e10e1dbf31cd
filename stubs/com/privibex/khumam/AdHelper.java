/*
 * Stand-in for the ad helper of the original build: ads are not rebuilt, so this shows no ad.
 * It only hides the layout that would hold the content ad.
 */
package com.privibex.khumam;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
	private AdHelper() {
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void onActivityRestart() {
	}
}
