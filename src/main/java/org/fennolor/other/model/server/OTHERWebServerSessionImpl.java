/*
 * Serializable in-memory server session holding a token, a date, a persisted flag and an attribute
 * map. The attribute methods read and write that map directly. The system-session flag is set only
 * at construction: false from the one-argument constructor, and the given value from the
 * two-argument one.
 */
package org.fennolor.other.model.server;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OTHERWebServerSessionImpl implements OTHERWebServerSession, Serializable {

	private String				token;

	/**
	 * Defaults to the time the object is built; setDate can replace it.
	 */
	private Date				date				= new Date();

	private boolean				persisted			= false;

	/**
	 * Every value stored here must itself be serializable for the session to serialize.
	 */
	private Map<String, Object>	serializableMap		= new HashMap<String, Object>();

	private String				server;

	private boolean				systemSession;

	public OTHERWebServerSessionImpl(String server) {
		super();
		this.server			= server;
		this.systemSession	= false;
	}

	public OTHERWebServerSessionImpl(String server, boolean isAdmin) {
		super();
		this.server			= server;
		this.systemSession	= isAdmin;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @param date
	 *            the date to set
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	public Map<String, Object> getSerializableMap() {
		// Returns the live map, so changes made through it are seen by getAttribute and
		// containsAttribute.
		return serializableMap;
	}

	public void setSerializableMap(Map<String, Object> serializableMap) {
		this.serializableMap = serializableMap;
	}

	public String getToken() {
		// Null until setToken is called; neither constructor sets it.
		return token;
	}

	public String getServer() {
		return server;
	}

	public boolean isPersisted() {
		return persisted;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setPersisted(boolean persisted) {
		this.persisted = persisted;
	}

	public Object getAttribute(String key) {
		return this.serializableMap.get(key);
	}

	public Object setAttribute(String key, Object value) {
		// Returns the value previously held under the key, or null if there was none.
		return this.serializableMap.put(key, value);
	}

	public boolean containsAttribute(String key) {
		return this.serializableMap.containsKey(key);
	}

	public boolean isSystemSession() {
		return systemSession;
	}

}
