/*
 * Persists one user account in user_account. Each account has a database-generated id, a unique
 * account name and UUID, password and passwordSalty, status flags, creation and last-login dates,
 * and profile text. Server and creation date receive defaults when the object is constructed, so a
 * new account records the host it was created on. The profile is kept as a string and converted to
 * and from a JSONObject on demand. Equality rests on account name and server, not on the generated
 * id.
 */
package org.fennolor.other.model.user;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.fennolor.other.core.es.IsolatedEntity;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.platform.rpc.ApiReference;
import org.hibernate.annotations.Index;
import org.json.JSONException;
import org.json.JSONObject;

@Entity
@IsolatedEntity
@Table(name = "user_account")
@ApiReference(value = "用户账号")
public class UserAccount implements Serializable {

    /**
     * Filled by the database identity column on insert, so it reads 0 on a new object until that
     * object is persisted.
     */
    @Id
    @JsonIgnore
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "uaid")
    private long id;

    /**
     * Unique and non-null in the table. Equals and hashCode also compare server, so objects with
     * the same name but different servers are not equal.
     */
    @JsonIgnore
    @Index(name = "idx_user_account_ua_account")
    @Column(name = "ua_account", unique = true, nullable = false)
    private String account;

    @Index(name = "idx_user_account_ua_uuid")
    @Column(name = "ua_uuid", unique = true, nullable = false)
    private String uuid;

    @JsonIgnore
    @Column(name = "ua_password")
    private String password;

    @JsonIgnore
    @Column(name = "ua_password_salty")
    private String passwordSalty;

    @JsonIgnore
    @Column(name = "ua_is_admin")
    private boolean admin;

    @JsonIgnore
    @Column(name = "ua_is_system")
    private boolean system;

    @JsonIgnore
    @Column(name = "ua_is_expired")
    private boolean expired;

    @JsonIgnore
    @Column(name = "ua_is_forbidden")
    private boolean forbidden;

    /**
     * Takes the value of the static OTHERWebSystemInstance.hostAddress at construction. A later
     * change to that static value does not alter existing objects.
     */
    @JsonIgnore
    @Index(name = "idx_user_account_server")
    @Column(name = "user_account_server")
    private String server = OTHERWebSystemInstance.hostAddress;

    /**
     * Set to construction time, but the DATE mapping keeps only the day, so the time of day is
     * lost once stored.
     */
    @JsonIgnore
    @Temporal(TemporalType.DATE)
    @Column(name = "ua_cdate")
    private Date cdate = new Date();

    @JsonIgnore
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ua_last_login")
    private Date lastLogin;

    /**
     * The column is limited to 400 characters, so the text written by setProfileJSON has to fit
     * within that length.
     */
    @JsonIgnore
    @Column(name = "ua_account_profile", length = 400)
    private String accountProfile;

    @JsonIgnore
    @Column(name = "ua_is_password_expired")
    private boolean passwordExpired;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * 账号的Profile信息
     */
    public String getAccountProfile() {
        return accountProfile;
    }

    public void setAccountProfile(String accountProfile) {
        this.accountProfile = accountProfile;
    }

    public boolean isPasswordExpired() {
        return passwordExpired;
    }

    public void setPasswordExpired(boolean passwordExpired) {
        this.passwordExpired = passwordExpired;
    }

    @JsonIgnore
    public JSONObject getProfileJSON() {
        // Parses the stored text into a new JSONObject on each call. Null or unparsable text
        // yields null, and edits to the returned object are kept only if passed back to
        // setProfileJSON.
        if (accountProfile == null) {
            return null;
        }
        try {
            return new JSONObject(accountProfile);
        } catch (JSONException ex) {
            return null;
        }
    }

    @JsonIgnore
    public void setProfileJSON(JSONObject profile) {
        if (profile == null) {
            // A null profile stores the text of an empty JSON object, so getProfileJSON then
            // returns an empty object rather than null.
            accountProfile = new JSONObject().toString();
        } else {
            accountProfile = profile.toString();
        }
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public Date getCdate() {
        return cdate;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isForbidden() {
        return forbidden;
    }

    public void setForbidden(boolean forbidden) {
        this.forbidden = forbidden;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordSalty() {
        return passwordSalty;
    }

    public void setPasswordSalty(String passwordSalty) {
        this.passwordSalty = passwordSalty;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UserAccount other = (UserAccount) obj;
        // Null-safe: two null names match, but a null against a value does not. Id, uuid and the
        // flags play no part in equality.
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
        // Mixes account and server with multiplier 19, in step with equals. With both null the
        // result is 7*19*19 = 2527.
        int hash = 7;
        hash = 19 * hash + (this.account != null ? this.account.hashCode() : 0);
        hash = 19 * hash + (this.server != null ? this.server.hashCode() : 0);
        return hash;
    }

}
