package org.fennolor.other.model.user;

/**
 * What a login form sends: the credential, the captcha, whether to remember the login, where to
 * go afterwards and where to go on an error.
 */
public class UserAccountLoginBean extends UserAccountLoginCredential {

	private String captcha;
	private String rememberme;
	private String redirect;
	private String error;

	public String getCaptcha() {
		return captcha;
	}

	public void setCaptcha(String captcha) {
		this.captcha = captcha;
	}

	public String getRememberme() {
		return rememberme;
	}

	public void setRememberme(String rememberme) {
		this.rememberme = rememberme;
	}

	public String getRedirect() {
		return redirect;
	}

	public void setRedirect(String redirect) {
		this.redirect = redirect;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
