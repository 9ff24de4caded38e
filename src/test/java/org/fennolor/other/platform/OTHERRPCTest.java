package org.fennolor.other.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.fennolor.other.OTHERTestWebSystem;
import org.fennolor.other.model.user.UserAccountLoginException;
import org.fennolor.other.platform.sso.SSOService;
import org.fennolor.other.platform.user.UserAccountRegisterService;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class OTHERRPCTest {

	private static JSONObject call(MockHttpSession session, String method, String params) throws Exception {
		MockHttpServletRequest request = OTHERTestWebSystem.request("POST", "/api/jsonrpc.jsp");
		request.setSession(session);
		request.addParameter("query", "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"" + method + "\",\"params\":" + params + "}");
		return new JSONObject(OTHERTestWebSystem.serve(request).getContentAsString());
	}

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
		assertEquals(7, pong.getInt("id"));
		assertEquals("SUCCESS", pong.getString("result"));

		JSONObject refused = call(session, "other.login", "[{\"account\":\"nobody1\",\"password\":\"whatever\"}]");
		assertEquals(UserAccountLoginException.CODE_ACCOUNT_NOT_FOUND, refused.getJSONObject("error").getInt("code"));
		assertTrue(refused.getJSONObject("error").has("msg"));
	}

	@Test
	public void bridgeDescribesTheApiFromItsReferences() throws Exception {
		JSONObject bridge = call(new MockHttpSession(), "other.getRPCBridge", "[]").getJSONObject("result");
		String text = bridge.toString();
		assertTrue(text, text.contains("\"other\""));
		assertTrue(text, text.contains("\"mbus\""));
		assertTrue(text, text.contains("账号已存在"));
		assertTrue(text, text.contains(String.valueOf(UserAccountLoginException.CODE_ACCOUNT_CREDENTIAL_ERROR)));
	}

	@Test
	public void accountsAreRegisteredByTheRulesAndLoginsEndAtLogout() throws Exception {
		register("abc", "secret1", UserAccountLoginException.CODE_ACCOUNT_PASSWORD_LENGTH);
		register("bad name!", "secret1", UserAccountLoginException.CODE_ACCOUNT_FORMAT_ERROR);
		register("rpcuser1", "secret1", 0);
		register("rpcuser1", "secret2", UserAccountLoginException.CODE_ACCOUNT_ALREADY_EXISTS);

		MockHttpSession session = new MockHttpSession();
		JSONObject wrong = call(session, "other.login", "[{\"account\":\"rpcuser1\",\"password\":\"secret2\"}]");
		assertEquals(UserAccountLoginException.CODE_ACCOUNT_CREDENTIAL_ERROR, wrong.getJSONObject("error").getInt("code"));

		JSONObject login = call(session, "other.login", "[{\"account\":\"rpcuser1\",\"password\":\"secret1\"}]");
		String token = login.getJSONObject("result").getString("token");
		SSOService sso = OTHERTestWebSystem.bean(SSOService.class);
		assertTrue(sso.isTokenValid(token));

		call(session, "other.logout", "[]");
		assertFalse(sso.isTokenValid(token));
	}
}
