/*
 * Reports load and capacity for each service domain and for the whole system, plus percentages and
 * the known domains.
 */
package org.fennolor.other.platform.server;

import java.util.Set;

public interface ServerLoadService {

	public int getServiceLoad(String domain);
	public int getServiceCapacity(String domain);
	public float getServiceLoadPercentage(String domain);
	
	public int getSystemLoad();
	public int getSystemCapacity();
	public float getSystemLoadPercentage();
	
	public Set<String> getServiceDomainSet();
	
}
