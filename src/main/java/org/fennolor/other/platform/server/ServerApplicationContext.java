/*
 * Exposes the server application tied to the current call.
 */
package org.fennolor.other.platform.server;

import org.fennolor.other.model.server.ServerApplication;

public interface ServerApplicationContext {

	public ServerApplication getApplication();
	
}
