package com.lib.uil;

import android.content.Context;

/** Screen measures. */
public final class ScreenUtils {

	/** The screen width in pixels. */
	public static int getScreenWidth(Context context) {
		// Follows the current orientation, so the value changes when the screen rotates.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	private ScreenUtils() {
	}
}
