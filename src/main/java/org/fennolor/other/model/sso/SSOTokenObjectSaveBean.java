/*
 * Mapped superclass holding the columns shared with SSOTokenObject: the token as assigned primary
 * key, plus open ID, session type, login server and device ID, each with its own index. The token
 * has no generator, so it must be set before the row is persisted. The fields are protected so the
 * subclass reads token and server directly in equals, hashCode and toJSON.
 */
package org.fennolor.other.model.sso;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.fennolor.other.model.user.UserSessionType;
import org.fennolor.other.platform.rpc.ApiReference;
import org.hibernate.annotations.Index;

@MappedSuperclass
public class SSOTokenObjectSaveBean {

    /**
     * 用户会话的标识。
     * @category 用户会话记录
     */
    @Id
    @Column(name = "token_id")
    @ApiReference("会话Access Token，在会话过期之前，用该Access Token登录系统，均为有效")
    protected String token;

    @ApiReference("在OTHER系统内用户的唯一标识符")
    @Column(name = "user_open_id")
    @Index(name = "idx_open_id")
    protected String openID;

    /**
     * Stored as the constant's name, so reordering UserSessionType constants is harmless while
     * renaming one breaks loading of rows that hold the old name.
     */
    @ApiReference("会话类型")
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    @Index(name="idx_device_type")
    protected UserSessionType sessionType;

    @ApiReference("登录服务器")
    @Index(name = "fld_sso_token_server")
    @Column(name = "token_server")
    protected String server;

    @ApiReference("登录服务器的设备ID")
    @Column(name = "device_id")
    @Index(name = "idx_device_id")
    protected String deviceID;

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getOpenID() {
        return openID;
    }

    public void setOpenID(String openID) {
        this.openID = openID;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public UserSessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(UserSessionType sessionType) {
        this.sessionType = sessionType;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
