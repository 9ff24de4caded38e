package org.fennolor.other.platform.server;

import org.fennolor.other.model.server.OTHERWebServerInfo;

/**
 * this service will just maintain current server's form gateway server and 
 * its secretKey 
 *
 */
public interface ServerInfoService {

	/**
	 * Creates or updates the server record whose host url is hostUrl.
	 */
	public OTHERWebServerInfo saveServerInfo(String hostUrl, String key,
			String type);

	public OTHERWebServerInfo getLocalServerInfoByHostUrl(String name);

}
