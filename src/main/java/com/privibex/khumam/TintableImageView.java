/*
 * Draws an ImageView whose image is tinted from a tint attribute given either as a color state
 * list resource or as a plain color. Both constructors load the tint once into a ColorStateList
 * and apply it as a SRC_IN color filter picked for the current drawable state. Later state changes
 * reapply it only when the list varies by state.
 */
package com.privibex.khumam;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;


	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadTint(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadTint(context, attrs, defStyle);
	}

	private void applyTint() {
		if(tintList != null) {
			// When no state matches, color 0 is used, and with SRC_IN that draws the image fully
			// transparent.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	// The tint is read either as a color state list resource or as a plain color value
	private void loadTint(Context context, AttributeSet attrs, int defStyle) {
		if(context != null){
			// On Resources.NotFoundException, tintList stays null and no filter is set.
			try {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
				int tintId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				// A resource reference is resolved through AppCompatResources, while a literal
				// color is read as a one-color list.
				tintList = tintId != 0 ? AppCompatResources.getColorStateList(context, tintId) : a.getColorStateList(R.styleable.TintableImageView_tint);
				a.recycle();
				applyTint();
			} catch (Resources.NotFoundException ignored) {}
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A list that is not stateful yields the same color in every state, so reapplying would
		// change nothing.
		if(tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}
