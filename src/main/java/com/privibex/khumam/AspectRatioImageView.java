package com.privibex.khumam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that can optionally maintain the aspect ratio of the
 * Drawable it displays.<BR>
 * <BR>
 * If either of the matchWidth or matchHeight flags are set in the layout,
 * the aspect ratio will be maintained: the width, the height or both are
 * sized so that the aspect ratio matches that of the image.<BR>
 * <BR>
 * A reference ancestor view may be given, whose size multiplied by the
 * width and height ratios limits the available size.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Set from bits of one flags attribute; when both are set the drawable is scaled to fit inside
	 * the available box.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int referenceViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 0x01 enables matchWidth and bit 0x02 enables matchHeight, so a value of 3 sets both.
		// An absent attribute reads as 0, and onMeasure then defers to ImageView.
		matchWidth = ((attr.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x01) == 0x01);
		matchHeight = ((attr.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x02) == 0x02);
		// View.NO_ID means no reference ancestor, and onMeasure skips the ancestor search.
		referenceViewId = attr.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		// Ratios default to 1.0. When both stay at 1.0, a given reference view is ignored.
		widthRatio = attr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// Every value is read before recycling, because the TypedArray must not be touched
		// afterwards.
		attr.recycle();
	}

	@SuppressWarnings("unused")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int modeW = MeasureSpec.getMode(widthMeasureSpec);
		int modeH = MeasureSpec.getMode(heightMeasureSpec);
		int sizeW = MeasureSpec.getSize(widthMeasureSpec);
		int sizeH = MeasureSpec.getSize(heightMeasureSpec);

		/* Compute padding in all directions */
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		/* Initialize the output size to the available size (i.e. self determined) */
		double finalWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		// Can be zero or negative when the spec size is below the padding, e.g. an UNSPECIFIED
		// spec of size 0.
		double finalHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		/* If there's anything to do... */
		if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            /* Start with the parent */
			ViewParent parent = this.getParent();

            /* While the parent is a view... */
			while (parent instanceof View) {
                /* If the parent has the specified id */
				if (((View)parent).getId() == referenceViewId) {
                    /* Fetch the parent layout parameters */
					ViewGroup.LayoutParams layoutParams = ((View)parent).getLayoutParams();

					if (layoutParams != null) {
                        /* Determine the width of the parent view (if not set, use current layout values) */
						int referenceWidth = ((layoutParams.width > 0) ? layoutParams.width : ((View)parent).getMeasuredWidth());

                        /* Determine the height of the parent view (if not set, use current layout values) */
						int referenceHeight;

						if (layoutParams.height > 0) {
							referenceHeight = layoutParams.height;
						} else {
							referenceHeight = ((View)parent).getMeasuredHeight();
						}

                        /* Compute target widths and heights, accounting for padding */
						double targetWidth = (referenceWidth * widthRatio) - hPadding;
						double targetHeight = (referenceHeight * heightRatio) - vPadding;

                        /* If last filters didn't leave a negative value, and it's bigger than the size we want... */
						if (targetWidth > 0) {
							finalWidth = ((finalWidth > targetWidth) ? targetWidth : finalWidth);
						}

						if (targetHeight > 0) {
							finalHeight = ((finalHeight > targetHeight) ? targetHeight : finalHeight);
						}
					}

					// The search stops at the first matching ancestor even when it has no layout
					// params.
					break;
				}

				parent = parent.getParent();
			}
		}

		/* Get the image drawable */
		Drawable d = getDrawable();

		/* If there is one... */
		if (d != null) {
			// The drawable is scaled uniformly by the smaller ratio, so it fits in both
			// directions. Example: space 300x300 and drawable 600x400 give min(0.5, 0.75) = 0.5,
			// so 300x200 plus padding, EXACTLY. Adding 0.5 rounds to the nearest pixel.
			if (matchWidth && matchHeight) {
                /* match aspect ratio of drawable */
				double dWidth = d.getIntrinsicWidth();
				double dHeight = d.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1 and fall back to ImageView's own
				// measuring.
				if (dWidth > 0 && dHeight > 0) {
					double dRatio = (Math.abs(finalWidth / dWidth) < Math.abs(finalHeight / dHeight)) ? Math.abs(finalWidth / dWidth) : Math.abs(finalHeight / dHeight);

					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dWidth * dRatio + 0.5) + hPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (dHeight * dRatio + 0.5) + vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
                /* match width to drawable's height to width ratio */
				double dWidth = d.getIntrinsicWidth();
				double dHeight = d.getIntrinsicHeight();

				// The width spec passes through unchanged; only the height is forced. Example:
				// finalWidth 300 and drawable 600x400 give a height of 200 + vPadding.
				if (dWidth > 0) {
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (0.5 + finalWidth * dHeight / dWidth) + vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
                /* match height to drawable's width from height ratio */
				double dWidth = d.getIntrinsicWidth();
				double dHeight = d.getIntrinsicHeight();

				// Mirror of the matchWidth case. Example: finalHeight 200 and drawable 600x400
				// give a width of 300 + hPadding.
				if (dHeight > 0) {
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (0.5 + finalHeight * dWidth / dHeight) + hPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
