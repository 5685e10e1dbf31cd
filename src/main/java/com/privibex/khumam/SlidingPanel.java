package com.privibex.khumam;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;

	public SlidingPanel( Context context, AttributeSet attrs ) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.SlidingPanel, 0, 0 );
		// 300 is used when the duration attribute is absent, matching the field default.
		duration = a.getInt( R.styleable.SlidingPanel_duration, 300 );
		// The typed array must be recycled once read and not touched afterwards.
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		fadeAnimation.setDuration(duration);
		fadeAnimation.setAnimationListener(animationListener);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.visibility = getVisibility();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState saved = (SavedState) state;
		super.onRestoreInstanceState(saved.getSuperState());
		setVisibility(saved.visibility);
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			// Any animation reporting to this listener hides the panel with GONE, so it takes no
			// layout space afterwards.
			setVisibility(View.GONE);
		}
	};


	/**
	 * Carries the panel's visibility through a Parcel alongside the base view state.
	 */
	static class SavedState extends BaseSavedState {
	int visibility;


		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel parcel) {
				return new SavedState(parcel);
			}
			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * 		Restores the SavedState object from a parcel.
		 * 		@param parcel Parcel from where to read the saved instance state.
		 * 		@see #writeToParcel(Parcel, int)
		 */
		private SavedState (Parcel parcel)
		{
			super(parcel);
			// Read order must mirror writeToParcel: base state first, then visibility.
			visibility = parcel.readInt();
		}

		/**
		 * 		Save the instance state of the panel.
		 *
		 * 		@param dest Parcel object
		 * 		@see View.BaseSavedState#writeToParcel(Parcel, int)
		 * 		@param flags int : write flags
		 */
		@Override
		public void writeToParcel( Parcel dest,  int flags ) {
			super.writeToParcel(dest, flags);
			dest.writeInt(visibility);
		}
	}
}
