package com.renletro.utils;

import java.util.regex.Pattern;

/** Recognises email addresses and mobile numbers in login ids. */
public final class PatternUtils {

	/**
	 * The domain needs at least one dot.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	/**
	 * Eleven digits in all; the second digit must be 3 to 9.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	public static boolean isEmail(String text) {
		return text != null && EMAIL.matcher(text).matches();
	}

	/** An 11-digit mobile number starting with 1. */
	public static boolean isMobileNO(String text) {
		return text != null && MOBILE.matcher(text).matches();
	}

	private PatternUtils() {
	}
}
