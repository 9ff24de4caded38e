/*
 * Bean holding a single ServerApplication reference, set and read through a plain setter and
 * getter.
 */
package org.fennolor.other.model.server;

public class ServerApplicationAwareBean {
	
	private ServerApplication	application;

	public ServerApplication getApplication() {
		return application;
	}

	public void setApplication(ServerApplication application) {
		this.application	= application;
	}

}
