/*
 * Stores each user's gesture code and path-visibility flag in the private "gesture" preferences,
 * keyed by the user name plus a suffix, committing each write synchronously.
 */
package com.renletro.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps each user's gesture code and whether its path is shown. */
public final class CacheUtil {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("gesture", Context.MODE_PRIVATE);
	}

	public static String getGestureCode(Context context, String userName) {
		// Empty string when the user has no code saved.
		return prefs(context).getString(userName + "_code", "");
	}

	public static void putGestureCode(Context context, String userName, String code) {
		prefs(context).edit().putString(userName + "_code", code).commit();
	}

	public static boolean getGesturePath(Context context, String userName) {
		// The path is shown unless turned off.
		return prefs(context).getBoolean(userName + "_path", true);
	}

	public static void setGesturePath(Context context, String userName, boolean show) {
		prefs(context).edit().putBoolean(userName + "_path", show).commit();
	}

	private CacheUtil() {
	}
}
