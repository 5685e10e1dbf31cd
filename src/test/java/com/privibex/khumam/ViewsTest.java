package com.privibex.khumam;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private AttributeSet attrs(String... pairs) {
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		for (int i = 0; i < pairs.length; i += 2) {
			builder.addAttribute(context.getResources().getIdentifier(pairs[i], "attr", context.getPackageName()), pairs[i + 1]);
		}
		return builder.build();
	}

	@Test
	public void slidingPanelFadesToGoneAndKeepsVisibility() throws Exception {
		SlidingPanel panel = new SlidingPanel(context, attrs("duration", "120"));
		java.lang.reflect.Field field = SlidingPanel.class.getDeclaredField("fadeAnimation");
		field.setAccessible(true);
		Animation fade = (Animation) field.get(panel);
		assertEquals(120, fade.getDuration());
		fade.initialize(10, 10, 10, 10);
		fade.getTransformation(0, new android.view.animation.Transformation());
		fade.getTransformation(1000, new android.view.animation.Transformation());
		assertEquals(View.GONE, panel.getVisibility());
	}
}
