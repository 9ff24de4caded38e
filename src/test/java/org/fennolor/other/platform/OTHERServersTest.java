/*
 * Starts a root server and a child server that points at the root, then talks to both over real
 * HTTP. Each Client keeps the JSESSIONID cookie it receives, so calls made through one Client
 * share a session. The tests check that the child answers, that logins and tokens cross between
 * child and root, and that application sync is refused without the licence ticket. Both servers
 * are started once for the class and stopped child first.
 */
package org.fennolor.other.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.fennolor.other.OTHERTestServer;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A root server and a child server that reaches it, each in a JVM of its own.
 */
public class OTHERServersTest {

	private static OTHERTestServer root;
	private static OTHERTestServer child;

	@BeforeClass
	public static void startServers() throws Exception {
		// The root is given its own port as its root port; the child is given the root's port.
		int rootPort = OTHERTestServer.freePort();
		root = OTHERTestServer.start("root", rootPort, rootPort);
		child = OTHERTestServer.start("child", OTHERTestServer.freePort(), rootPort);
	}

	@AfterClass
	public static void stopServers() throws Exception {
		if (child != null) {
			child.stop();
		}
		if (root != null) {
			root.stop();
		}
	}

	/**
	 * A client of one server, which keeps its session cookie.
	 */
	private static final class Client {
		private final OTHERTestServer server;
		private String cookie;

		Client(OTHERTestServer server) {
			this.server = server;
		}

		JSONObject get(String path) throws Exception {
			HttpURLConnection connection = (HttpURLConnection) new URL(server.address + path).openConnection();
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			// Reading a header sends the request, so the cookie must be set on the connection
			// before this line.
			String session = connection.getHeaderField("Set-Cookie");
			if (session != null && session.startsWith("JSESSIONID")) {
				// Only the name=value part before the first ";" is kept, dropping attributes such
				// as Path.
				cookie = session.split(";")[0];
			}
			return new JSONObject(IOUtils.toString(connection.getInputStream(), "UTF-8"));
		}

		JSONObject call(String method, String params) throws Exception {
			HttpURLConnection connection = (HttpURLConnection) new URL(server.address + "/gateway/api/jsonrpc.jsp").openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			OutputStream out = connection.getOutputStream();
			// The JSON-RPC query is sent URL-encoded as the form field query, matching the
			// Content-Type set above.
			out.write(("query=" + URLEncoder.encode("{\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}", "UTF-8")).getBytes("UTF-8"));
			out.close();
			String session = connection.getHeaderField("Set-Cookie");
			if (session != null && session.startsWith("JSESSIONID")) {
				cookie = session.split(";")[0];
			}
			return new JSONObject(IOUtils.toString(connection.getInputStream(), "UTF-8"));
		}
	}

	@Test
	public void theChildWorksThroughItsRoot() throws Exception {
		Client atRoot = new Client(root);
		Client atChild = new Client(child);
		assertEquals("SUCCESS", atChild.call("other.ping", "[]").getString("result"));

		JSONObject registered = atRoot.call("other.register", "[\"rootuser1\",\"secret1\"]");
		assertTrue(registered.toString(), registered.has("result"));

		// The login at the child names the root's address as host, and the child then reports the
		// account in its own session.
		JSONObject login = atChild.call("other.login", "[{\"account\":\"rootuser1\",\"password\":\"secret1\",\"host\":\"" + root.address + "\"}]");
		String token = login.getJSONObject("result").getString("token");
		assertEquals("rootuser1", atChild.call("other.checkLoginStatus", "[]").getJSONObject("result").getString("account"));
		// The root accepts the token issued through the child's login.
		assertEquals("rootuser1", atRoot.call("other.checkLoginToken", "[\"" + token + "\"]").getJSONObject("result").getString("account"));

		atChild.call("other.logout", "[]");
		// a new session at the root, which has to look the token up
		JSONObject after = new Client(root).call("other.checkLoginToken", "[\"" + token + "\"]");
		// Either no result at all or a null result counts as the token no longer being valid.
		assertTrue(after.toString(), !after.has("result") || after.isNull("result"));
	}

	@Test
	public void aTokenOfTheRootLogsInAtTheChild() throws Exception {
		Client atRoot = new Client(root);
		atRoot.call("other.register", "[\"rootuser2\",\"secret2\"]");
		String token = atRoot.call("other.login", "[{\"account\":\"rootuser2\",\"password\":\"secret2\"}]").getJSONObject("result").getString("token");
		Client atChild = new Client(child);
		// A token issued by the root, given to the child's relogin page, logs in the child's
		// session.
		JSONObject relogin = atChild.get("/gateway/api/ajax_relogin.jsp?access_token=" + token);
		assertEquals(relogin.toString(), "SUCCESS", relogin.getString("result"));
		assertEquals("rootuser2", atChild.call("other.checkLoginStatus", "[]").getJSONObject("result").getString("account"));
	}

	@Test
	public void applicationsSyncOnlyWithTheLicenceTicket() throws Exception {
		Client atRoot = new Client(root);
		JSONObject created = atRoot.call("other.newServerApplication", "[\"Root App\",\"rootapp\",\"rootsecret\"]");
		assertTrue(created.toString(), created.getJSONObject("result").getBoolean("valid"));
		// without the licence ticket the root refuses the list, so the child learns nothing
		assertTrue(atRoot.call("other.listValidServerApplications", "[]").has("error"));
		// Since the root refuses, the child's sync returns an empty list.
		assertEquals(0, new Client(child).call("other.syncApplicationWithRootServer", "[]").getJSONArray("result").length());
	}
}
