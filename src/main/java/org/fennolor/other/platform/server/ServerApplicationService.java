/*
 * Declares creation, validation and lookup of server applications by ID and secret, listing of
 * valid ones, and copying applications from a remote server, returning the new IDs.
 */
package org.fennolor.other.platform.server;

import java.util.List;

import org.fennolor.other.model.server.ServerApplication;

public interface ServerApplicationService {
	
	public ServerApplication newServerApplication(String name);
	
	public ServerApplication newServerApplication(String name, String appID, String appSecret);
	
	public ServerApplication validateServerApplication(String appID);
	
	public ServerApplication getServerApplication(String appID, String appSecret);
	
	public ServerApplication getServerApplication(String appID);
	
	public List<ServerApplication> listValidApplications();
	
	public List<String> syncApplicationWithRemote();
	
}
