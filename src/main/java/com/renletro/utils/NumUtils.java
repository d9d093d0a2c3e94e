package com.renletro.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Number formatting. */
public final class NumUtils {

	/** The number with one decimal, e.g. 23.5. */
	public static String formatDecimal(float number) {
		// Locale.US keeps '.' as the separator on any device. DecimalFormat rounds half-even by
		// default.
		return new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)).format(number);
	}

	private NumUtils() {
	}
}
