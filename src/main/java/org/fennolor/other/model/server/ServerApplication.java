package org.fennolor.other.model.server;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

/**
 * An application (tenant) of the server: its id and secret pick it in a request, and a valid one
 * has its own tables. Shared by all applications.
 */
@Entity
@Table(name = "server_application")
public class ServerApplication implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 0 until the row is inserted; the root application is never stored.
	 */
	@Id
	@Column(name = "said")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Index(name = "idx_server_application_app_id")
	@Column(name = "sa_app_id", unique = true)
	private String appID;

	@Column(name = "sa_app_secret")
	private String appSecret;

	@Index(name = "idx_server_application_name")
	@Column(name = "sa_name")
	private String name;

	@Column(name = "sa_valid")
	private boolean valid;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
