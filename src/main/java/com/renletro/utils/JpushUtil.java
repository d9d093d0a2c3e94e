package com.renletro.utils;

import android.content.Context;

import com.lib.uil.ConnectedUtils;

/** Helpers for the push service. */
public final class JpushUtil {

	/** True when a network is connected, so the push service can be reached. */
	public static boolean isConnected(Context context) {
		return ConnectedUtils.isNetworkConnected(context);
	}

	private JpushUtil() {
	}
}
