/*
 * Carries eleven settings of one service as a mutable bean with plain getters and setters and no
 * checks or logic. Every String stays null, and autoLogin stays false, until its setter runs.
 */
package org.fennolor.other.platform.rpc;

/**
 * What the service registry knows of one service: its hosts, the account to log in with and
 * the application it belongs to.
 */
public class OTHERZooKeeperInfo {

	/**
	 * The plain, debug and release host values are stored side by side, and this class never
	 * derives one from another or picks between them.
	 */
	private String appHost;
	private String appHostDebug;
	private String appHostRelease;
	private String rootHost;
	private String rootHostDebug;
	private String rootHostRelease;
	/**
	 * Username, password, app id and secret are kept as given, and their getters hand them out
	 * unchanged.
	 */
	private String username;
	private String password;
	private String appID;
	private String appSecret;
	private boolean autoLogin;

	public String getAppHost() {
		return appHost;
	}

	public void setAppHost(String appHost) {
		this.appHost = appHost;
	}

	public String getAppHostDebug() {
		return appHostDebug;
	}

	public void setAppHostDebug(String appHostDebug) {
		this.appHostDebug = appHostDebug;
	}

	public String getAppHostRelease() {
		return appHostRelease;
	}

	public void setAppHostRelease(String appHostRelease) {
		this.appHostRelease = appHostRelease;
	}

	public String getRootHost() {
		return rootHost;
	}

	public void setRootHost(String rootHost) {
		this.rootHost = rootHost;
	}

	public String getRootHostDebug() {
		return rootHostDebug;
	}

	public void setRootHostDebug(String rootHostDebug) {
		this.rootHostDebug = rootHostDebug;
	}

	public String getRootHostRelease() {
		return rootHostRelease;
	}

	public void setRootHostRelease(String rootHostRelease) {
		this.rootHostRelease = rootHostRelease;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}
}
