/*
 * Pairs a session type with a device ID, matching the sessionType and deviceID fields of
 * SSOTokenObjectSaveBean.
 */
package org.fennolor.other.model.user;

import org.fennolor.other.platform.rpc.ApiReference;

public class UserAccountSessionIDBean {

    /**
     * Defaults to API with the no-argument constructor. The two-argument constructor overwrites
     * it, even with null.
     */
    @ApiReference("会话类型")
    private UserSessionType sessionType = UserSessionType.API;

    @ApiReference("登录的设备ID")
    private String deviceID;

    public UserAccountSessionIDBean() {
    }

    public UserAccountSessionIDBean(UserSessionType type, String deviceID) {
        this.sessionType = type;
        this.deviceID = deviceID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public UserSessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(UserSessionType sessionType) {
        this.sessionType = sessionType;
    }
}
