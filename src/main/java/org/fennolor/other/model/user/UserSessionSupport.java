/*
 * Mapped superclass for user session records. It links a UserAccount through session_account and
 * keeps the session token, client IP address and port, and creation time. init sets the account
 * and copies token, IP address and port from an SSOTokenObject, so a record built this way mirrors
 * that session row.
 */
package org.fennolor.other.model.user;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.model.sso.SSOTokenObject;
import org.hibernate.annotations.Index;

@MappedSuperclass
public class UserSessionSupport {

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "session_account")
    private UserAccount account;

    /**
     * 会话标记，用于标识用户的登录信息。
     */
    @Column(name = "session_token")
    private String token;

    @JsonIgnore
    @Column(name = "access_ip_address")
    private String accessIpAddress;

    @JsonIgnore
    @Column(name = "access_ip_port")
    private String accessIpPort;

    /**
     * Indexed and set to construction time. When a row is loaded from the table, the stored
     * timestamp replaces this default.
     */
    @JsonIgnore
    @Column(name = "session_cdate")
    @Index(name = "idx_session_cdate")
    @Temporal(TemporalType.TIMESTAMP)
    private Date cdate = new Date();

    /**
     * 通过用户的登录时所处的信息、客户端信息以及用户的账号构建一个用户会话记录
     *
     * @param client 登录时，用户登录的客户端信息。
     * @param account 账号的主要信息记录
     * @param token 会话持久化信息的令牌
     */
    public void init(UserClientInfo client, UserAccount account, SSOTokenObject token) {
        // The token argument must not be null, because its getters are read immediately; cdate
        // keeps its construction-time default.
        this.setAccount(account);
        this.setToken(token.getToken());
        this.setAccessIpAddress(token.getAccessIpAddress());
        this.setAccessIpPort(token.getAccessPort());
    }

    public String getAccessIpAddress() {
        return accessIpAddress;
    }

    public void setAccessIpAddress(String accessIpAddress) {
        this.accessIpAddress = accessIpAddress;
    }

    public String getAccessIpPort() {
        return accessIpPort;
    }

    public void setAccessIpPort(String accessIpPort) {
        this.accessIpPort = accessIpPort;
    }

    public Date getCdate() {
        return cdate;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    public UserAccount getAccount() {
        return account;
    }

    public void setAccount(UserAccount account) {
        this.account = account;
    }

    /**
     * Reads the static host address on each call, so an instance reports the host it is running on
     * now, not the host that created the session.
     */
    public String getHost() {
        return OTHERWebSystemInstance.hostAddress;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
