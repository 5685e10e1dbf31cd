/*
 * Exercises three custom views built from attribute sets: TintableImageView's tint filter,
 * AspectRatioImageView's measured size under a 300 by 300 AT_MOST limit, and SlidingPanel's fade
 * and saved visibility. attrs turns name and value pairs into an AttributeSet. measure puts a 600
 * by 400 drawable in a view inside a 400 by 400 parent, so the expected sizes follow the
 * drawable's 3:2 ratio.
 */
package com.privibex.khumam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Takes alternating attribute names and values. Each name is resolved to an attr id of this
	 * package, and an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private AttributeSet attrs(String... pairs) {
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		for (int i = 0; i < pairs.length; i += 2) {
			builder.addAttribute(context.getResources().getIdentifier(pairs[i], "attr", context.getPackageName()), pairs[i + 1]);
		}
		return builder.build();
	}

	@Test
	public void tintableImageViewFiltersWithTheTint() {
		TintableImageView plain = new TintableImageView(context, attrs("tint", "#ff0000"));
		// A plain hex colour must give a SRC_IN filter of that colour. The check relies on
		// PorterDuffColorFilter equality.
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), plain.getColorFilter());

		// A colour state list tint must yield a filter that changes when the enabled state
		// changes.
		TintableImageView stateful = new TintableImageView(context, attrs("tint", "@android:color/primary_text_light"));
		android.graphics.ColorFilter enabled = stateful.getColorFilter();
		stateful.setEnabled(false);
		assertNotEquals(enabled, stateful.getColorFilter());
	}

	private int[] measure(String flags, String reference, String widthRatio) {
		FrameLayout parent = new FrameLayout(context);
		// This id lets a referenceView of @android:id/content find the parent.
		parent.setId(android.R.id.content);
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView view = new AspectRatioImageView(context, reference == null ? attrs("aspectMatch", flags)
				: attrs("aspectMatch", flags, "referenceView", reference, "widthRatio", widthRatio));
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(600);
		drawable.setIntrinsicHeight(400);
		view.setImageDrawable(drawable);
		parent.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void aspectRatioImageViewKeepsTheDrawableRatio() {
		// A width of 300 fixes the height at 300 * 400 / 600 = 200. The reference case below gives
		// 200 * 400 / 600 = 133.3, truncated to 133.
		assertEquals(200, measure("width", null, null)[1]);
		// A height of 300 gives a width of 300 * 600 / 400 = 450, above the 300 AT_MOST bound, so
		// the bound does not clamp this width.
		assertEquals(450, measure("height", null, null)[0]);
		// With both flags the drawable is fitted into the 300 by 300 box, so width is the limit:
		// 300 by 200.
		int[] both = measure("width|height", null, null);
		assertEquals(300, both[0]);
		assertEquals(200, both[1]);
		// The reference ancestor is 400 wide, so a 0.5 width ratio limits the width to 200.
		assertEquals(133, measure("width", "@android:id/content", "0.5")[1]);
	}

	@Test
	public void slidingPanelFadesToGoneAndKeepsItsVisibility() throws Exception {
		SlidingPanel panel = new SlidingPanel(context, attrs("duration", "120"));
		// fadeAnimation is private, so it is read by reflection and driven by hand without a
		// running frame loop.
		java.lang.reflect.Field field = SlidingPanel.class.getDeclaredField("fadeAnimation");
		field.setAccessible(true);
		Animation fade = (Animation) field.get(panel);
		assertEquals(120, fade.getDuration());
		fade.initialize(10, 10, 10, 10);
		// The first call starts the animation at time 0, and the second, far past the 120 ms
		// duration, ends it. The panel must then be GONE.
		fade.getTransformation(0, new Transformation());
		fade.getTransformation(1000, new Transformation());
		assertEquals(View.GONE, panel.getVisibility());

		// Saved state is stored under the view id, so the saving and restoring panels share one
		// id. restored is built without attributes, so its GONE can come only from the saved
		// state.
		panel.setId(android.R.id.content);
		android.util.SparseArray<Parcelable> container = new android.util.SparseArray<>();
		panel.saveHierarchyState(container);
		SlidingPanel restored = new SlidingPanel(context, attrs());
		restored.setId(android.R.id.content);
		restored.restoreHierarchyState(container);
		assertEquals(View.GONE, restored.getVisibility());
	}
}
