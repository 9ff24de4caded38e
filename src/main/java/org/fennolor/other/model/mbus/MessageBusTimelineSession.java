package org.fennolor.other.model.mbus;

import javax.servlet.http.HttpServletRequest;

/**
 * Mutable state for one pending request: the request, the message delivered to it, and whether it
 * was processed or timed out. Both flags start false.
 */
public class MessageBusTimelineSession {

	private boolean					processed	= false;

	private HttpServletRequest		request;

	private AbstractMessageObject	message;

	private boolean					timeout	= false;

	/**
	 * @return the message
	 */
	public AbstractMessageObject getMessage() {
		return message;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(AbstractMessageObject message) {
		this.message = message;
	}

	/**
	 * @return the processed
	 */
	public boolean isProcessed() {
		return processed;
	}

	/**
	 * @param processed
	 *            the processed to set
	 */
	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	/**
	 * @return the request
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * @param request
	 *            the request to set
	 */
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * @return the timeout
	 */
	public boolean isTimeout() {
		return timeout;
	}

	/**
	 * @param timeout
	 *            the timeout to set
	 */
	public void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}

}
