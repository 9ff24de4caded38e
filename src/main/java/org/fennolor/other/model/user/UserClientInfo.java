/*
 * Caller information for an authentication request, received as the client argument of
 * UserSessionSupport.init.
 */
package org.fennolor.other.model.user;

import javax.servlet.http.HttpServletRequest;

/**
 * 执行认证请求调用方的信息
 */
public class UserClientInfo {

    public UserClientInfo() {
        super();
    }

    public UserClientInfo(HttpServletRequest request) {

    }

}
