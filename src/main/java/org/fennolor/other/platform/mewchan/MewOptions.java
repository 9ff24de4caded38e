package org.fennolor.other.platform.mewchan;

import java.util.UUID;

/**
 * The options of a mew: a fresh unique id, the id of the mew it answers and whether it wants a
 * reply.
 */
public class MewOptions {

	private String id = UUID.randomUUID().toString();
	private String follow;
	private boolean requireReply;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFollow() {
		return follow;
	}

	public void setFollow(String follow) {
		this.follow = follow;
	}

	public boolean isRequireReply() {
		return requireReply;
	}

	public void setRequireReply(boolean requireReply) {
		this.requireReply = requireReply;
	}
}
