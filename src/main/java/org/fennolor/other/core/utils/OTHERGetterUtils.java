/*
 * Each typed getter parses its input on its own and falls back on the caller's default.
 * getByteArray hands off to OTHERByteUtils.
 */
package org.fennolor.other.core.utils;

import java.io.IOException;

/**
 * Reads typed values from text: the text is trimmed, and the default comes back when it is null
 * or does not parse.
 */
public final class OTHERGetterUtils {

	public static boolean getBoolean(String value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		// The match ignores case after trimming, so " Yes " gives true, while "2" or "" gives the
		// default.
		String v = value.trim().toLowerCase();
		if (v.equals("true") || v.equals("t") || v.equals("y") || v.equals("yes") || v.equals("on") || v.equals("1")) {
			return true;
		}
		if (v.equals("false") || v.equals("f") || v.equals("n") || v.equals("no") || v.equals("off") || v.equals("0")) {
			return false;
		}
		return defaultValue;
	}

	public static double getDouble(String value, double defaultValue) {
		try {
			// The catch also covers null input, whose trim throws NullPointerException. "12abc"
			// likewise gives the default.
			return Double.parseDouble(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static int getInteger(String value, int defaultValue) {
		try {
			// Values outside the int range, such as "3000000000", fail to parse and give the
			// default.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static long getLong(String value, long defaultValue) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Values outside -32768 to 32767, such as "40000", give the default.
	 */
	public static short getShort(String value, short defaultValue) {
		try {
			return Short.parseShort(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static String getString(String value, String defaultValue) {
		// An empty or blank string becomes "" rather than the default.
		return value == null ? defaultValue : value.trim();
	}

	/**
	 * The object in Java serialization.
	 */
	public static byte[] getByteArray(Object object) throws IOException {
		// A serialization failure arrives as an IllegalArgumentException from OTHERByteUtils.
		return OTHERByteUtils.objectToByteArray(object);
	}
}
