/*
 * Authenticates users and keeps their single sign-on tokens, HTTP session state and cookies in
 * step, with a root server able to confirm or carry out logins for other servers. Every login path
 * ends in the four-argument login(request, account, oldToken, sessionID), which checks the
 * account, stores a token through SSOService, starts one session per registered session factory
 * and publishes a UserAccountLoginEvent. Failed password logins are counted through
 * ServerAccessService, and the cookie-setting login asks for a captcha once too many failures have
 * built up. Logout and sessionExit undo the same state in reverse: factory sessions first, then
 * the token.
 */
package org.fennolor.other.platform.user;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.fennolor.other.core.dao.CommonDao;
import org.fennolor.other.core.system.OTHERWebSystemExportService;
import org.fennolor.other.core.system.OTHERWebSystemInitializeEvent;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.system.OTHERWebSystemService;
import org.fennolor.other.core.utils.OTHERPasswordUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.core.utils.OTHERWebUtils;
import org.fennolor.other.model.sso.SSOTokenObject;
import org.fennolor.other.model.sso.SSOTokenObjectSaveBean;
import org.fennolor.other.model.user.UserAccount;
import org.fennolor.other.model.user.UserAccountLoginBean;
import org.fennolor.other.model.user.UserAccountLoginCredential;
import org.fennolor.other.model.user.UserAccountLoginException;
import org.fennolor.other.model.user.UserAccountRemoteRegisterEvent;
import org.fennolor.other.model.user.UserAccountSessionIDBean;
import org.fennolor.other.model.user.UserClientInfo;
import org.fennolor.other.model.user.UserSessionSupport;
import org.fennolor.other.model.user.UserSessionType;
import org.fennolor.other.model.utils.ServerEnv;
import org.fennolor.other.platform.rpc.OTHERAutowired;
import org.fennolor.other.platform.rpc.OTHERRemoteException;
import org.fennolor.other.platform.server.ServerAccessService;
import org.fennolor.other.platform.sso.SSOService;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as "userAccountService"; the HTTP session listener looks the bean up by this exact
 * name, so renaming it breaks session cleanup.
 */
@Service("userAccountService")
public final class UserAccountServiceImpl implements UserAccountService, UserAccountServiceGateway,
        ApplicationListener<OTHERWebSystemInitializeEvent>, ApplicationContextAware {

    @Autowired
    OTHERWebSystemService otherWebSystem;

    @Autowired
    private CommonDao<UserAccount> userAccountDao;
    @Autowired
    private CommonDao<SSOTokenObject> ssoTokenObjectDao;

    @Autowired
    private SSOService ssoService;

    @Autowired
    private ServerAccessService serverAccessService;

    @Autowired
    private UserAccountSessionFactoryService userAccountSessionFactoryService;

    @Autowired
    private UserAccountRegisterService userAccountRegisterService;

    /**
     * Lifetime of every token this class issues, in milliseconds, and also the source of the
     * remember-me cookie age: 7200000 ms / 1000 = 7200 seconds.
     */
    @ServerEnv(key = "other.core.user.login_expire_limit", defaultVal = "7200000")
    private long loginExpireLimit = 2 * 60 * 60 * 1000;//default is 2 hours

    /**
     * Chooses which helper in OTHERWebUtils derives the login cookie's domain from the host
     * address.
     */
    @ServerEnv(key = "other.core.user.login_token_cross_domain", defaultVal = "false")
    private boolean loginTokenCrossDomain = false;

    /**
     * Number of counted failed logins after which the cookie-setting login requires a valid
     * captcha.
     */
    @ServerEnv(key = "other.core.user.login_captcha_check_limit", defaultVal = "5")
    private int loginCaptchaCheckLimit;
    /**
     * Window passed together with the limit to checkAccessExceeds when deciding whether a captcha
     * is required.
     */
    @ServerEnv(key = "other.core.user.login_captcha_check_time_limit", defaultVal = "43200000")
    private long loginCaptchaCheckTimeLimit;

    /**
     * Client for the root server, used to forward credential logins, confirm unknown tokens,
     * mirror new tokens and pass on logouts; this server only calls it when it is not the root
     * itself.
     */
    @OTHERAutowired(name = "other")
    private OTHERWebSystemExportService rootServerAPI;

    /**
     * Resolves the local account behind a token issued elsewhere, matching on the token's open ID
     * as the account UUID and creating a non-admin, non-system account on first sight.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    private UserAccount getUserAccountByRemoteToken(SSOTokenObjectSaveBean remoteToken) throws UserAccountLoginException {
        UserAccount remoteAccount = getAccountInfoByUUID(remoteToken.getOpenID());
        if (remoteAccount == null) {
            // The new account records the issuing server from the token rather than the local
            // host.
            remoteAccount = userAccountRegisterService.registerUserAccountByUUID(remoteToken.getOpenID(),
                    remoteToken.getServer(), false, false, false);
            OTHERWebSystemInstance.log("register remote account : " + remoteToken.getOpenID());
            // Listeners hear of an account only when it is newly created here, not on later logins
            // by the same user.
            applicationContext.publishEvent(new UserAccountRemoteRegisterEvent(this, remoteAccount, remoteToken));
        }
        return remoteAccount;
    }

    /**
     * Logs in with a token presented by another server: a token already stored locally is reused
     * as it is, while an unknown one must first be confirmed by the root server and then stored
     * locally.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public SSOTokenObject login(HttpServletRequest request, SSOTokenObjectSaveBean remoteToken) throws UserAccountLoginException {
        // checking remote login token
        if (OTHERStringUtils.isEmpty(remoteToken.getToken()) ||
                OTHERStringUtils.isEmpty(remoteToken.getOpenID()) ||
                OTHERStringUtils.isEmpty(remoteToken.getServer())
                ) {
            // All three of token, open ID and server must be present before any lookup is done.
            throw new UserAccountLoginException("Token Not Found", UserAccountLoginException.CODE_REMOTE_LOGIN_ERROR);
        }
        SSOTokenObject oldToken = ssoTokenObjectDao.findOne("token = ?", remoteToken.getToken());
        if (oldToken == null) {
            // the token is not known locally, so it has to be confirmed by the root server
            SSOTokenObject confirmedToken = null;
            // On the root server confirmedToken stays null, so a token it does not already hold is
            // always rejected; a remote failure is logged and likewise ends in rejection.
            if (!otherWebSystem.isRootServer()) {
                try {
                    confirmedToken = rootServerAPI.checkLoginToken(remoteToken.getToken());
                } catch (OTHERRemoteException ex) {
                    OTHERWebSystemInstance.log(ex);
                }
            }
            // The confirmed token must belong to the same open ID the caller claims, so a valid
            // token cannot be reused under another user's identity.
            if (confirmedToken == null || !remoteToken.getOpenID().equals(confirmedToken.getOpenID())) {
                throw new UserAccountLoginException("Token Not Found", UserAccountLoginException.CODE_REMOTE_LOGIN_ERROR);
            }
            UserAccount remoteUserAccount = getUserAccountByRemoteToken(remoteToken);

            // Stores the token under the caller's own token string and server, so later lookups by
            // that string find it locally.
            oldToken = ssoService.addToken(request, remoteToken.getToken(), ssoTokenDomain,
                    remoteUserAccount.getAccount(), remoteUserAccount.getUuid(), remoteToken.getServer(),
                    loginExpireLimit, remoteToken.getSessionType(), remoteToken.getDeviceID());

            // Passes the stored token as the old token, which makes the core login reuse its token
            // string instead of generating a new one.
            return login(request, remoteUserAccount, oldToken);
        } else {
            // checking login token
            return login(request, getAccountInfo(oldToken.getAccount()), oldToken);
        }
    }

    /**
     * Checks account and password locally, or forwards the credential to the root server when its
     * host names the root; each local failure is recorded against the login captcha domain.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public SSOTokenObject login(HttpServletRequest request, UserAccountLoginCredential bean) throws UserAccountLoginException {
        // check if is auth the server
        SSOTokenObject token;
        // Example: with a root host address of H, a credential whose host is H is forwarded on
        // every server but H's own root, which checks it locally instead.
        if (OTHERStringUtils.isNotEmpty(bean.getHost()) && bean.getHost().equals(otherWebSystem.getRootHostAddress()) && !otherWebSystem.isRootServer()) {
            // twist to the root server
            try {
                SSOTokenObject remoteToken = rootServerAPI.login(bean);
                // The credential itself supplies the session type and device ID for the resulting
                // local session.
                token = login(request, getUserAccountByRemoteToken(remoteToken), remoteToken, bean);
            } catch (Throwable ex) {
                // Any failure, including an account that is expired or forbidden, surfaces as a
                // remote login error.
                throw new UserAccountLoginException(ex, UserAccountLoginException.CODE_REMOTE_LOGIN_ERROR);
            }
        } else {
            if (OTHERStringUtils.isEmpty(bean.getAccount()) || OTHERStringUtils.isEmpty(bean.getPassword())) {
                // Counting this failed attempt is what later makes checkAccessExceeds demand a
                // captcha.
                serverAccessService.access(request, loginCaptchaCheckDomain);
                throw new UserAccountLoginException("ACCOUNT_OR_PASSWORD_EMPTY", UserAccountLoginException.CODE_ACCOUNT_PASSWORD_EMPTY);
            }
            // check account exists
            UserAccount account = userAccountDao.findOne("account=?", bean.getAccount());
            if (account == null) {
                serverAccessService.access(request, loginCaptchaCheckDomain);
                throw new UserAccountLoginException("ACCOUNT_NOT_FOUND", UserAccountLoginException.CODE_ACCOUNT_NOT_FOUND);
            }
            // check password
            if (!OTHERPasswordUtils.isVaild(bean.getPassword(), account.getPasswordSalty(), account.getPassword())) {
                serverAccessService.access(request, loginCaptchaCheckDomain);
                throw new UserAccountLoginException("ACCOUNT_OR_PASSWORD_INVALID", UserAccountLoginException.CODE_ACCOUNT_CREDENTIAL_ERROR);
            }

            // A successful password check resets the failure count, so the captcha requirement
            // lapses after one good login.
            serverAccessService.clearAccess(request, loginCaptchaCheckDomain);
            token = login(request, account, null, bean);
        }
        return token;
    }

    /**
     * Front-end login that adds a captcha gate and writes the token cookie; it is synchronized, so
     * such logins run one at a time per service instance.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public synchronized SSOTokenObject login(HttpServletRequest request, HttpServletResponse resp, UserAccountLoginBean bean) throws UserAccountLoginException {
        // checking captcha
        if (serverAccessService.checkAccessExceeds(request, loginCaptchaCheckDomain, loginCaptchaCheckLimit, loginCaptchaCheckTimeLimit)) {
            // The captcha is only consulted once the failure count has passed
            // loginCaptchaCheckLimit within loginCaptchaCheckTimeLimit.
            if (!serverAccessService.isCaptchaValid(request, bean.getCaptcha())) {
                throw new UserAccountLoginException("INVALID_CAPTCHA", UserAccountLoginException.CODE_INVALID_CAPACHA);
            }
        }

        SSOTokenObject token = login(request, bean);
        if (resp == null) {
            OTHERWebSystemInstance.log("login when response is null");
        } else {
            // The cookie is named after the token's domain and carries the token string, with path
            // "/" so every page of the host sends it back.
            Cookie cok = new Cookie(token.getDomain(), token.getToken());
            cok.setPath("/");
            if (loginTokenCrossDomain) {
                // cross domain
                cok.setDomain(OTHERWebUtils.getHostDomainFromUrl(OTHERWebSystemInstance.hostAddress));
            } else {
                // same domain
                cok.setDomain(OTHERWebUtils.getDomainFromUrl(OTHERWebSystemInstance.hostAddress));
            }
            // Without remember-me the max age is -1, which under the Servlet API makes the browser
            // drop the cookie when it closes.
            if (OTHERStringUtils.isEmpty(bean.getRememberme())) { // session
                cok.setMaxAge(-1);
            } else {// according to the login expire limit
                // With remember-me the cookie lasts as long as the token: 7200000 ms by default
                // gives 7200 seconds.
                cok.setMaxAge(Long.valueOf(loginExpireLimit / 1000).intValue());
            }
            resp.addCookie(cok);
        }

        return token;
    }

    /**
     * Ends the factory sessions first, then removes the token locally, tells the root server and
     * clears the token keys from the HTTP session; an empty token only ends the factory sessions.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void logout(HttpServletRequest request, String token) throws UserAccountLoginException {
        if (request != null) {
            sessionExit(request.getSession());
        }
        if (OTHERStringUtils.isNotEmpty(token)) {
            ssoService.removeToken(token);

            // send to the root server and logout
            if (!otherWebSystem.isRootServer()) {
                try {
                    // The root server is told to log out without being sent the token; a remote
                    // failure is logged and local logout still completes.
                    rootServerAPI.logout();
                } catch (OTHERRemoteException ex) {
                    OTHERWebSystemInstance.log(ex);
                }
            }
            if (request != null) {
                // Removing these keys makes getSSOSessionFromRequest return null for this session
                // afterwards.
                request.getSession().removeAttribute(ssoLastCheckTokenDomain);
                request.getSession().removeAttribute(ssoTokenDomain);
            }
        }
    }

    /**
     * Registers the token domain once the web system has initialized, before tokens are stored in
     * it.
     */
    @Override
    public void onApplicationEvent(final OTHERWebSystemInitializeEvent e) {
        ssoService.registerTokenDomain(ssoTokenDomain);
    }

    @Override
    public UserAccount getAccountInfo(String account) {
        return userAccountRegisterService.getAccountInfo(account);
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public UserAccount registerUserAccount(String account, String password, boolean admin, boolean system) throws UserAccountLoginException {
        return userAccountRegisterService.registerUserAccount(account, password, admin, system);
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public UserAccount registerUserAccountByUUID(String uuid, boolean admin, boolean system) throws UserAccountLoginException {
        // Registers the account as local, with the local host as its server.
        return registerUserAccountByUUID(uuid, OTHERWebSystemInstance.hostAddress, admin, system, false);
    }

    @Override
    public UserAccount registerUserAccountByUUID(String uuid, boolean admin, boolean system, boolean remote) throws UserAccountLoginException {
        // A remote account records the root host as its server, a local one the local host.
        return userAccountRegisterService.registerUserAccountByUUID(uuid,
                remote ? OTHERWebSystemInstance.rootHostAddress : OTHERWebSystemInstance.hostAddress,
                admin, system, remote);
    }

    @Override
    public UserAccount registerUserAccountByUUID(String uuid, String server, boolean admin, boolean system, boolean remote) throws UserAccountLoginException {
        return userAccountRegisterService.registerUserAccountByUUID(uuid, server, admin, system, remote);
    }

    @Override
    public boolean userAccountExistsByUUID(String uuid) {
        // Counts rows with the UUID, so it stays true even if several rows share it.
        return userAccountDao.count("uuid = ?", uuid) != 0;
    }

    @Override
    public boolean userAccountExists(String account) {
        return userAccountRegisterService.userAccountExists(account);
    }

    @Override
    public UserAccount getAccountInfoByUUID(String uuid) {
        return userAccountDao.findOne("uuid = ?", uuid);
    }

    /**
     * An empty client info is used when there is no request, so session factories still get a
     * non-null client.
     */
    private UserClientInfo getClientInfo(HttpServletRequest request) {
        if (request == null) {
            return new UserClientInfo();
        }
        return new UserClientInfo(request);
    }

    /**
     * Reads the token the core login put in the HTTP session; request.getSession() creates a
     * session if none exists, so this returns null rather than failing for a new visitor.
     */
    public static SSOTokenObject getSSOSessionFromRequest(HttpServletRequest request) {
        Object ssoObject = request.getSession().getAttribute(ssoTokenDomain);
        if (ssoObject == null) {
            return null;
        }
        return (SSOTokenObject) ssoObject;
    }

    @Override
    public SSOTokenObject getSSOSession(HttpServletRequest request) {
        return getSSOSessionFromRequest(request);
    }

    @Override
    public SSOTokenObject login(HttpServletRequest request, UserAccount account) throws UserAccountLoginException {
        return login(request, account, null);
    }

    @Override
    public SSOTokenObject login(HttpServletRequest request, UserAccount account, SSOTokenObject oldTokenObject) throws UserAccountLoginException {
        // Defaults to an API session tied to this instance's identifier when the caller gives no
        // session ID.
        return login(request, account, oldTokenObject, new UserAccountSessionIDBean(UserSessionType.API,
                otherWebSystem.getInstanceIdentifier()));
    }

    /**
     * Core login shared by every other path: checks the account, stores the token, rebuilds each
     * factory session, persists the account and records the token in the HTTP session.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public SSOTokenObject login(HttpServletRequest request, UserAccount account, SSOTokenObject oldTokenObject, UserAccountSessionIDBean sessionID) throws UserAccountLoginException {
        if (account != null) {
            // Expired and forbidden accounts are refused before any token or session is created.
            if (account.isExpired()) {
                throw new UserAccountLoginException("ACCOUNT_EXPIRED", UserAccountLoginException.CODE_ACCOUNT_EXPIRED);
            }
            if (account.isForbidden()) {
                throw new UserAccountLoginException("ACCOUNT_IS_FORBIDDEN", UserAccountLoginException.CODE_ACCOUNT_IS_FORBIDDEN);
            }

            // The last-login time is saved only later through mergeObject, after the token and
            // sessions exist.
            account.setLastLogin(new Date());
        }

        SSOTokenObject token = null;
        // With no old token a fresh random UUID becomes the token string, bound to this server's
        // host URL.
        if (oldTokenObject == null) {
            token = ssoService.addToken(//
                    request, UUID.randomUUID().toString(), ssoTokenDomain,
                    account.getAccount(), account.getUuid(), otherWebSystem.getLocalServerInfo().getHosturl(),
                    loginExpireLimit, sessionID == null ? UserSessionType.API : sessionID.getSessionType(),
                    sessionID == null ? otherWebSystem.getInstanceIdentifier()
                            : sessionID.getDeviceID());
        } else {
            // With an old token its string, account, open ID and server are kept, so a relogin or
            // remote login keeps the token the client already holds.
            token = ssoService.addToken(//
                    request, oldTokenObject.getToken(), ssoTokenDomain,
                    oldTokenObject.getAccount(), oldTokenObject.getOpenID(), oldTokenObject.getServer(),
                    loginExpireLimit, sessionID == null ? UserSessionType.API : sessionID.getSessionType(),
                    sessionID == null ? otherWebSystem.getInstanceIdentifier()
                            : sessionID.getDeviceID()
            );
        }

        // init all the factory sessions
        UserClientInfo client = getClientInfo(request);
        // Each registered factory, keyed by account domain, gets a chance to attach its own
        // session object to this login.
        for (Map.Entry<String, UserAccountSessionFactory> factoryEntry : userAccountSessionFactoryService.getSessionFactoryMap().entrySet()) {
            try {
                if (request != null) {
                    // Any session left in the HTTP session from an earlier login under the same
                    // key is ended and removed before a new one is made.
                    Object sessionObject = request.getSession().getAttribute(factoryEntry.getKey());
                    if (sessionObject != null) {
                        try {
                            factoryEntry.getValue().exit((UserSessionSupport) sessionObject);
                            request.getSession().removeAttribute(factoryEntry.getKey());
                        } catch (Exception ex) {
                            OTHERWebSystemInstance.log(ex);
                        }
                    }
                }

                // Called even without a request, but the result can then only be recorded when a
                // request exists.
                UserSessionSupport session = factoryEntry.getValue().init(client, account, token);

                // A session is stored and listed on the token only when it has an account, a host
                // and a token and there is a request to store it in.
                if (session != null && session.getAccount() != null &&
                        !OTHERStringUtils.isEmpty(session.getHost()) &&
                        !OTHERStringUtils.isEmpty(session.getToken()) &&
                        request != null
                        ) {
                    request.getSession().setAttribute(factoryEntry.getKey(), session);
                    token.getSessions().add(factoryEntry.getKey());
                }
            } catch (Throwable ex) {
                // A failing factory is logged and skipped so the other factories and the login
                // itself still go ahead.
                OTHERWebSystemInstance.log(ex);
                continue;
            }
        }
        if (oldTokenObject != null) {
            // Sessions listed on the old token are carried over to the new token object along with
            // those just created.
            token.getSessions().addAll(oldTokenObject.getSessions());
        }
        if (account != null) {
            userAccountDao.mergeObject(account);
        }

        if (request == null) {
            OTHERWebSystemInstance.log("login when request is null");
        } else {
            // This attribute is what getSSOSessionFromRequest and logout(request) read back.
            request.getSession().setAttribute(ssoTokenDomain, token);
        }

        // create remote session
        if (!otherWebSystem.isRootServer()) {
            try {
                // Mirrors the new token to the root server; a failure here is logged and does not
                // undo the local login.
                rootServerAPI.loginWithToken(token);
            } catch (Throwable ex) {
                OTHERWebSystemInstance.log("root remote login failed");
                OTHERWebSystemInstance.log(ex);
            }
        }

        // Published for every successful login path, including relogin and remote logins.
        applicationContext.publishEvent(new UserAccountLoginEvent(this, account, token));

        return token;
    }

    /**
     * Restores a login from a token string, locally if the token is stored here, otherwise by
     * asking the root server and creating the account if needed.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public SSOTokenObject relogin(HttpServletRequest request, String token) throws UserAccountLoginException {
        // checking login token
        SSOTokenObject ssoTokenObject = ssoTokenObjectDao.findObject(token);
        UserAccount userAccount = null;
        if (ssoTokenObject == null) {
            // The root server has nobody else to ask, so an unknown token simply yields null.
            if (otherWebSystem.isRootServer()) {
                return null;
            } else {
                try {
                    ssoTokenObject = rootServerAPI.checkLoginToken(token);

                    // Both an unknown token and a remote failure return null rather than throwing.
                    if (ssoTokenObject == null) {
                        OTHERWebSystemInstance.log("checking token from remote failed : " + token);

                        // checking failed
                        return null;
                    }
                    userAccount = getUserAccountByRemoteToken(ssoTokenObject);
                } catch (OTHERRemoteException ex) {
                    OTHERWebSystemInstance.log(ex);
                    return null;
                }
            }
        } else {
            // check on the local
            userAccount = getAccountInfoByUUID(ssoTokenObject.getOpenID());
        }

        // checking login token
        if (userAccount != null) {
            // Reuses the existing token, so the client's token string stays the same after
            // relogin.
            return login(request, userAccount, ssoTokenObject);
        } else {
            throw new UserAccountLoginException("Account Not Found", UserAccountLoginException.CODE_ACCOUNT_NOT_FOUND);
        }
    }

    /**
     * Overwrites all five flags at once; an unknown account is silently ignored.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void setUserAccountStatus(String account, boolean admin, boolean system, boolean expired, boolean forbidden, boolean passwordExpired) {
        UserAccount acc = getAccountInfo(account);
        if (acc != null) {
            acc.setForbidden(forbidden);
            acc.setExpired(expired);
            acc.setPasswordExpired(passwordExpired);
            acc.setAdmin(admin);
            acc.setSystem(system);
            userAccountDao.mergeObject(acc);
        }
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public String updatePassword(String account, String password, boolean expired) {
        return userAccountRegisterService.updatePassword(account, password, expired);
    }

    /**
     * Repeats the password checks of the credential login without counting failures or issuing a
     * token.
     */
    @Override
    public boolean isUserLoginBeanValid(UserAccountLoginBean bean) {
        // check if is auth the server
        if (OTHERStringUtils.isNotEmpty(bean.getHost()) && bean.getHost().equals(otherWebSystem.getRootHostAddress()) && !otherWebSystem.isRootServer()) {
            // Credentials meant for the root server cannot be checked here, so they count as
            // invalid.
            return false;
        } else {
            if (OTHERStringUtils.isEmpty(bean.getAccount()) || OTHERStringUtils.isEmpty(bean.getPassword())) {
                return false;
            }
            // check account exists
            UserAccount account = getAccountInfo(bean.getAccount());
            if (account == null) {
                return false;
            }
            // check password
            if (!OTHERPasswordUtils.isVaild(bean.getPassword(), account.getPasswordSalty(), account.getPassword())) {
                return false;
            }

            return true;
        }
    }

    /**
     * Takes the token from the HTTP session; the request must not be null here.
     */
    @Override
    public void logout(HttpServletRequest request) throws UserAccountLoginException {
        Object ssoToken = request.getSession().getAttribute(ssoTokenDomain);
        if (ssoToken == null) {
            logout(request, null);
        } else {
            logout(request, ((SSOTokenObject) ssoToken).getToken());
        }
    }

    /**
     * Ends every factory session stored in the given HTTP session, used both by logout and when
     * the container destroys a session.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void sessionExit(HttpSession hsession) {
        for (Map.Entry<String, UserAccountSessionFactory> e : userAccountSessionFactoryService.getSessionFactoryMap().entrySet()) {
            try {
                UserSessionSupport session = (UserSessionSupport) hsession.getAttribute(e.getKey());
                if (session == null) {
                    continue;
                }
                e.getValue().exit(session);
                // Setting the attribute to null removes it under the Servlet API, so a second call
                // finds nothing to end.
                hsession.setAttribute(e.getKey(), null);
            } catch (Exception ex) {
                // One factory failing, including a stored object that is not a session, does not
                // stop cleanup of the others.
                OTHERWebSystemInstance.log(ex);
            }
        }

    }

    /**
     * Same checks as isUserLoginBeanValid without the root-server branch.
     */
    @Override
    public boolean isUserLoginValid(String uaccount, String password) {
        if (OTHERStringUtils.isEmpty(uaccount) || OTHERStringUtils.isEmpty(password)) {
            return false;
        }
        // check account exists
        UserAccount account = getAccountInfo(uaccount);
        if (account == null) {
            return false;
        }
        // check password
        if (!OTHERPasswordUtils.isVaild(password, account.getPasswordSalty(), account.getPassword())) {
            return false;
        }

        return true;
    }


    /**
     * Set by Spring through setApplicationContext and used only to publish the login and
     * remote-register events.
     */
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

}
