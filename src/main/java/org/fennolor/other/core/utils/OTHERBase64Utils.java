/*
 * Decodes Base64 text with the MIME decoder, which skips line breaks.
 */
package org.fennolor.other.core.utils;

import java.util.Base64;

public final class OTHERBase64Utils {

	public static byte[] decodeFromString(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
