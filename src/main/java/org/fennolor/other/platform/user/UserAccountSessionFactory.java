package org.fennolor.other.platform.user;

import org.fennolor.other.model.sso.SSOTokenObject;
import org.fennolor.other.model.user.UserAccount;
import org.fennolor.other.model.user.UserClientInfo;
import org.fennolor.other.model.user.UserSessionSupport;

/**
 * Using to create user session for UserSessionSupport
 *
 * @param <Tp> session class
 */
public interface UserAccountSessionFactory<Tp extends UserSessionSupport> {
    /**
     * @return the account domain refers to the same UserSessionSupport
     */
    String getAccountDomain();

    /**
     * init the session support
     *
     * @param client client info
     * @return session
     */
    Tp init(UserClientInfo client, UserAccount account, SSOTokenObject token) throws Exception;

    /**
     * Destroy the session
     *
     * @param session sesion info
     */
    void exit(Tp session) throws Exception;

    /**
     * The class of the session objects this factory creates. The result of init is stored in the
     * HTTP session under getAccountDomain().
     */
    Class<Tp> getSessionObjectClass();
}
