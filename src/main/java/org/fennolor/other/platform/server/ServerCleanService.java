/*
 * Declares removal of one server application's stored data.
 */
package org.fennolor.other.platform.server;

import org.fennolor.other.model.server.ServerApplication;

public interface ServerCleanService {

	public void clearData(ServerApplication serverApp);
	
}
