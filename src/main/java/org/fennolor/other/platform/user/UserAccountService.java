/*
 * Extends the gateway contract with servlet-based single sign-on. It covers reading the SSO
 * session from a request and checking a login bean or a name and password. It offers several login
 * overloads, taking a saved token bean, a credential, a login bean with the response, or an
 * account with an optional SSO token and session-ID bean. It also covers logout by request or by
 * token, ending an HttpSession, and relogin by token. getAccountInfo and userAccountExists are
 * redeclared from the gateway with identical signatures.
 */
package org.fennolor.other.platform.user;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.fennolor.other.model.sso.SSOTokenObject;
import org.fennolor.other.model.sso.SSOTokenObjectSaveBean;
import org.fennolor.other.model.user.UserAccount;
import org.fennolor.other.model.user.UserAccountLoginBean;
import org.fennolor.other.model.user.UserAccountLoginCredential;
import org.fennolor.other.model.user.UserAccountLoginException;
import org.fennolor.other.model.user.UserAccountSessionIDBean;

public interface UserAccountService extends UserAccountServiceGateway {

    /**
     * Fixed key strings visible to every implementer and caller; as interface fields they are
     * public static final in any case.
     */
    final public static String ssoTokenDomain = "org.fennolor.other.platform.sso.login";

    final public static String ssoLastCheckTokenDomain = "org.fennolor.other.platform.sso.last_check_token";

    final public static String loginCaptchaCheckDomain = "other.core.user.login.captcha";

    public SSOTokenObject getSSOSession(HttpServletRequest request);

    @Override
    public UserAccount getAccountInfo(String account);

    /**
     * Two validity checks return a boolean instead of throwing, unlike the login overloads.
     */
    public boolean isUserLoginBeanValid(UserAccountLoginBean loginBean);

    public boolean isUserLoginValid(String account, String password);

    public SSOTokenObject login(HttpServletRequest request, SSOTokenObjectSaveBean token) throws UserAccountLoginException;

    public SSOTokenObject login(HttpServletRequest request,
            UserAccountLoginCredential credential) throws UserAccountLoginException;

    public SSOTokenObject login(HttpServletRequest request,
            HttpServletResponse response, UserAccountLoginBean loginBean)
            throws UserAccountLoginException;

    /**
     * The account overloads grow in steps: account alone, then with an SSO token, then with an SSO
     * token and a session-ID bean.
     */
    public SSOTokenObject login(HttpServletRequest request, UserAccount account)
            throws UserAccountLoginException;

    public SSOTokenObject login(HttpServletRequest request, UserAccount account, SSOTokenObject ssoToken)
            throws UserAccountLoginException;

    public SSOTokenObject login(HttpServletRequest request, UserAccount account,
            SSOTokenObject ssoToken, UserAccountSessionIDBean sessionIdBean)
            throws UserAccountLoginException;

    /**
     * Logout by explicit token, alongside the request-only form below.
     */
    public void logout(HttpServletRequest request, String token)
            throws UserAccountLoginException;

    public void logout(HttpServletRequest request)
            throws UserAccountLoginException;

    @Override
    public boolean userAccountExists(String account);

    public void sessionExit(HttpSession session);

    /**
     * Relogin takes a token string and returns the resulting SSO token object, or throws
     * UserAccountLoginException.
     */
    public SSOTokenObject relogin(HttpServletRequest request, String token)
            throws UserAccountLoginException;

}
