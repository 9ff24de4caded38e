/*
 * Application event carrying a text message; ServerNotificationHandlerServiceImpl receives it and
 * passes the message to its mail notification.
 */
package org.fennolor.other.platform.server;

import org.springframework.context.ApplicationEvent;

@SuppressWarnings("serial")
public class ServerNotificationEvent extends ApplicationEvent {
	
	private String message;
	
	public String getMessage() {
		return message;
	}
	
	public ServerNotificationEvent(Object src,String message) {
		super(src);
		this.message=message;
	}

}
