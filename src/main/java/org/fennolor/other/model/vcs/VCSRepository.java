/*
 * JPA entity for a vcs_repository row holding a repository's name, path, original and store
 * servers, an int version and a last-update time, with a generated id. It also carries a JGit
 * FileRepository handle that is neither persisted nor handled by Jackson, so a loaded or
 * deserialized instance has it null until setFrepo is called.
 */
package org.fennolor.other.model.vcs;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.eclipse.jgit.storage.file.FileRepository;
import org.hibernate.annotations.Index;

@Entity
@Table(name = "vcs_repository")
public class VCSRepository implements Serializable
{
	/**
	 * Generated by the database identity column on insert, so it is 0 until the row is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "vcsr_id")
	private long				id;

	@Index(name = "idx_vcs_repository_name")
	@Column(name = "vcsr_name")
	private String				name;

	@Index(name = "idx_vcs_repository_vcsr_original_server")
	@Column(name = "vcsr_original_server")
	private String				originalServer;

	@Column(name = "vcsr_path")
	private String				path;

	/**
	 * Defaults to 0 for a new instance, being a primitive int.
	 */
	@Column(name = "vcsr_cversion")
	private int cversion;

	/**
	 * Stored with both date and time, not the date alone.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "vcsr_lastupdate")
	private Date lastupdate;

	@Index(name = "idx_vcs_repository_vcsr_store_server")
	@Column(name = "vcsr_store_server")
	private String storeServer;
	
	/**
	 * Holds an open repository only in memory; code that needs it must set it after loading.
	 */
	@Transient
	@JsonIgnore
	private FileRepository frepo;
	
	
	public FileRepository getFrepo() {
		return frepo;
	}

	public void setFrepo(FileRepository frepo) {
		this.frepo = frepo;
	}

	public Date getLastupdate() {
		return lastupdate;
	}

	public void setLastupdate(Date lastupdate) {
		this.lastupdate = lastupdate;
	}
	
	
	public int getCversion() {
		return cversion;
	}

	public String getStoreServer() {
		return storeServer;
	}

	public void setStoreServer(String storeServer) {
		this.storeServer = storeServer;
	}

	public void setCversion(int cversion) {
		this.cversion = cversion;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}
	

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getOriginalServer()
	{
		return originalServer;
	}

	public void setOriginalServer(String originalServer)
	{
		this.originalServer = originalServer;
	}


	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	
	
}
