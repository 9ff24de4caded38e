/*
 * Holds one outgoing mew and the state of the wait for its answer. The JsonIgnore marks keep time,
 * expiry, replies, amends, status and result out of the JSON, so a post carries only play, usage,
 * content and options.
 */
package org.fennolor.other.platform.mewchan;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A mew waiting in the send queue, with what came back for it: replies in time, late amends,
 * the status of the wait (0 waiting, 1 in time, 2 late, 3 too late) and the reply taken.
 */
public class MewToSend {

	public static final long DEFAULT_EXPIRED_TIME = 10000;

	private final Object play;
	private final String usage;
	private final Object content;
	private final MewOptions options;
	private final Date time = new Date();
	/**
	 * Copy-on-write lists let one thread read while another adds a reply or amend.
	 */
	private final List<Mew> replies = new CopyOnWriteArrayList<Mew>();
	private final List<Mew> amends = new CopyOnWriteArrayList<Mew>();
	/**
	 * These fields are volatile, so a status or result set on one thread is seen by a thread that
	 * waits on it.
	 */
	private volatile int status;
	private volatile Mew result;

	public MewToSend(Object play, String usage, Object content, MewOptions options) {
		this.play = play;
		this.usage = usage;
		this.content = content;
		// Without options the mew still gets a fresh id of its own.
		this.options = options == null ? new MewOptions() : options;
	}

	public Object getPlay() {
		return play;
	}

	public String getUsage() {
		return usage;
	}

	public Object getContent() {
		return content;
	}

	public MewOptions getOptions() {
		return options;
	}

	@JsonIgnore
	public Date getTime() {
		return time;
	}

	@JsonIgnore
	public long getExpiredTime() {
		// Every mew returns the same 10000, whatever it is sent with.
		return DEFAULT_EXPIRED_TIME;
	}

	@JsonIgnore
	public List<Mew> getReplies() {
		return replies;
	}

	@JsonIgnore
	public List<Mew> getAmends() {
		return amends;
	}

	@JsonIgnore
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@JsonIgnore
	public Mew getResult() {
		return result;
	}

	public void setResult(Mew result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "MewToSend [usage=" + usage + ", id=" + options.getId() + "]";
	}
}
