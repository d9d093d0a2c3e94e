/*
 * Hashes a string's UTF-8 bytes with MessageDigest and renders the 16-byte digest as hex text.
 */
package com.lib.uil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests. */
public final class MD5Utils {

	/** The lowercase hex MD5 of the string's UTF-8 bytes. */
	public static String String2MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte such as -1 into 255, printed "ff"; 16
				// bytes give 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private MD5Utils() {
	}
}
