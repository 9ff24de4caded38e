package org.fennolor.other.model.mbus;

import java.io.Serializable;

/**
 * Who a message comes from or goes to, and the host it is on.
 */
public class MessageUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String userID;
	private final String host;

	public MessageUser(String userID, String host) {
		this.userID = userID;
		this.host = host;
	}

	public String getUserID() {
		return userID;
	}

	public String getHost() {
		return host;
	}
}
