/*
 * Measures AspectRatioImageView under Robolectric with drawables of known intrinsic size. It
 * checks the side derived from the drawable's ratio and the cap taken from a named ancestor. Views
 * are built from attribute sets rather than XML, and measure passes specs straight to
 * View.measure.
 */
package com.nordeto.skilletalbummusic;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private static AspectRatioImageView inflate(String mode, String parent, String widthRatio, int w, int h) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMode, mode);
		// With no parent id the view gets no ancestor cap, only its aspect mode.
		if (parent != null) {
			attrs.addAttribute(R.attr.parentViewId, parent).addAttribute(R.attr.widthRatio, widthRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(w);
		drawable.setIntrinsicHeight(h);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(AspectRatioImageView view, int widthMode, int width, int heightMode, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
	}

	@Test
	public void measuresToTheDrawablesAspectRatio() {
		AspectRatioImageView view = inflate("heightFromWidth", null, null, 400, 200);
		// 400x200 is 2:1, so an exact width of 300 gives a height of 150.
		measure(view, MeasureSpec.EXACTLY, 300, MeasureSpec.AT_MOST, 1000);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());

		view = inflate("widthFromHeight", null, null, 400, 200);
		// With the same 2:1 drawable, an exact height of 100 gives a width of 200.
		measure(view, MeasureSpec.AT_MOST, 1000, MeasureSpec.EXACTLY, 100);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());

		view = inflate("heightFromWidth|widthFromHeight", null, null, 100, 100);
		// Both modes on a square drawable within at most 300 by 200 give 200 by 200, the largest
		// square that fits both limits.
		measure(view, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, 200);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}

	@Test
	public void cappedByAFractionOfTheNamedAncestor() {
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(android.R.id.content);
		// The named ancestor sits two levels up, so the lookup must pass middle to reach it.
		ancestor.setLayoutParams(new LayoutParams(400, 400));
		FrameLayout middle = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.addView(middle);
		AspectRatioImageView view = inflate("heightFromWidth", "@android:id/content", "0.5", 400, 200);
		middle.addView(view);
		measure(view, MeasureSpec.EXACTLY, 300, MeasureSpec.AT_MOST, 1000);
		// The cap wins over the 150 that the ratio alone gives.
		assertEquals(100, view.getMeasuredHeight());

		// In a window, where no ancestor has the id: the walk ends at the window's root view.
		view = inflate("heightFromWidth", "@android:id/list", "0.5", 400, 200);
		Robolectric.setupActivity(Activity.class).setContentView(view);
		measure(view, MeasureSpec.EXACTLY, 300, MeasureSpec.AT_MOST, 1000);
		assertEquals(150, view.getMeasuredHeight());
	}
}
