/*
 * Persists one login session as a row of sso_token_object. The row is keyed by the token inherited
 * from SSOTokenObjectSaveBean, and this class adds expiry, domain, client address, user agent,
 * spare data and account name. Expiry is held as an epoch-millisecond instant: getExpiresIn
 * derives the remaining lifetime from it on each call, and toJSON renders it as a display
 * timestamp. Equality and hashing use domain, account and the inherited server, so the token does
 * not affect them.
 */
package org.fennolor.other.model.sso;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.fennolor.other.core.data.collection.UniqueList;
import org.fennolor.other.core.es.IsolatedEntity;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.platform.rpc.ApiReference;
import org.hibernate.annotations.Index;
import org.json.JSONObject;

/**
 * {@link SSOTokenObject}是OTHER平台的用户的登录会话凭证，当用户登录后，
 * 服务器会生成本地的会话记录{@link SSOTokenObject}，并返回给用户登录后的标记值。
 */
@IsolatedEntity
@ApiReference("SSO单点登录会话记录，用于记录用户登录后在本地维护的会话记录以及用户登录状态")
@Entity
@Table(name = "sso_token_object")
public class SSOTokenObject extends SSOTokenObjectSaveBean {

    /**
     * 会话的过期时间，根据时间戳判定当前会话的有效性。
     *
     * @category 用户会话记录
     */
    @JsonIgnore
    @Index(name = "fld_sso_token_expires_date")
    @Column(name = "token_expires")
    private long expires;

    /**
     * 当前会话所在的域名
     *
     * @category 用户会话记录
     */
    @JsonIgnore
    @Index(name = "fld_sso_token_domain")
    @Column(name = "sso_domain")
    private String domain;

    /**
     * 当前会话的IP地址
     *
     * @category 用户会话记录
     */
    @JsonIgnore
    @Column(name = "access_ip_address")
    private String accessIpAddress;

    /**
     * 当前会话访问的IP端口
     *
     * @category 用户会话记录
     */
    @JsonIgnore
    @Column(name = "access_ip_port")
    private String accessPort;

    /**
     * 当前会话客户端的UA
     *
     * @category 用户会话记录
     */
    @Column(name = "access_user_agent")
    @JsonIgnore
    private String userAgent;

    /**
     * 客户端关联数据，用以备用
     *
     * @category 用户会话记录
     */
    @Column(name = "access_user_data", columnDefinition = "TEXT")
    @JsonIgnore
    private String data;

    /**
     * Account name stored per session. It is one of the three fields equals and hashCode compare,
     * so changing it on an object held in a hash set leaves that object unreachable there.
     */
    @Column(name = "sso_user_account")
    protected String account;

    /**
     * Not persisted, so a session loaded from the table starts with an empty list rather than the
     * values it held when saved.
     */
    @ApiReference("登录后获得的角色的标记")
    @Transient
    protected List<String> sessions = new UniqueList<String>();

    @ApiReference("登录时效的时间（毫秒）")
    @Transient
    protected long expiresIn;

    /**
     * 获取会话剩余的生存时间，其计算方法为会话的过期时间减去当前时间
     *
     * @return 返回剩余可用的时间
     */
    public long getExpiresIn() {
        // Subtracts the current clock from the stored instant. With expires 60000 ms ahead this
        // returns 60000; once that instant has passed, the value is zero or negative.
        return expires - System.currentTimeMillis();
    }

    /**
     * 客户端可以读取但无法设置这个值
     */
    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public List<String> getSessions() {
        return sessions;
    }

    public void setSessions(List<String> sessions) {
        this.sessions = sessions;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getAccessIpAddress() {
        return accessIpAddress;
    }

    public void setAccessIpAddress(String accessIpAddress) {
        this.accessIpAddress = accessIpAddress;
    }

    public String getAccessPort() {
        return accessPort;
    }

    public void setAccessPort(String accessPort) {
        this.accessPort = accessPort;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SSOTokenObject other = (SSOTokenObject) obj;
        // Null-safe comparison: two null domains count as equal, but a null against a value does
        // not. Account and server follow the same pattern.
        if ((this.domain == null) ? (other.domain != null) : !this.domain.equals(other.domain)) {
            return false;
        }
        if ((this.account == null) ? (other.account != null) : !this.account.equals(other.account)) {
            return false;
        }
        if ((this.server == null) ? (other.server != null) : !this.server.equals(other.server)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with multiplier 79, so equal objects get equal
        // hashes. With all three null the result is 3*79*79*79 = 1479117.
        int hash = 3;
        hash = 79 * hash + (this.domain != null ? this.domain.hashCode() : 0);
        hash = 79 * hash + (this.account != null ? this.account.hashCode() : 0);
        hash = 79 * hash + (this.server != null ? this.server.hashCode() : 0);
        return hash;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("expires", OTHERStringUtils.getDefaultTimestampDisplay(new Date(expires)));
            // org.json removes a key whose value is null, so a missing domain, token, account or
            // server leaves that key out of the result.
            json.put("domain", domain);
            json.put("token", token);
            json.put("account", account);
            json.put("server", server);
        } catch (Exception ex) {
            // Any failure is logged at SEVERE and swallowed, and the method still returns the
            // object with whichever keys were added before it.
            Logger.getLogger(SSOTokenObject.class.getName()).log(Level.SEVERE, null, ex);
        }

        return json;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

}
