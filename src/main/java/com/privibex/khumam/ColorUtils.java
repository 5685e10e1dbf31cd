/*
 * Two static lookups for the share fallback text: the resource id is always app_name whatever the
 * context, and the text is read from the given context.
 */
package com.privibex.khumam;

import android.content.Context;

public final class ColorUtils {
	private ColorUtils() {
	}

	/**
	 * The configured string a share falls back to without a track text: its resource id.
	 */
	public static int getFallbackStringRes(Context context) {
		return R.string.app_name;
	}

	/**
	 * The text of the configured string.
	 */
	public static String getFallbackString(Context context, int stringRes) {
		return context.getString(stringRes);
	}
}
