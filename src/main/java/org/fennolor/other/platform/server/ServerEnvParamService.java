/*
 * Declares listing, reading and writing server environment parameters by key, and triggering a
 * pre-initialization event with given parameters.
 */
package org.fennolor.other.platform.server;

import java.util.List;
import java.util.Map;

import org.fennolor.other.model.utils.ServerEnvParam;

public interface ServerEnvParamService {
	
	public List<ServerEnvParam> listAllEnvParams();
	
	public ServerEnvParam getEnvParam(String key);
	
	public ServerEnvParam setEnvParam(String key, String value);
	
	public String getEnvParamValue(String key);
	
	public void triggerBeforeInitEvent(Map<String, String> initParams);
	
}
