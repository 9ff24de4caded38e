/*
 * Persists one parameter's setting for one server: the current value, its default and the name of
 * the class the value is read as, all kept as strings. The server and key columns each carry their
 * own index, so rows can be found by either one.
 */
package org.fennolor.other.model.utils;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

/**
 * The value of a @ServerEnv parameter on one server (theLocalServer is its host address), with
 * its default and the class it is read as.
 */
@Entity
@Table(name = "server_env_param")
public class ServerEnvParam {

	/**
	 * IDENTITY generation leaves the id at 0 until the row is inserted.
	 */
	@Id
	@Column(name = "spid")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Index(name = "idx_server_env_param_local_server")
	@Column(name = "sp_local_server")
	private String theLocalServer;

	@Index(name = "idx_server_env_param_key")
	@Column(name = "sp_key")
	private String paramKey;

	/**
	 * The value and the default may each hold up to 4000 characters; longer text does not fit the
	 * column.
	 */
	@Column(name = "sp_value", length = 4000)
	private String paramValue;

	@Column(name = "sp_default_value", length = 4000)
	private String defaultValue;

	/**
	 * The class is kept only as a name, so turning paramValue back into that type is up to the
	 * code that reads the row.
	 */
	@Column(name = "sp_class")
	private String paramClass;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTheLocalServer() {
		return theLocalServer;
	}

	public void setTheLocalServer(String theLocalServer) {
		this.theLocalServer = theLocalServer;
	}

	public String getParamKey() {
		return paramKey;
	}

	public void setParamKey(String paramKey) {
		this.paramKey = paramKey;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getParamClass() {
		return paramClass;
	}

	public void setParamClass(String paramClass) {
		this.paramClass = paramClass;
	}
}
