package com.privibex.khumam;

import android.content.Context;

public final class ColorUtils {
	private ColorUtils() {
	}

	/**
	 * The theme's accent colour.
	 */
	public static int getDefaultColor(Context context) {
		return ThemeUtils.resolveColor(context, R.attr.colorAccent);
	}

	/**
	 * A colour's label, as #RRGGBB.
	 */
	public static String getLabel(Context context, int color) {
		return String.format("#%06X", color & 0xFFFFFF);
	}
}
