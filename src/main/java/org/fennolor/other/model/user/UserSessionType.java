/*
 * Client kinds for a session, stored by constant name in SSO token rows.
 */
package org.fennolor.other.model.user;

public enum UserSessionType {

    /**
     * 表示网页端的登录
     *
     */
    WEB,
    /**
     * 标识API调用登录
     */
    API,
    /**
     * 标识iOS客户端登录
     */
    IOS,
    /**
     * 标识安卓客户端登录
     */
    ANDROID

}
