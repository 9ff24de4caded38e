package org.fennolor.other.model.mbus;

/**
 * Wraps a message as the body of the document a timeline client reads.
 */
public class AbstractMessageObjectWrapper {

	private AbstractMessageObject body;

	public AbstractMessageObject getBody() {
		return body;
	}

	public void setBody(AbstractMessageObject body) {
		this.body = body;
	}
}
