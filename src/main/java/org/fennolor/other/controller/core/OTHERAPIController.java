/*
 * Serves the /api endpoints: a health check, a session-id echo, the JSON-RPC entry point, the
 * server public key, captcha images, login and logout in redirect and JSON styles, and a long-poll
 * message timeline. Before dispatching to the RPC driver, JSON-RPC requests renew the session's
 * SSO state under a lock looked up by access token, and they decrypt the query with the configured
 * key. Replies go back through outputText, which encrypts with that same key. Login and logout
 * delegate to UserAccountService and read the SSO token from the session attribute ssoTokenDomain.
 * The timeline handler registers a MessageBusTimelineSession and waits on the request object's
 * monitor until that session is flagged processed or timed out.
 */
package org.fennolor.other.controller.core;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.fennolor.other.core.multithread.IdMutexProvider;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.system.OTHERWebSystemService;
import org.fennolor.other.core.utils.OTHERControllerUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.core.utils.OTHERWebUtils;
import org.fennolor.other.core.utils.OTHERXssUtils;
import org.fennolor.other.model.mbus.AbstractMessageObject;
import org.fennolor.other.model.mbus.MessageBusTimelineSession;
import org.fennolor.other.model.sso.SSOTokenObject;
import org.fennolor.other.model.user.UserAccountLoginBean;
import org.fennolor.other.model.user.UserAccountLoginException;
import org.fennolor.other.platform.mbus.MessageBusTimelineService;
import org.fennolor.other.platform.rpc.OTHERRPCService;
import org.fennolor.other.platform.server.ServerAccessService;
import org.fennolor.other.platform.sso.SSOService;
import org.fennolor.other.platform.user.UserAccountService;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.jabsorb.JSONRPCResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

@Controller("otherAPIController")
@RequestMapping("/api")
public class OTHERAPIController {

	@Autowired
	private OTHERWebSystemService otherWebSystem;
	@Autowired
	private UserAccountService userAccountService;
	@Autowired
	private SSOService ssoService;
	@Autowired
	private MessageBusTimelineService messageBusTimelineService;
	@Autowired
	private ServerAccessService serverAccessService;
	@Autowired
	private OTHERRPCService otherRPCDriver;


	/**
	 * Lock objects handed out per access token; jsonrpc synchronizes on the one for its token
	 * around prepareSSOSession.
	 */
	private final IdMutexProvider ssoTokenMutexProvider;

public OTHERAPIController() {
		// define sso mutex provider
		ssoTokenMutexProvider = new IdMutexProvider();
	}

	
	
	/**
	 * Writes plain text directly rather than through outputText, so this reply is never encrypted.
	 */
	@RequestMapping("/ping.jsp")
	public void ping(HttpServletRequest request, HttpServletResponse response) {
		// return directly
		OTHERControllerUtils.writeTextResponse(response, "SUCCESS");
	}


	/**
	 * getSession() creates a session when none exists, so this always returns an id.
	 */
	@RequestMapping("/jsessionid.jsp")
	public void jsessionid(HttpServletRequest request, HttpServletResponse response) {
		// return directly
		OTHERControllerUtils.writeTextResponse(response, request.getSession().getId());
	}

	/**
	 * output text, encrypted with the JSON-RPC key when one is configured
	 * 
	 * @param response
	 * @param text
	 */
	public void outputText(HttpServletResponse response, String text) {
		// An empty key means encryption is switched off and text is sent as is.
		if (OTHERStringUtils.isEmpty(otherWebSystem.getKeyForJSONRPCEncrypt())) {
			OTHERControllerUtils.writeTextResponse(response, text);
		} else {
			try {
				// Sends the text encrypted with the JSON-RPC key and Base64 encoded.
				OTHERControllerUtils.writeTextResponse(response,
						OTHERStringUtils.encryptBase64String(text, otherWebSystem.getKeyForJSONRPCEncrypt()));
			} catch (Exception ex) {
				// If encryption throws, the unencrypted text is sent instead, so a client may
				// receive either form.
				OTHERControllerUtils.writeTextResponse(response, text);
			}
		}
	}

	/**
	 * this will renew client user account session
	 * 
	 * @param request
	 * @param accessToken
	 */
	private SSOTokenObject prepareSSOSession(final HttpServletRequest request, final String accessToken) {
		// check session
		Object ssoObject = request.getSession().getAttribute(UserAccountService.ssoTokenDomain);
		// Stays null unless the session already holds a token object; it is what gets returned
		// when no relogin happens.
		SSOTokenObject ssoSessionObject = null;
		boolean requireSessionUpdate = false;

		// ssoLastCheckTokenDomain holds the last token a relogin was tried for. Seeing that token
		// again returns the session's token object with no new relogin, even when that earlier
		// attempt threw; the object may then be null or the older one.
		if (OTHERStringUtils.isNotEmpty(accessToken) && accessToken
				.equals(request.getSession().getAttribute(UserAccountService.ssoLastCheckTokenDomain))) {
			return (SSOTokenObject) ssoObject;
		}

		// With no stored token object and no access token the caller is anonymous, so the result
		// is null.
		if (ssoObject == null) {
			if (OTHERStringUtils.isEmpty(accessToken)) {
				return null;
			}

			requireSessionUpdate = true;
		} else {
			ssoSessionObject = (SSOTokenObject) ssoObject;
			// The same token as the stored one changes nothing. A different non-empty token forces
			// a relogin, and an empty token keeps the stored session. Example: the session holds A
			// and the request brings B, so relogin(B) runs.
			if (OTHERStringUtils.isNotEmpty(ssoSessionObject.getToken())
					&& ssoSessionObject.getToken().equals(accessToken)) {
				// accesstoken same with session
				// no need to renew session for no diff
				// no need to proceed
			} else {
				if (OTHERStringUtils.isNotEmpty(accessToken)) {
					requireSessionUpdate = true;
				}
			}
		}

		if (requireSessionUpdate) {
			OTHERWebSystemInstance.log("relogin for sso token");
			// Recorded before the relogin, so each token is tried at most once per session even if
			// relogin throws.
			request.getSession().setAttribute(UserAccountService.ssoLastCheckTokenDomain, accessToken);

			try {
				// Any Throwable from relogin is logged and turned into a null result.
				return userAccountService.relogin(request, accessToken);
			} catch (Throwable ex) {
				OTHERWebSystemInstance.log(ex);
				return null;
			}
		}

		// Only reached with no update, so this is the stored object, which the null check above
		// guarantees is non-null here.
		return ssoSessionObject;
	}


	@RequestMapping(value = "/jsonrpc.jsp", method = RequestMethod.POST)
	public void jsonrpc(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "query", required = true) String query,
			@RequestParam(value = "access_token", required = false) String accessToken,
			@RequestParam(value = "callback", required = false) String callback,
			@RequestParam(value = "parallel", required = false, defaultValue = "false") boolean parallel,
			@RequestParam(value = "format", required = false, defaultValue = "json") String format) {
		// The returned token is used only for the debug log; the useful effect is the session
		// update inside prepareSSOSession.
		if (OTHERStringUtils.isNotEmpty(accessToken)) {
			final IdMutexProvider.Mutex mutex = ssoTokenMutexProvider.getMutex(accessToken);
			synchronized (mutex) {
				SSOTokenObject ssoToken = prepareSSOSession(request, accessToken);

				if (otherWebSystem.isDebugEnabled() && ssoToken == null) {
					OTHERWebSystemInstance.log("sso token expired");
				}
			}
		}


		long rpcProfilerStart = System.currentTimeMillis();

		String queryInput = query;

		// check encode
		if (OTHERStringUtils.isNotEmpty(otherWebSystem.getKeyForJSONRPCEncrypt())) {
			try {
				// A decryption failure falls back to the raw query, so both encrypted and plain
				// queries are accepted.
				queryInput = OTHERStringUtils.decryptBase64String(query, otherWebSystem.getKeyForJSONRPCEncrypt());
			} catch (Exception ex) {
				queryInput = query;
			}
		}
		// Parsed outside the try block, so a malformed query escapes this handler instead of
		// producing the JSON error body below.
		JSONObject queryJSON = new JSONObject(queryInput);

		if (otherWebSystem.isDebugEnabled()) {
			OTHERWebSystemInstance.log("jsonrpc request : \n" + queryJSON.toString(4) + " start");
		}

		try {
			// check if is muilt part , assign as parallel
			if (request instanceof MultipartHttpServletRequest
					|| OTHERStringUtils.isNotEmpty(request.getParameter("file"))) {
				// Multipart uploads and requests with a file parameter are always run with
				// parallel set, whatever the client sent.
				parallel = true;
			}

			final JSONRPCResult result = otherRPCDriver.jsonrpc(request, response, queryJSON, parallel);

			switch (format) {
				case "xml":
					// TODO xml transform
					break;
				case "json":
				// Any format other than xml is answered as JSON.
				default:
					// assign to output stream
					if (OTHERStringUtils.isEmpty(callback) || !isValidCallbackName(callback)) {
						outputText(response, result.toString());
					} else {
						// wrapper with callback
						outputText(response, callback + "(" + result.toString() + ")");
					}
			}

			if (otherWebSystem.isDebugEnabled()) {
				OTHERWebSystemInstance
						.log("jsonrpc request : \n" + queryJSON.toString(4) + " finished , time consumed : "
								+ (System.currentTimeMillis() - rpcProfilerStart));
			}

			// For a non-zero error code the result is re-parsed to reach error.trace, which is
			// logged piece by piece after splitting on the given separators.
			if (result.getErrorCode() != 0) {
				// print stack trace
				JSONObject errorResult = new JSONObject(result.toString());
				OTHERWebSystemInstance.log("jsonrpc error (" + result.getErrorCode() + ") " + "\n");
				for (final String trace : OTHERStringUtils.split(errorResult.getJSONObject("error").optString("trace"),
						"\n\t")) {
					OTHERWebSystemInstance.log(trace);
				}
			}

		} catch (Throwable ex) {
			// TODO return error raw
			final JSONObject error = new JSONObject();
			// The error body carries the request id and the exception message, and it goes through
			// the same callback and encryption path as a success.
			error.put("id", queryJSON.opt("id"));
			error.put("error", ex.getMessage());

			if (OTHERStringUtils.isEmpty(callback) || !isValidCallbackName(callback)) {
				outputText(response, error.toString());
			} else {
				// wrapper with callback
				outputText(response, callback + "(" + error.toString() + ")");
			}

			if (otherWebSystem.isDebugEnabled()) {
				OTHERWebSystemInstance
						.log("jsonrpc request : \n" + queryJSON.toString(4) + " finished , time consumed : "
								+ (System.currentTimeMillis() - rpcProfilerStart));
				OTHERWebSystemInstance.log(ex);
			}
		}
	}

	/**
	 * check that a jsonp callback is a plain (optionally dotted) javascript
	 * function name
	 * 
	 * @param callback
	 */
	private static boolean isValidCallbackName(final String callback) {
		// Accepts dot-separated identifiers: jQuery1_cb and a.b.c pass, while a..b, 1cb and a(1)
		// fail.
		return callback.matches("[A-Za-z_$][0-9A-Za-z_$]*(\\.[A-Za-z_$][0-9A-Za-z_$]*)*");
	}

	@RequestMapping("/getkey.jsp")
	public void otherPublicKeyFetch(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		final JSONObject json = new JSONObject();
		// The public exponent and modulus are sent as hexadecimal strings under e and m.
		json.put("e", otherWebSystem.getServerPublicKey().getPublicExponent().toString(16));
		json.put("m", otherWebSystem.getServerPublicKey().getModulus().toString(16));
		OTHERControllerUtils.writeJSONResponse(response, json);
	}

	/**
	 * The captcha is keyed by the caller's session id, and h sets the image height with a default
	 * of 50.
	 */
	@RequestMapping(value = "/single_captcha.jsp", method = RequestMethod.GET)
	public void getCaptcha(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "t", required = false, defaultValue = "0") long t,
			@RequestParam(value = "h", required = false, defaultValue = "50") int height)
			throws IOException, Exception {
		/* no other keys need so send Session ID */
		serverAccessService.imageCaptchaHttpRequest(request, response, request.getSession().getId(), height);
	}

	@RequestMapping(value = "/captcha.jsp", method = RequestMethod.GET)
	public void getCaptcha(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "t", required = false, defaultValue = "0") long t,
			@RequestParam(value = "h", required = false, defaultValue = "50") int height,
			@RequestParam(value = "id", required = true) String id) throws IOException, Exception {
		// Same image captcha, but keyed by the id the client supplies instead of the session id.
		serverAccessService.imageCaptchaHttpRequest(request, response, id, height);
	}

	@RequestMapping("/oauth2_authorize.jsp")
	public ModelAndView oauth2PlatformLogin(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "clientid", required = true) String clientid,
			@RequestParam(value = "redirect_uri", required = true) String redirect,
			@RequestParam(value = "response_type", required = true) String responseType) throws Exception {
		// TODO: oauth2 authorize request
		throw new RuntimeException();
	}

	@RequestMapping(value = "/platform_logout.jsp")
	public void otherPlatformLogoutPost(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "redirect", required = false) String redirect) throws IOException {

		// Logout works from the token object stored in the session; without one, the handler only
		// redirects.
		final SSOTokenObject stoken = (SSOTokenObject) request.getSession()
				.getAttribute(UserAccountService.ssoTokenDomain);

		if (stoken != null) {
			try {
				userAccountService.logout(request, stoken.getToken());

				// Cookies named after the token's domain are expired by sending them back with
				// max-age 0.
				for (final Cookie ck : request.getCookies()) {
					if (ck.getName().equals(stoken.getDomain())) {
						ck.setMaxAge(0);
						response.addCookie(ck);
					}
				}
			} catch (Throwable e) {
				// no action
			}
		}

		// Any failure during logout is ignored, and the redirect happens either way.
		if (OTHERStringUtils.isEmpty(redirect)) {
			response.sendRedirect(OTHERWebSystemInstance.hostAddress);
		} else {
			response.sendRedirect(OTHERXssUtils.filter(redirect));
		}
	}

	@RequestMapping(value = "/platform_login.jsp", method = RequestMethod.POST)
	public void otherPlatformLoginPost(HttpServletRequest request, HttpServletResponse response,
			final UserAccountLoginBean bean) throws Exception {

		try {
			final SSOTokenObject theSession = userAccountService.login(request, response, bean);

			String redirect = null;
			// When getDomainFromUrl yields null, the redirect must be a single-slash path: /home
			// passes, but //example.org/x and home fall back to hostAddress. Otherwise its host
			// must equal the host of hostAddress, ignoring case.
			String redirectHost = OTHERWebUtils.getDomainFromUrl(bean.getRedirect());

			// the session token goes along, so only a path of this server or its own host is
			// followed
			if (OTHERStringUtils.isEmpty(bean.getRedirect()) || (redirectHost == null ? !bean.getRedirect().matches("/([^/\\\\].*)?")
					: !redirectHost.equalsIgnoreCase(OTHERWebUtils.getDomainFromUrl(OTHERWebSystemInstance.hostAddress)))) {
				redirect = OTHERWebSystemInstance.hostAddress;
			} else {
				redirect = bean.getRedirect();
			}

			// The new SSO token is added to the target URL as the sid parameter.
			response.sendRedirect(OTHERWebUtils.updateUrlParameter(OTHERXssUtils.filter(redirect), "sid",
					theSession.getToken()));
		} catch (UserAccountLoginException ex) {
			String redirect = null;

			// On a failed login the target is the bean's error URL, else the Referer header, else
			// hostAddress; the lowercased failure message goes in as the error parameter.
			if (OTHERStringUtils.isEmpty(bean.getError())) {
				redirect = request.getHeader("Referer");

				if (OTHERStringUtils.isEmpty(redirect)) {
					redirect = OTHERWebSystemInstance.hostAddress;
				}
			} else {
				redirect = bean.getError();
			}

			response.sendRedirect(
					OTHERWebUtils.updateUrlParameter(OTHERXssUtils.filter(redirect), "error", ex.getMessage().toLowerCase()));
		}
	}

	@RequestMapping(value = "/ajax_relogin.jsp")
	public void otherAjaxRelogin(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "access_token", required = false) String accessToken) {
		final JSONObject json = new JSONObject();

		try {
			// A null relogin is reported as TOKEN_EXPIRED, and a login exception reports its own
			// message; other exceptions propagate.
			final SSOTokenObject relogin = userAccountService.relogin(request, accessToken);

			if (relogin == null) {
				json.put("result", "ERROR");
				json.put("msg", "TOKEN_EXPIRED");
			} else {
				json.put("result", "SUCCESS");
				json.put("token", relogin.getToken());
			}
		} catch (UserAccountLoginException ex) {
			json.put("result", "ERROR");
			json.put("msg", ex.getMessage());
		}

		OTHERControllerUtils.writeJSONResponse(response, json);
	}


	@RequestMapping(value = "/ajax_login.jsp", method = RequestMethod.POST)
	public void otherPlatformLogin(HttpServletRequest request, HttpServletResponse response,
			final UserAccountLoginBean bean) throws JSONException {
		final JSONObject json = new JSONObject();

		try {
			// The catch order matters: login failures report their message, a JSONException is
			// reported as INVALID_KEY, and anything else is logged and its message returned.
			final SSOTokenObject ssoToken = userAccountService.login(request, response, bean);

			json.put("result", "SUCCESS");
			json.put("token", ssoToken.toJSON());
			// The redirect is echoed unchanged for the client to follow.
			json.put("redirect", bean.getRedirect());
		} catch (UserAccountLoginException ex) {
			// account or password wrong
			json.put("result", "ERROR");
			json.put("error", ex.getMessage());
		} catch (final JSONException e2) {
			// json error
			json.put("result", "ERROR");
			json.put("error", "INVALID_KEY");
		} catch (Throwable ex3) {
			OTHERWebSystemInstance.log(ex3);
			json.put("result", "ERROR");
			json.put("error", ex3.getMessage());
		}

		OTHERControllerUtils.writeJSONResponse(response, json);
	}

	@RequestMapping(value = "/ajax_logout.jsp")
	public void otherPlatformLogout(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		final JSONObject json = new JSONObject();
		final SSOTokenObject stoken = (SSOTokenObject) request.getSession()
				.getAttribute(UserAccountService.ssoTokenDomain);

		// SUCCESS is reported whenever the session held a token, even if logout itself threw.
		if (stoken != null) {
			try {
				userAccountService.logout(request, stoken.getToken());

				for (final Cookie ck : request.getCookies()) {
					if (ck.getName().equals(stoken.getDomain())) {
						ck.setMaxAge(0);
						response.addCookie(ck);
					}
				}
			} catch (Throwable e) {
				// no action
			}

			json.put("result", "SUCCESS");
		} else {
			json.put("result", "NOT_LOGIN");
		}

		OTHERControllerUtils.writeJSONResponse(response, json);
	}

	/**
	 * Status codes used by the timeline are -1 for TOKEN_EXPIRED, -2 for REQUEST_TIMEOUT and -3
	 * for REQUEST_REFRESH. The format is matched case-insensitively; xml gives
	 * <timeline><error>…</error><status>-1</status></timeline>.
	 */
	public void otherMessageTimelineStatusCode(HttpServletResponse response, String error, int status, String format)
			throws JSONException, IOException {
		if (format.toLowerCase().equals("json")) {
			final JSONObject json = new JSONObject();
			json.put("status", status);
			json.put("error", error);
			OTHERControllerUtils.writeJSONResponse(response, json);
		} else if (format.toLowerCase().equals("xml")) {
			final Document doc = DocumentHelper.createDocument();

			final OutputFormat of = OutputFormat.createPrettyPrint();
			of.setEncoding("utf-8");

			final Element root = doc.addElement("timeline");
			root.addElement("error").setText(error);
			root.addElement("status").setText(Integer.toString(status));

			final XMLWriter writer = new XMLWriter(response.getWriter(), of);
			writer.write(doc);
			writer.close();
		} else {
			// Unknown formats get plain text instead of a status structure.
			OTHERControllerUtils.writeTextResponse(response, "INVALID_FORMAT");
		}
	}

	@RequestMapping(value = "/timeline.jsp")
	public void otherMessageTimeline(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "s", required = false) String token,
			@RequestParam(value = "f", defaultValue = "json", required = false) String format,
			@RequestParam(value = "t", required = false, defaultValue = "0") long timestamp)
			throws JSONException, IOException, Exception {
		SSOTokenObject stoken = null;

		/*
		 * check token valid
		 */
		if (!OTHERStringUtils.isNotEmpty(token) || !ssoService.isTokenValid(token)) {
			// remove session anyway ...
			if (OTHERStringUtils.isNotEmpty(token)) {
				// A token that is present but no longer valid also has its timeline session
				// removed.
				messageBusTimelineService.removeSession(token);
			}
			otherMessageTimelineStatusCode(response, "TOKEN_EXPIRED", -1, format);
			return;
		}

		// Both flags start false because the wait loop below watches them.
		final MessageBusTimelineSession session = new MessageBusTimelineSession();
		session.setProcessed(false);
		session.setRequest(request);
		session.setTimeout(false);

		// register timeline
		boolean result = false;

		if (OTHERStringUtils.isEmpty(token)) {
			// cookie session
			result = messageBusTimelineService.registerSession(stoken.getToken(), session);
		} else {
			result = messageBusTimelineService.registerSession(token, session);
		}

		// wait
		synchronized (request) {
			// If registration failed, result is false and the wait is skipped.
			while (!session.isProcessed() && !session.isTimeout() && result) {
				try {
					request.wait();
				} catch (final InterruptedException e) {
					// keep waiting
				}
			}
		}

		// Timeout is checked before the message, so a timed-out session never returns a message.
		if (session.isTimeout()) {
			// timeout
			otherMessageTimelineStatusCode(response, "REQUEST_TIMEOUT", -2, format);
			return;
		} else {
			// request will holding or error done
			final AbstractMessageObject message = session.getMessage();

			// A session that ends without a message gets REQUEST_REFRESH.
			if (message == null) {
				// refresh
				otherMessageTimelineStatusCode(response, "REQUEST_REFRESH", -3, format);
				return;
			} else {
				// The message is rendered by the timeline service in the requested format and
				// written as text.
				OTHERControllerUtils.writeTextResponse(response,
						messageBusTimelineService.getSessionOutput(session, format));
			}
		}
	}
}
