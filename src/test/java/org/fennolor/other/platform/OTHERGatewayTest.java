/*
 * Drives the web gateway's JSP endpoints through OTHERTestWebSystem, using mock requests tied to a
 * mock session, and reads back text or JSON. The covered flows are session and captcha, login,
 * relogin, logout and redirects, long-poll timeline messages, JSON-RPC with callbacks and
 * encryption, the captcha demanded after repeated failures, and the scheduled purge of SSO tokens.
 * Tests that log in share one account, registered on first use inside a transaction. Every test
 * builds its own MockHttpSession, so session state does not leak between tests.
 */
package org.fennolor.other.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.fennolor.other.OTHERTestWebSystem;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.system.OTHERWebSystemService;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.model.user.UserAccountLoginException;
import org.fennolor.other.platform.server.ServerAccessService;
import org.fennolor.other.platform.user.UserAccountRegisterService;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class OTHERGatewayTest {

	/**
	 * Takes the params as alternating name/value pairs: "id", "login" becomes id=login. An odd
	 * count throws ArrayIndexOutOfBoundsException on the last name.
	 */
	private static MockHttpServletResponse serve(MockHttpSession session, String method, String path, String... params) throws Exception {
		MockHttpServletRequest request = OTHERTestWebSystem.request(method, path);
		request.setSession(session);
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		return OTHERTestWebSystem.serve(request);
	}

	/**
	 * Parses the whole response body as one JSON object, so a non-JSON answer fails here with a
	 * JSONException.
	 */
	private static JSONObject json(MockHttpSession session, String method, String path, String... params) throws Exception {
		return new JSONObject(serve(session, method, path, params).getContentAsString());
	}

	private static final String USER = "gatewayuser";
	private static final String PASSWORD = "gateway-secret";

	/**
	 * An account of the gateway tests, registered once.
	 */
	private static String userPassword() {
		// Registration runs in a transaction. Checking for the account first lets every test call
		// this without hitting an already-exists failure after the first one.
		OTHERTestWebSystem.inTransaction(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				UserAccountRegisterService register = OTHERTestWebSystem.bean(UserAccountRegisterService.class);
				try {
					if (!register.userAccountExists(USER)) {
						register.registerUserAccount(USER, PASSWORD, true, false);
					}
				} catch (UserAccountLoginException e) {
					// The checked login exception is wrapped because the callback cannot declare
					// it.
					throw new IllegalStateException(e);
				}
				return null;
			}
		});
		return PASSWORD;
	}

	@Test
	public void sessionAndCaptchaAnswerTheSession() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// The jsessionid endpoint answers with the bare id of the session it was called with.
		assertEquals(session.getId(), serve(session, "GET", "/api/jsessionid.jsp").getContentAsString());
		MockHttpServletResponse image = serve(session, "GET", "/api/captcha.jsp", "id", "login");
		// The captcha answer must decode as an image with a positive width, not just any bytes.
		assertTrue(ImageIO.read(new ByteArrayInputStream(image.getContentAsByteArray())).getWidth() > 0);
		// The expected text is read from the session under a key that ends with the captcha id
		// passed as "id".
		String answer = (String) session.getAttribute("org.fennolor.other.captcha.text.login");
		MockHttpServletRequest check = OTHERTestWebSystem.request("GET", "/");
		check.setSession(session);
		ServerAccessService access = OTHERTestWebSystem.bean(ServerAccessService.class);
		// The check is built on the same session but is not served, so isCaptchaValid reads the
		// captcha stored there.
		assertFalse(access.isCaptchaValid(check, "login", answer + "x"));
		// A fresh captcha is fetched before the right answer is tried, so the right answer is
		// checked against newly stored text.
		serve(session, "GET", "/api/captcha.jsp", "id", "login");
		answer = (String) session.getAttribute("org.fennolor.other.captcha.text.login");
		assertTrue(access.isCaptchaValid(check, "login", answer));
		// The same correct answer fails a second time: a captcha passes only once.
		assertFalse(access.isCaptchaValid(check, "login", answer));
	}

	@Test
	public void accountLogsInRelogsAndLogsOut() throws Exception {
		String password = userPassword();
		String admin = USER;
		MockHttpSession session = new MockHttpSession();
		// With a wrong password the login call still answers JSON, with result ERROR rather than
		// an HTTP failure.
		JSONObject wrong = json(session, "POST", "/api/ajax_login.jsp", "account", admin, "password", password + "x");
		assertEquals("ERROR", wrong.getString("result"));

		JSONObject login = json(session, "POST", "/api/ajax_login.jsp", "account", admin, "password", password);
		assertEquals(login.toString(), "SUCCESS", login.getString("result"));
		String token = login.getJSONObject("token").getString("token");
		// The login is tied to the session: checkLoginStatus on the same session reports the
		// account.
		assertEquals(admin, json(session, "POST", "/api/jsonrpc.jsp", "query", "{\"id\":1,\"method\":\"other.checkLoginStatus\",\"params\":[]}")
				.getJSONObject("result").getString("account"));

		// The relogin uses a brand-new session carrying only the token, and it returns that same
		// token.
		JSONObject relogin = json(new MockHttpSession(), "GET", "/api/ajax_relogin.jsp", "access_token", token);
		assertEquals("SUCCESS", relogin.getString("result"));
		assertEquals(token, relogin.getString("token"));

		assertEquals("SUCCESS", json(session, "GET", "/api/ajax_logout.jsp").getString("result"));
		// A second logout on the now-logged-out session reports NOT_LOGIN.
		assertEquals("NOT_LOGIN", json(session, "GET", "/api/ajax_logout.jsp").getString("result"));

		// The redirect already has a query, so sid is appended with "&", giving
		// ...home?a=1&sid=...
		MockHttpServletResponse redirected = serve(new MockHttpSession(), "POST", "/api/platform_login.jsp", "account", admin, "password", password,
				"redirect", "http://localhost:18080/home?a=1");
		assertTrue(redirected.getRedirectedUrl(), redirected.getRedirectedUrl().startsWith("http://localhost:18080/home?a=1&sid="));
		// the token goes to this server alone
		MockHttpServletResponse outside = serve(new MockHttpSession(), "POST", "/api/platform_login.jsp", "account", admin, "password", password,
				"redirect", "http://elsewhere.example/home");
		// A redirect to another host is replaced by this server's own address, so the sid goes
		// only there.
		assertTrue(outside.getRedirectedUrl(), outside.getRedirectedUrl().startsWith("http://localhost:18080?sid="));
		// A relative path is kept and gets "?sid=" because it has no query yet.
		assertTrue(serve(new MockHttpSession(), "POST", "/api/platform_login.jsp", "account", admin, "password", password, "redirect", "/home")
				.getRedirectedUrl().startsWith("/home?sid="));
		// With a bad password, the login redirects to the "error" URL with an error parameter
		// instead of redirecting with a sid.
		MockHttpServletResponse refused = serve(new MockHttpSession(), "POST", "/api/platform_login.jsp", "account", admin, "password", "nothing",
				"error", "http://localhost:18080/login");
		assertTrue(refused.getRedirectedUrl(), refused.getRedirectedUrl().startsWith("http://localhost:18080/login?error="));
	}

	@Test
	public void timelineAnswersTheBusAndRefusesUnknownTokens() throws Exception {
		String password = userPassword();
		final MockHttpSession session = new MockHttpSession();
		final String token = json(session, "POST", "/api/ajax_login.jsp", "account", USER, "password", password)
				.getJSONObject("token").getString("token");
		// The one-element array carries the poll response out of the anonymous thread.
		final MockHttpServletResponse[] poll = new MockHttpServletResponse[1];
		Thread waiting = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					poll[0] = serve(session, "GET", "/api/timeline.jsp", "s", token);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		waiting.start();
		JSONObject sent = new JSONObject();
		// PING is sent again every 200 ms while the poll is still open, up to 50 rounds (about 10
		// seconds). The test therefore does not depend on the poll being registered before the
		// first send.
		for (int i = 0; i < 50 && waiting.isAlive(); i++) {
			sent = json(session, "POST", "/api/jsonrpc.jsp", "query", "{\"id\":2,\"method\":\"mbus.receiveText\",\"params\":[[\"*:PING\"]]}");
			waiting.join(200);
		}
		// The final join bounds the wait. If the poll never answered, poll[0] stays null and the
		// PONG assertion fails with a NullPointerException.
		waiting.join(10000);
		assertFalse(sent.toString(), sent.has("error"));
		assertEquals("PONG", new JSONObject(poll[0].getContentAsString()).getJSONObject("body").getString("text"));

		// An unknown token answers at once with status -1 instead of holding the poll open.
		JSONObject expired = json(session, "GET", "/api/timeline.jsp", "s", "no-such-token");
		assertEquals(-1, expired.getInt("status"));
		// With f=xml, the same refusal comes back as XML with a status element.
		assertTrue(serve(session, "GET", "/api/timeline.jsp", "s", "no-such-token", "f", "xml").getContentAsString().contains("<status>-1</status>"));

		// A callback parameter wraps the JSON answer as cb.done({...}), JSONP style.
		String wrapped = serve(session, "POST", "/api/jsonrpc.jsp", "query", "{\"id\":3,\"method\":\"other.ping\",\"params\":[]}", "callback", "cb.done")
				.getContentAsString();
		assertTrue(wrapped, wrapped.startsWith("cb.done({") && wrapped.endsWith("})"));
	}

	@Test
	public void rpcRegistersDescribesTheServerAndReadsEncryptedQueries() throws Exception {
		MockHttpSession session = new MockHttpSession();
		JSONObject registered = json(session, "POST", "/api/jsonrpc.jsp", "query", "{\"id\":4,\"method\":\"other.register\",\"params\":[\"rpcregister1\",\"secret1\"]}");
		assertFalse(registered.toString(), registered.has("error"));
		// The account created by the anonymous RPC register call is looked up directly through the
		// register service.
		assertTrue(OTHERTestWebSystem.bean(UserAccountRegisterService.class).userAccountExists("rpcregister1"));
		JSONObject info = json(session, "POST", "/api/jsonrpc.jsp", "query", "{\"id\":5,\"method\":\"other.getServerInfo\",\"params\":[]}");
		assertEquals("http://localhost:18080", info.getJSONObject("result").getString("hosturl"));

		// The service bean is a Spring AOP proxy; the setter is on the target instance, so the
		// test unwraps it first.
		OTHERWebSystemInstance system = (OTHERWebSystemInstance) ((Advised) OTHERTestWebSystem.bean(OTHERWebSystemService.class)).getTargetSource().getTarget();
		system.setKeyForJSONRPCEncrypt("gateway-key");
		try {
			// With a key set, the query is sent encrypted and Base64-encoded, and the answer must
			// be decrypted with the same key before it parses.
			String query = OTHERStringUtils.encryptBase64String("{\"id\":6,\"method\":\"other.ping\",\"params\":[]}", "gateway-key");
			String answer = serve(session, "POST", "/api/jsonrpc.jsp", "query", query).getContentAsString();
			assertEquals("SUCCESS", new JSONObject(OTHERStringUtils.decryptBase64String(answer, "gateway-key")).getString("result"));
		} finally {
			// The key is reset to empty in finally, so later tests send plain queries even if an
			// assertion above fails.
			system.setKeyForJSONRPCEncrypt("");
		}
	}

	@Test
	public void repeatedFailuresRequireTheCaptcha() throws Exception {
		String password = userPassword();
		MockHttpSession session = new MockHttpSession();
		// Six failed logins from one client address come before the captcha is demanded.
		for (int i = 0; i < 6; i++) {
			assertEquals("ERROR", login(session, password + "x", null).getString("result"));
		}
		// After those failures, even the right password is refused with INVALID_CAPTCHA when no
		// captcha is sent.
		assertEquals("INVALID_CAPTCHA", login(session, password, null).getString("error"));
		serve(session, "GET", "/api/single_captcha.jsp");
		// single_captcha stores its answer under a key ending in the session id rather than a
		// caller-given id.
		String answer = (String) session.getAttribute("org.fennolor.other.captcha.text." + session.getId());
		assertEquals("SUCCESS", login(session, password, answer).getString("result"));
	}

	/**
	 * Logs in with an explicit captcha parameter and a fixed forwarded address, so failures from
	 * other tests' requests do not count here.
	 */
	private static JSONObject login(MockHttpSession session, String password, String captcha) throws Exception {
		MockHttpServletRequest request = OTHERTestWebSystem.request("POST", "/api/ajax_login.jsp");
		request.setSession(session);
		// the failures are counted for this client address alone
		request.addHeader("X-Forwarded-For", "192.0.2.7");
		request.addParameter("account", USER);
		request.addParameter("password", password);
		if (captcha != null) {
			request.addParameter("captcha", captcha);
		}
		return new JSONObject(OTHERTestWebSystem.serve(request).getContentAsString());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void theScheduledPurgeRemovesExpiredTokens() throws Exception {
		final org.fennolor.other.platform.sso.SSOService sso = OTHERTestWebSystem.bean(org.fennolor.other.platform.sso.SSOService.class);
		final String token = OTHERTestWebSystem.inTransaction(new TransactionCallback<String>() {
			@Override
			public String doInTransaction(TransactionStatus status) {
				// The token's lifetime is 1; the 20 ms sleep lets it lapse before the purge.
				return sso.addToken("org.fennolor.other.platform.sso.login", USER, "uuid-expiring", "http://localhost:18080", 1).getToken();
			}
		});
		Thread.sleep(20);
		// The token DAO is fetched by bean name so the test can count rows directly, bypassing the
		// service's own checks.
		org.fennolor.other.core.dao.CommonDao<?> tokens = (org.fennolor.other.core.dao.CommonDao<?>) OTHERTestWebSystem.start().getBean("ssoTokenObjectDao");
		assertEquals(1, tokens.count("token = ?", token));
		// clearSession purges the expired token, so the row count drops from 1 to 0.
		sso.clearSession();
		assertEquals(0, tokens.count("token = ?", token));

		// a token without a lifetime never expires: it is found and kept
		final String lasting = OTHERTestWebSystem.inTransaction(new TransactionCallback<String>() {
			@Override
			public String doInTransaction(TransactionStatus status) {
				return sso.addToken("org.fennolor.other.platform.sso.login", USER, "uuid-lasting", "http://localhost:18080", 0).getToken();
			}
		});
		sso.clearSession();
		assertTrue(sso.isTokenValid(lasting));
		assertEquals(lasting, sso.getLocalTokenObject(lasting).getToken());
	}
}
