package org.fennolor.other.core.utils;

import java.util.regex.Pattern;

public final class OTHERRegexpUtils {

	/**
	 * A Base64 data URI: group 1 the MIME type, group 2 its subtype, group 3 the data.
	 */
	public static final Pattern PATTERN_DATA_URI = Pattern.compile("^data:([\\w.+-]+)/([\\w.+-]+)(?:;[\\w.+-]+=[\\w.+-]+)*;base64,(.*)$", Pattern.DOTALL);

	private static final Pattern PATTERN_EMAIL = Pattern.compile("^[\\w.%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	private static final Pattern PATTERN_ALPHANUMERIC = Pattern.compile("^[A-Za-z0-9]+$");

	/**
	 * Turns a JavaScript literal such as /body/flags into a Java pattern: i and m are kept, g has
	 * no meaning here.
	 */
	public static Pattern convertJSPatternToJavaPattern(String jsPattern) {
		int end = jsPattern.lastIndexOf('/');
		if (!jsPattern.startsWith("/") || end <= 0) {
			return Pattern.compile(jsPattern);
		}
		String body = jsPattern.substring(1, end);
		String flags = jsPattern.substring(end + 1);
		int javaFlags = 0;
		if (flags.contains("i")) {
			javaFlags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		}
		if (flags.contains("m")) {
			javaFlags |= Pattern.MULTILINE;
		}
		return Pattern.compile(body, javaFlags);
	}

	public static boolean isEmail(String text) {
		return text != null && PATTERN_EMAIL.matcher(text).matches();
	}

	public static boolean isAlphaNumbericOrEmail(String text) {
		return text != null && (PATTERN_ALPHANUMERIC.matcher(text).matches() || isEmail(text));
	}
}
