/*
 * String helpers that treat null as empty where they can: emptiness checks, splitting and joining,
 * substring extraction, date formatting, hashing, AES encryption to hex or Base64 text, Java
 * serialization to Base64, glob matching, indexed placeholders, and UTF-8 file access. The comma
 * split builds on the general split, every join and merge ends in one join method, and every
 * cipher call gets its key through getCipher.
 */
package org.fennolor.other.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public final class OTHERStringUtils {

	public static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isTrimEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * Splits on the whole separator string; empty tokens are kept, an empty text gives no token.
	 */
	public static String[] split(String text, String separator) {
		if (isEmpty(text)) {
			return new String[0];
		}
		if (isEmpty(separator)) {
			return new String[] { text };
		}
		List<String> tokens = new ArrayList<String>();
		int from = 0;
		int at;
		// Each search starts after the previous separator, so "a,,b" gives "a", "", "b" and a
		// trailing separator yields a final empty token.
		while ((at = text.indexOf(separator, from)) >= 0) {
			tokens.add(text.substring(from, at));
			from = at + separator.length();
		}
		// The rest after the last separator is always added, so text without the separator comes
		// back as one token.
		tokens.add(text.substring(from));
		return tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * Splits on commas, trims the tokens and drops the empty ones.
	 */
	public static String[] split(String text) {
		List<String> tokens = new ArrayList<String>();
		// For example " a, ,b," gives "a" and "b"; null or empty text gives an empty array.
		for (String token : split(text, ",")) {
			if (!isTrimEmpty(token)) {
				tokens.add(token.trim());
			}
		}
		return tokens.toArray(new String[tokens.size()]);
	}

	public static String join(List<String> list, String separator) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (String item : list) {
				// The separator is added only once the builder holds text, so an empty first item
				// suppresses the next separator: ["", "b"] joins to "b". A null item is appended
				// as "null".
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(item);
			}
		}
		return sb.toString();
	}

	public static String join(List<String> list) {
		return join(list, ",");
	}

	public static String merge(List<String> list, String separator) {
		return join(list, separator);
	}

	public static String merge(String[] array, String separator) {
		return join(array == null ? null : Arrays.asList(array), separator);
	}

	public static String replace(String text, char from, char to) {
		return text == null ? null : text.replace(from, to);
	}

	public static String substringBetween(String text, String open, String close) {
		if (text == null || open == null || close == null) {
			return null;
		}
		int start = text.indexOf(open);
		if (start < 0) {
			return null;
		}
		// The close marker is searched only after the open marker, e.g. "[x]" with "[" and "]"
		// gives "x"; either marker missing gives null.
		int end = text.indexOf(close, start + open.length());
		return end < 0 ? null : text.substring(start + open.length(), end);
	}

	public static String getDefaultTimestampDisplay() {
		return getDefaultTimestampDisplay(new Date());
	}

	public static String getDefaultTimestampDisplay(Date date) {
		// A new formatter is built per call, so concurrent callers never share a SimpleDateFormat,
		// which is not thread-safe.
		return date == null ? "" : new SimpleDateFormat(DEFAULT_TIMESTAMP_FORMAT).format(date);
	}

	public static String getDateDisplayWithoutHyphone(Date date) {
		return date == null ? "" : new SimpleDateFormat("yyyyMMdd").format(date);
	}

	/**
	 * One-way SHA-256 hash in lower case hex: deterministic and safe as a file name.
	 */
	public static String getEncryptedString(String str) {
		if (str == null) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return Hex.encodeHexString(digest.digest(str.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			// A missing algorithm surfaces as an unchecked IllegalStateException, so callers need
			// no checked exception handling.
			throw new IllegalStateException(e);
		}
	}

	private static Cipher getCipher(int mode, String key) throws Exception {
		// The key text is hashed with SHA-256 and the first 16 of the 32 bytes form an AES-128
		// key, so a key string of any length works and the same string always gives the same key.
		// With PKCS5 padding the output is whole 16-byte blocks: 5 bytes of data encrypt to 16
		// bytes, shown as 32 hex characters.
		byte[] raw = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(raw, 0, 16, "AES"));
		return cipher;
	}

	public static String encryptHexString(String data, String key) throws Exception {
		return Hex.encodeHexString(getCipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decryptHexString(String data, String key) throws Exception {
		// Reverses encryptHexString: the hex is decoded, decrypted with a key derived the same
		// way, and read as UTF-8.
		return new String(getCipher(Cipher.DECRYPT_MODE, key).doFinal(getByteArrayFromHexString(data)), StandardCharsets.UTF_8);
	}

	public static String encryptBase64String(String data, String key) throws Exception {
		return Base64.getEncoder().encodeToString(getCipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decryptBase64String(String data, String key) throws Exception {
		// The Base64 text is trimmed first, so surrounding spaces or a trailing line break are
		// accepted.
		return new String(getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(data.trim())), StandardCharsets.UTF_8);
	}

	public static byte[] getByteArrayFromHexString(String hex) throws Exception {
		return Hex.decodeHex(hex.toCharArray());
	}

	public static String getBase64StringFromObject(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		// Closing flushes the object stream into the byte buffer; reading the bytes before this
		// could miss buffered data.
		out.close();
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	public static String forcedGetBase64StringFromObject(Object object) {
		try {
			// The cast throws ClassCastException for an object that is not Serializable, while an
			// IOException is rethrown unchecked.
			return getBase64StringFromObject((Serializable) object);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Whole string glob: '*' matches any run of characters, '?' one character.
	 */
	public static boolean wildMatches(String pattern, String text) {
		if (pattern == null || text == null) {
			return false;
		}
		// FilenameUtils.wildcardMatch takes the text first and the pattern second, the reverse of
		// this method's order.
		return FilenameUtils.wildcardMatch(text, pattern);
	}

	/**
	 * Replaces {0}, {1}... with the arguments.
	 */
	public static String formatOtherParameterString(String format, String[] args) {
		if (format == null || args == null) {
			return format;
		}
		for (int i = 0; i < args.length; i++) {
			// Every occurrence of each index is replaced, a null argument becomes "null", and
			// placeholders beyond the array stay as they are: "{0}-{1}" with ["a", "b"] gives
			// "a-b".
			format = format.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return format;
	}

	public static void writeContentToFile(File file, String content) throws IOException {
		// Files are written and read as UTF-8 whatever the platform's default charset.
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
	}

	public static String getFileContentFromFile(File file) throws IOException {
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}
}
