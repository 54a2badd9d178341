/*
 * Sizes an image view so its content box keeps the drawable's intrinsic proportions. It can first
 * cap the available space at a fraction of a chosen ancestor's size. The constructor reads the
 * mode bits, the ancestor id and two ratios from XML attributes once. onMeasure then removes
 * padding from the incoming specs, applies the ancestor cap, and passes ImageView's own onMeasure
 * exact specs for whichever dimension the mode derives.
 */
package com.nordeto.skilletalbummusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * These come from bits 1 and 2 of aspectMode. When both are set, onMeasure fits the drawable
	 * inside both available dimensions instead of deriving one from the other.
	 */
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int parentViewId;
	/**
	 * Both ratios default to 1.0. If both stay 1.0, onMeasure skips the ancestor lookup even when
	 * parentViewId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		// The array must be recycled once read.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// 1 is height-from-width; 2 is width-from-height; 3 is both
		heightFromWidth
				= ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1);
		widthFromHeight
				= ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2);
		// NO_ID means no ancestor cap, and onMeasure tests for exactly that value.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Padding is taken off here and added back onto every exact spec below, so the aspect
		// ratio applies to the content box only.
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		double availableWidth
				= MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double availableHeight
				= MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		if ((parentViewId != View.NO_ID)) {
			if ((widthRatio != 1.0)
					|| (heightRatio != 1.0)) {
				double widthLimit = 0.0;
				double heightLimit = 0.0;
				// The walk stops at the first ancestor whose id matches. If none matches, both
				// limits stay 0 and nothing is capped.
				View current = (View) getParent();
				while (current != null) {
					if (current.getId() == parentViewId) {
						ViewGroup.LayoutParams layoutParams
								= current.getLayoutParams();
						if (layoutParams != null) {
							// A positive fixed layout size wins over the measured one;
							// MATCH_PARENT and WRAP_CONTENT are not positive and fall back to the
							// last measured size. Example: layout width 400 with widthRatio 0.5
							// and 20 px padding gives a limit of 200 - 20 = 180.
							if (layoutParams.width > 0) {
								widthLimit
										= layoutParams.width
										* widthRatio;
							} else {
								widthLimit = widthRatio
										* current.getMeasuredWidth();
							}
							widthLimit -= paddingWidth;
							if (layoutParams.height > 0) {
								heightLimit
										= layoutParams.height
										* heightRatio;
							} else {
								heightLimit = heightRatio
										* current.getMeasuredHeight();
							}
							heightLimit -= paddingHeight;
						}
						break;
					}
					// The window's root view has a parent that is not a View: the walk ends there.
					current = (current.getParent() instanceof View)
							? (View) current.getParent() : null;
				}
				// The limits can only shrink the available space. A limit of 0 or less, from no
				// match or from padding larger than the share, is ignored.
				if ((widthLimit > 0.0)
						&& (availableWidth > widthLimit)) {
					availableWidth = widthLimit;
				}
				if ((heightLimit > 0.0)
						&& (availableHeight > heightLimit)) {
					availableHeight = heightLimit;
				}
			}
		}
		final Drawable d = getDrawable();
		if (d != null) {
			// In fit mode one scale factor, the smaller axis ratio, applies to both sides.
			// Example: a 200x100 drawable in 300x300 gives min(1.5, 3.0) = 1.5, so the content is
			// 300x150.
			if (heightFromWidth && widthFromHeight) {
				final double iw = d.getIntrinsicWidth();
				final double ih = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1 and fall through to the default
				// measure.
				if ((iw > 0.0) && (ih > 0.0)) {
					final double ratio
							= Math.min(
									Math.abs(availableWidth / iw),
									Math.abs(availableHeight / ih));
					final int finalWidth
							= (int) ((iw * ratio) + 0.5);
					final int finalHeight
							= (int) ((ih * ratio) + 0.5);
					
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									finalWidth + paddingWidth,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									finalHeight + paddingHeight,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(
							widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) {
				// Only the height becomes exact; the width spec passes through unchanged. Example:
				// 320 px available for a 640x480 drawable gives (int)(0.5 + 320*480/640) = 240.
				final double iw = d.getIntrinsicWidth();
				if (iw > 0.0) {
					final int finalHeight = (int) (0.5
							+ (availableWidth * d.getIntrinsicHeight()
									/ iw));
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									finalHeight + paddingHeight,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec,
							heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				final double ih = d.getIntrinsicHeight();
				if (ih > 0.0) {
					final int finalWidth = (int) (0.5
							+ (availableHeight * d.getIntrinsicWidth()
									/ ih));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									finalWidth + paddingWidth,
									MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec,
							heightMeasureSpec);
				}
			} else {
				// With no mode bit set, ImageView measures as usual.
				super.onMeasure(widthMeasureSpec,
						heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	}
}
