package com.renletro.myviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager whose pages are narrower than the pager, so the neighbouring pages show at its
 * sides: pages sit inside the side padding, which is not clipped, and a negative page margin
 * brings the neighbours in next to the current page.
 */
public class MultiViewPager extends ViewPager {

	public MultiViewPager(Context context) {
		super(context);
		init();
	}

	public MultiViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		// 48dp in pixels: at density 2 the side padding is 96 px.
		int side = (int) (48 * density);
		setPadding(side, getPaddingTop(), side, getPaddingBottom());
		setClipToPadding(false);
		// At density 2 the margin is -192 + 16 = -176 px.
		setPageMargin(-2 * side + (int) (8 * density));
	}
}
