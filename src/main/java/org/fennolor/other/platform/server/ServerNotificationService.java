/*
 * Sends a message by mail only, or with desktop interaction too.
 */
package org.fennolor.other.platform.server;

public interface ServerNotificationService {
	
	public void notify(String message);
	
	public void notifyWithInteraction(String message);
}
