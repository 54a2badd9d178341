package com.nordeto.skilletalbummusic;

/**
 * Attribute sets read by index, in the order their readers expect.
 */
final class StyleableResources {

	static final class Styleable {
		/**
		 * 0 the mode flags, 1 the height ratio, 2 the ancestor view id, 3 the width ratio.
		 */
		static final int[] AspectRatioImageView = {
				R.attr.aspectMode, R.attr.heightRatio, R.attr.parentViewId, R.attr.widthRatio };
	}
}
