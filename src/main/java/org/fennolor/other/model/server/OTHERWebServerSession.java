/*
 * Contract for a server session: a token, a server string, a key-value attribute store and a
 * system-session flag.
 */
package org.fennolor.other.model.server;

public interface OTHERWebServerSession {

	public String getToken();

	public String getServer();

	public Object getAttribute(String key);

	public Object setAttribute(String key, Object value);

	public boolean containsAttribute(String key);

	public boolean isSystemSession();

}
