/*
 * Spring application event that carries a user account and an SSO token bean from its source to
 * listeners. Both are set once in the constructor and only read afterwards through the getters.
 */
package org.fennolor.other.platform.user;

import org.fennolor.other.model.sso.SSOTokenObjectSaveBean;
import org.fennolor.other.model.user.UserAccount;
import org.springframework.context.ApplicationEvent;

public class UserAccountLoginEvent extends ApplicationEvent {
    private final UserAccount account;

    private final SSOTokenObjectSaveBean token;

    public SSOTokenObjectSaveBean getToken() {

        return token;
    }

    public UserAccount getAccount() {
        return account;
    }

    public UserAccountLoginEvent(Object source, UserAccount account, SSOTokenObjectSaveBean remoteToken) {
        super(source);

        this.account = account;
        // The constructor's remoteToken argument is what getToken later returns.
        this.token = remoteToken;
    }
}
