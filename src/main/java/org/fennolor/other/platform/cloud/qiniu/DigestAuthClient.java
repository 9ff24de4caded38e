package org.fennolor.other.platform.cloud.qiniu;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.fennolor.other.core.utils.OTHERWebUtils;

/**
 * Calls the storage with requests signed by the access key and the secret key: the header
 * "Authorization: QBox <access key>:<sign>", where sign is the URL-safe Base64 of the HMAC-SHA1,
 * under the secret key, of the path (with its query) and a line break.
 */
public class DigestAuthClient {

	private static final HttpClient HTTP_CLIENT = OTHERWebUtils.newHttpClient(30);

	private final String accessKey;
	private final String secretKey;

	public DigestAuthClient(String accessKey, String secretKey) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}

	public String sign(String url) throws Exception {
		URI uri = URI.create(url);
		String signed = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + "\n";
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return accessKey + ":" + Base64.encodeBase64URLSafeString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Posts the entity as the body; a failure that gives no answer comes back with status 0.
	 */
	public CallRet callWithBinary(String url, HttpEntity entity) {
		try {
			HttpPost post = new HttpPost(url);
			post.setHeader("Authorization", "QBox " + sign(url));
			post.setEntity(entity);
			HttpResponse response = HTTP_CLIENT.execute(post);
			String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			return new CallRet(response.getStatusLine().getStatusCode(), body);
		} catch (Exception e) {
			return new CallRet(0, e);
		}
	}
}
