package org.fennolor.other.platform.cloud.qiniu;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;

/**
 * Puts files into one bucket of the storage, whose address is the setting (system property)
 * other.qiniu.host.
 */
public class RSService {

	public static final String HOST_PROPERTY = "other.qiniu.host";
	public static final String DEFAULT_HOST = "http://127.0.0.1:8092";

	private final DigestAuthClient conn;
	private final String bucket;

	public RSService(DigestAuthClient conn, String bucket) {
		this.conn = conn;
		this.bucket = bucket;
	}

	private static String encode(String text) {
		return Base64.encodeBase64URLSafeString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Stores the entity under the key; the MIME type and the custom meta are optional.
	 */
	public PutFileRet put(String key, String mimeType, HttpEntity entity, String customMeta) throws Exception {
		StringBuilder url = new StringBuilder(System.getProperty(HOST_PROPERTY, DEFAULT_HOST));
		url.append("/rs-put/").append(encode(bucket + ":" + key));
		if (mimeType != null) {
			url.append("/mimeType/").append(encode(mimeType));
		}
		if (customMeta != null) {
			url.append("/meta/").append(encode(customMeta));
		}
		return new PutFileRet(conn.callWithBinary(url.toString(), entity));
	}
}
