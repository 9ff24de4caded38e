/*
 * Spring application event that carries a registered UserAccount together with the remote login
 * session token.
 */
package org.fennolor.other.model.user;

import org.fennolor.other.model.sso.SSOTokenObjectSaveBean;
import org.springframework.context.ApplicationEvent;

public class UserAccountRemoteRegisterEvent extends ApplicationEvent {

    private final UserAccount account;
    private final SSOTokenObjectSaveBean remoteToken;

    public SSOTokenObjectSaveBean getRemoteToken() {
        return remoteToken;
    }

    public UserAccount getAccount() {
        return account;
    }

    /**
     * @param source 事件触发的机制
     * @param account 注册的用户账号
     * @param remoteToken 远程登录的会话令牌
     */
    public UserAccountRemoteRegisterEvent(Object source, UserAccount account, SSOTokenObjectSaveBean remoteToken) {
        // The base class rejects a null source with IllegalArgumentException, so a source must be
        // given; account and token cannot change after this.
        super(source);
        this.account = account;
        this.remoteToken = remoteToken;
    }

}
