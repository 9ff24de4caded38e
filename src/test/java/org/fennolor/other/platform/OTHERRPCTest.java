/*
 * Checks the JSON-RPC layer. Calls go in through the jsonrpc.jsp endpoint, and error objects carry
 * the codes of UserAccountLoginException. The bridge serializer handles nulls and arrays.
 * Client-side proxies and per-service credentials are checked against a throwaway local HTTP
 * server and the static registry map. The test also covers the published API description and the
 * registration rules, with login and logout tracked through SSOService.
 */
package org.fennolor.other.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.fennolor.other.OTHERTestWebSystem;
import org.fennolor.other.model.user.UserAccountLoginException;
import org.fennolor.other.platform.rpc.OTHERJSONRPCClient;
import org.fennolor.other.platform.rpc.OTHERRemoteServiceImpl;
import org.fennolor.other.platform.rpc.OTHERRemoteServiceImpl.RemoteServiceConnectionFactor;
import org.fennolor.other.platform.rpc.OTHERZooKeeper;
import org.fennolor.other.platform.rpc.OTHERZooKeeperInfo;
import org.fennolor.other.platform.sso.SSOService;
import org.fennolor.other.platform.user.UserAccountRegisterService;
import org.jabsorb.JSONRPCBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class OTHERRPCTest {

	/**
	 * Builds a JSON-RPC 2.0 query with the fixed id 7. The params text is spliced in as-is, so it
	 * must already be a JSON array.
	 */
	private static JSONObject call(MockHttpSession session, String method, String params) throws Exception {
		MockHttpServletRequest request = OTHERTestWebSystem.request("POST", "/api/jsonrpc.jsp");
		request.setSession(session);
		request.addParameter("query", "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"" + method + "\",\"params\":" + params + "}");
		return new JSONObject(OTHERTestWebSystem.serve(request).getContentAsString());
	}

	/**
	 * An expectedCode of 0 means registration must succeed. Any other value means it must fail
	 * with that exception code. fail throws an AssertionError, which the catch block does not
	 * swallow.
	 */
	private static void register(final String account, final String password, final int expectedCode) {
		OTHERTestWebSystem.inTransaction(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				try {
					OTHERTestWebSystem.bean(UserAccountRegisterService.class).registerUserAccount(account, password, false, false);
					if (expectedCode != 0) {
						fail("registered " + account);
					}
				} catch (UserAccountLoginException ex) {
					assertEquals(expectedCode, ex.getCode());
				}
				return null;
			}
		});
	}

	@Test
	public void callsReachTheExportedServiceAndErrorsCarryTheirCode() throws Exception {
		MockHttpSession session = new MockHttpSession();
		JSONObject pong = call(session, "other.ping", "[]");
		// The response echoes the request's id of 7.
		assertEquals(7, pong.getInt("id"));
		assertEquals("SUCCESS", pong.getString("result"));

		JSONObject refused = call(session, "other.login", "[{\"account\":\"nobody1\",\"password\":\"whatever\"}]");
		// A login for an account that does not exist comes back as an error object with the
		// exception's code and a message.
		assertEquals(UserAccountLoginException.CODE_ACCOUNT_NOT_FOUND, refused.getJSONObject("error").getInt("code"));
		assertTrue(refused.getJSONObject("error").has("msg"));
	}

	@Test
	public void resultsWithNullsAndArraysAreMarshalled() throws Exception {
		// start is called first so that the bridge and its serializer are set up before
		// getSerializer is used directly.
		OTHERTestWebSystem.start();
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("none", null);
		result.put("codes", new int[] { 1, 2 });
		result.put("names", Arrays.asList("a", null));
		// A map holding a null value, an int array, and a list with a null must marshal into JSON
		// nulls and arrays, not be dropped.
		JSONObject marshalled = (JSONObject) JSONRPCBridge.getSerializer().marshall(null, null, result, "result");
		assertTrue(marshalled.isNull("none"));
		assertEquals(2, marshalled.getJSONArray("codes").getInt(1));
		assertTrue(marshalled.getJSONArray("names").isNull(1));
		JSONArray list = (JSONArray) JSONRPCBridge.getSerializer().marshall(null, null, Arrays.asList(null, "b"), "result");
		assertEquals("[null,\"b\"]", list.toString());
	}

	/**
	 * The remote proxy is typed by this interface. Its long return type makes the proxy convert
	 * the JSON number 5 into 5L.
	 */
	public interface Counter {
		long count();
	}

	@Test
	public void remoteProxiesAnswerInTheirReturnTypeAndClientsKeepTheirCredentials() throws Exception {
		// Port 0 asks the system for any free port; the real port is read back from getAddress.
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		host.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Every request gets the same fixed answer, whatever method the proxy called.
				byte[] answer = "{\"id\":1,\"result\":5}".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		host.start();
		try {
			String address = "http://127.0.0.1:" + host.getAddress().getPort();
			assertEquals(5L, new OTHERJSONRPCClient(address + "/gateway/api/jsonrpc.jsp").getRemoteProxyObject(Counter.class, "counter").count());

			// two services of one host, each with the registry's credentials of its own
			RemoteServiceConnectionFactor[] factors = new RemoteServiceConnectionFactor[2];
			for (int i = 0; i < 2; i++) {
				OTHERZooKeeperInfo info = new OTHERZooKeeperInfo();
				info.setAppHost(address);
				info.setUsername("caller" + i);
				info.setPassword("secret" + i);
				// regionInfo is a static map shared across the JVM, so both entries are removed in
				// finally.
				OTHERZooKeeper.regionInfo.put("service" + i, info);
				factors[i] = new RemoteServiceConnectionFactor(Counter.class);
				factors[i].setName("service" + i);
			}
			// A mock request is bound to the thread while the remote clients are fetched, and
			// reset afterwards.
			RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
			try {
				// Both services are on one host, yet each client carries the username of its own
				// registry entry (caller0 and caller1), not a shared one.
				assertEquals("caller0", OTHERRemoteServiceImpl.getRemoteClient(factors[0]).getLoginCredential().getAccount());
				assertEquals("caller1", OTHERRemoteServiceImpl.getRemoteClient(factors[1]).getLoginCredential().getAccount());
			} finally {
				RequestContextHolder.resetRequestAttributes();
				OTHERZooKeeper.regionInfo.remove("service0");
				OTHERZooKeeper.regionInfo.remove("service1");
			}
		} finally {
			host.stop(0);
		}
	}

	@Test
	public void bridgeDescribesTheApiFromItsReferences() throws Exception {
		// The bridge description must list both the other and mbus services, plus the message text
		// and code of UserAccountLoginException's errors.
		JSONObject bridge = call(new MockHttpSession(), "other.getRPCBridge", "[]").getJSONObject("result");
		String text = bridge.toString();
		assertTrue(text, text.contains("\"other\""));
		assertTrue(text, text.contains("\"mbus\""));
		assertTrue(text, text.contains("账号已存在"));
		assertTrue(text, text.contains(String.valueOf(UserAccountLoginException.CODE_ACCOUNT_CREDENTIAL_ERROR)));
	}

	@Test
	public void accountsAreRegisteredByTheRulesAndLoginsEndAtLogout() throws Exception {
		// The cases in order: a three-letter account with a password the rules reject for length,
		// a name with a space and "!", a valid first registration, and a duplicate of it.
		register("abc", "secret1", UserAccountLoginException.CODE_ACCOUNT_PASSWORD_LENGTH);
		register("bad name!", "secret1", UserAccountLoginException.CODE_ACCOUNT_FORMAT_ERROR);
		register("rpcuser1", "secret1", 0);
		register("rpcuser1", "secret2", UserAccountLoginException.CODE_ACCOUNT_ALREADY_EXISTS);

		MockHttpSession session = new MockHttpSession();
		// The second password was never stored for rpcuser1, so this login fails with the
		// credential error code.
		JSONObject wrong = call(session, "other.login", "[{\"account\":\"rpcuser1\",\"password\":\"secret2\"}]");
		assertEquals(UserAccountLoginException.CODE_ACCOUNT_CREDENTIAL_ERROR, wrong.getJSONObject("error").getInt("code"));

		JSONObject login = call(session, "other.login", "[{\"account\":\"rpcuser1\",\"password\":\"secret1\"}]");
		String token = login.getJSONObject("result").getString("token");
		SSOService sso = OTHERTestWebSystem.bean(SSOService.class);
		// The token returned by RPC login is valid in SSOService until logout on the same session.
		assertTrue(sso.isTokenValid(token));

		call(session, "other.logout", "[]");
		assertFalse(sso.isTokenValid(token));
	}
}
