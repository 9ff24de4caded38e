package org.fennolor.other.core.utils;

public final class OTHERXssUtils {

	/**
	 * Cleans a URL that a request hands in before it is used as a redirect: markup, quotes and line
	 * breaks are dropped, and a script URL becomes the root.
	 */
	public static String filter(String url) {
		if (url == null) {
			return null;
		}
		String cleaned = url.replaceAll("[\\p{Cntrl}<>\"'`\\\\]", "").trim();
		if (cleaned.toLowerCase().replaceAll("\\s", "").matches("^(javascript|vbscript|data):.*")) {
			return "/";
		}
		return cleaned;
	}
}
