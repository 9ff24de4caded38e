/*
 * JPA entity for the server_access_action table, recording one access by client IP, timestamp and
 * service domain, with an id generated by the database. Each of the three data columns has its own
 * Hibernate index, so lookups by IP, time or service can use it.
 */
package org.fennolor.other.model.server;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "server_access_action")
public class ServerAccessAction {

	@Id
	@Column(name = "aid")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long	id;

	@Index(name = "idx_access_ip")
	@Column(name = "access_ip")
	private String	accessIP;

	/**
	 * Held as a plain long, not a Date, so the access_date column stores a number rather than a
	 * SQL timestamp.
	 */
	@Index(name = "idx_access_date")
	@Column(name = "access_date")
	private long	accessTimestamp;

	@Index(name = "idx_access_service_domain")
	@Column(name = "access_service_domain")
	private String	accessService;

	public long getAccessTimestamp() {
		return accessTimestamp;
	}

	public void setAccessTimestamp(long accessTimestamp) {
		this.accessTimestamp = accessTimestamp;
	}

	public String getAccessIP() {
		return accessIP;
	}

	public void setAccessIP(String accessIP) {
		this.accessIP = accessIP;
	}

	public String getAccessService() {
		return accessService;
	}

	public void setAccessService(String accessService) {
		this.accessService = accessService;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

}
