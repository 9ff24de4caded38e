/*
 * Carries a login's account, password and optional host, and inherits the session-id fields of its
 * parent; each field is labeled with @ApiReference.
 */
package org.fennolor.other.model.user;

import org.fennolor.other.platform.rpc.ApiReference;

/**
 * An account and its password; host names the server that checks them (the root server's
 * address logs in at the root).
 */
public class UserAccountLoginCredential extends UserAccountSessionIDBean {

	@ApiReference("账号")
	private String account;
	@ApiReference("密码")
	private String password;
	@ApiReference("登录的服务器")
	private String host;

	public UserAccountLoginCredential() {
	}

	/**
	 * The host stays null.
	 */
	public UserAccountLoginCredential(String account, String password) {
		this.account = account;
		this.password = password;
	}

	/**
	 * Delegates to the two-argument constructor and then sets the host.
	 */
	public UserAccountLoginCredential(String account, String password, String host) {
		this(account, password);
		this.host = host;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * The password is left out of this text, so logging a credential does not print it.
	 */
	@Override
	public String toString() {
		return "UserAccountLoginCredential [account=" + account + ", host=" + host + "]";
	}
}
