/*
 * Loads images into an ImageView through the shared Universal Image Loader instance. It uses one
 * of two option sets, each built on first use. Both cache in memory and on disk and follow EXIF
 * orientation, and the rounded set also adds a corner displayer.
 */
package com.lib.uil;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public final class UILUtils {

	private static DisplayImageOptions			roundedOptions;
	private static DisplayImageOptions			defaultOptions;

	public static void displayImage(String imgurl, ImageView imageView, int cornerPixels) {
		UILUtils.initOptions(cornerPixels);
		ImageLoader.getInstance().displayImage(imgurl, imageView, UILUtils.roundedOptions, null);
	}

	public static void displayImage(String imgurl, ImageView imageView) {
		UILUtils.initOptions();
		ImageLoader.getInstance().displayImage(imgurl, imageView, UILUtils.defaultOptions, null);
	}

	/** 初始化圆角配置 */
	private static void initOptions(int cornerPixels) {
		// Built only once, so the cornerPixels of the first rounded call fixes the radius for
		// every later rounded call.
		if (UILUtils.roundedOptions == null) {
			UILUtils.roundedOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(
					cornerPixels))
					.build();
		}
	}

	/** 初始化默认配置 */
	private static void initOptions() {
		if (UILUtils.defaultOptions == null) {
			UILUtils.defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
		}
	}

	private UILUtils() {
	}
}
