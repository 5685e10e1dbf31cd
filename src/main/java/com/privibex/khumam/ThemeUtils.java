/*
 * Static helpers that read theme attributes. The single lookups resolve one attribute of a
 * context's theme. getThemeAttributes returns a two-entry TypedArray for a given theme, and the
 * two readers below rely on its indexes 0 and 1. The caller owns that array and should recycle it
 * once read.
 */
package com.privibex.khumam;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource an attribute of the context's theme points at, or 0 if it has none.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows attribute references, so resourceId is the final resource
		// rather than another attribute.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The colour of an attribute of the context's theme, or -1 if it has none.
	 */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, -1);
		// The colour is copied out first, because recycle hands the array back for reuse.
		a.recycle();
		return color;
	}

	/**
	 * A theme's primary text colour and disabled alpha, read by getTextColor and getInactiveColor.
	 */
	public static TypedArray getThemeAttributes(Context context, int theme) {
		return context.obtainStyledAttributes(theme,
				new int[] { android.R.attr.textColorPrimary, android.R.attr.disabledAlpha });
	}

	public static int getTextColor(TypedArray attributes) {
		return attributes.getColor(0, -1);
	}

	/**
	 * The selected colour at the theme's disabled alpha.
	 */
	public static int getInactiveColor(TypedArray attributes, int selectedColor) {
		float alpha = attributes.getFloat(1, 0.5f);
		// The alpha byte is scaled and the RGB bytes kept. Opaque black 0xFF000000 at alpha 0.5
		// gives 255*0.5 = 127.5, truncated to 127, so 0x7F000000; >>> keeps the top byte unsigned.
		return (selectedColor & 0xFFFFFF) | ((int) (((selectedColor >>> 24) * alpha)) << 24);
	}
}
