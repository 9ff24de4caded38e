package org.fennolor.other.model.mbus;

/**
 * A message on its way through the bus, with the user it concerns.
 */
public class MessageRouteInfo {

	private AbstractMessageObject message;
	private MessageUser user;

	public AbstractMessageObject getMessage() {
		return message;
	}

	public <T extends AbstractMessageObject> T getMessage(Class<T> messageClass) {
		return messageClass.cast(message);
	}

	public void setMessage(AbstractMessageObject message) {
		this.message = message;
	}

	public MessageUser getUser() {
		return user;
	}

	public void setUser(MessageUser user) {
		this.user = user;
	}
}
