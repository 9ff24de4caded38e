/*
 * Declares the single sign-on token operations: checking and looking up stored tokens, creating or
 * updating them through overloads that differ in which values the caller supplies, removing them,
 * announcing added tokens, purging expired ones, and registering the domains for which tokens may
 * be issued.
 */
package org.fennolor.other.platform.sso;

import javax.servlet.http.HttpServletRequest;

import org.fennolor.other.model.sso.SSOTokenObject;
import org.fennolor.other.model.user.UserSessionType;

public interface SSOService {

	boolean isTokenValid(String token);

	SSOTokenObject getLocalTokenObject(String tokenKey);

	SSOTokenObject addToken(HttpServletRequest request, String token, String domain,
			String account, String userID, String server, long expires, UserSessionType type,
			String deviceID);

	SSOTokenObject addToken(HttpServletRequest request, String domain,
			String account, String userID, String server, long expires);

	SSOTokenObject addToken(String domain, String account,
			String userID, String server, long expires);

	SSOTokenObject addToken(String domain, String account, String userID,
			long expires);

	void removeToken(String tokenString);

	void publishRootServerAddTokenChain(SSOTokenObject theTokenObject);

	void clearSession();

	void registerTokenDomain(String domain);

}
