package org.fennolor.other.platform.server;

/**
 * indicator bean to inform isolated service load
 * factor, numbers multiplied with these two numbers, will get final load indicator.
 */
public interface ServiceLoadIndicator {
	
	/**
	 * get the unique domain string to identify how many loads of this service
	 */
	public String getDomain();
	
	/**
	 * how many loads currently.
	 */
	public int getLoad();

	/**
	 * the estimated factor
	 */
	public float getFactor();
	
	/**
	 * for a specified domain, service capacity is the specified value 
	 * of load.
	 */
	public int getCapacity();
}
