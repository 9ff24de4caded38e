/*
 * Stand-in for the Qiniu cloud storage server (an outside service, with no server to be had
 * here). It takes the old signed upload, POST /rs-put/<urlsafe-base64("bucket:key")>[/...],
 * checks the "Authorization: QBox <access key>:<sign>" header against its keys (sign = URL-safe
 * Base64 of HMAC-SHA1(secret key, path + "\n")), stores the bytes under bucket and key, answers
 * {"hash": <URL-safe Base64 SHA-1 of the bytes>}, and serves a stored file back at
 * GET /<bucket>/<key>.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=qiniustore.QiniuStandIn -Dexec.args="8092 <access key> <secret key>"
 */
package qiniustore;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class QiniuStandIn implements HttpHandler {

	private final String accessKey;
	private final String secretKey;
	private final Map<String, byte[]> stored = new ConcurrentHashMap<String, byte[]>();
	private HttpServer server;

	public QiniuStandIn(String accessKey, String secretKey) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The bytes stored under bucket and key, or null.
	 */
	public byte[] get(String bucket, String key) {
		return stored.get(bucket + ":" + key);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		try {
			if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/rs-put/")) {
				String query = exchange.getRequestURI().getRawQuery();
				if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"), path + (query == null ? "" : "?" + query))) {
					answer(exchange, 401, "{\"error\":\"bad token\"}".getBytes(StandardCharsets.UTF_8));
					return;
				}
				String entry = new String(Base64.decodeBase64(path.substring("/rs-put/".length()).split("/")[0]), StandardCharsets.UTF_8);
				if (entry.indexOf(':') <= 0) {
					answer(exchange, 400, "{\"error\":\"bad entry\"}".getBytes(StandardCharsets.UTF_8));
					return;
				}
				byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
				stored.put(entry, body);
				String hash = Base64.encodeBase64URLSafeString(MessageDigest.getInstance("SHA-1").digest(body));
				answer(exchange, 200, ("{\"hash\":\"" + hash + "\"}").getBytes(StandardCharsets.UTF_8));
			} else if ("GET".equals(exchange.getRequestMethod())) {
				int slash = path.indexOf('/', 1);
				byte[] file = slash < 0 ? null : get(path.substring(1, slash), path.substring(slash));
				if (file == null) {
					answer(exchange, 404, new byte[0]);
				} else {
					answer(exchange, 200, file);
				}
			} else {
				answer(exchange, 405, new byte[0]);
			}
		} catch (Exception e) {
			answer(exchange, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private boolean authorized(String authorization, String signed) throws Exception {
		if (authorization == null || !authorization.startsWith("QBox " + accessKey + ":")) {
			return false;
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String expected = Base64.encodeBase64URLSafeString(mac.doFinal((signed + "\n").getBytes(StandardCharsets.UTF_8)));
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
				authorization.substring(("QBox " + accessKey + ":").length()).getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		QiniuStandIn store = new QiniuStandIn(args[1], args[2]);
		store.start(Integer.parseInt(args[0]));
		System.out.println("qiniu stand-in at http://127.0.0.1:" + store.getPort() + "/");
	}
}
