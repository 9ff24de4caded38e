/*
 * JPA entity for one server_sequences row: a generated id, indexed key, application id and
 * local-server columns, plus a value, an index and a time. toJSON exposes only key, value,
 * timestamp and the index under the name step, leaving out id, appID and the local server.
 */
package org.fennolor.other.model.utils;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Index;
import org.json.JSONObject;

@Entity
@Table(name = "server_sequences")
public class ServerSequence
{

	/**
	 * Assigned by the database identity column on insert; as a primitive it reads 0 until then.
	 */
	@Id
	@Column(name = "sid")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long			id;

	/**
	 * The Hibernate Index annotations name indexes that apply when the schema is generated from
	 * these mappings.
	 */
	@Index(name = "idx_server_param_server_seq_key")
	@Column(name = "seq_key")
	private String seqKey;

	@Index(name = "idx_seq_app_id")
	@Column(name = "seq_app_id")
	private String appID;

	/**
	 * The host address of the server that keeps the sequence.
	 */
	@Index(name = "idx_seq_local_server")
	@Column(name = "seq_local_server")
	private String theLocalServer;

	@Column(name = "seq_value")
	private long			value;

	@Column(name = "seq_index")
	private int				seqIndex;

	@Column(name = "seq_time")
	private long			timestamp;

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put("key", seqKey);
		json.put("value", value);
		json.put("timestamp", timestamp);
		// seqIndex is published under the key step, so JSON readers must look for that name.
		json.put("step", seqIndex);
		return json;
	}


	public String getTheLocalServer() {
		return theLocalServer;
	}

	public void setTheLocalServer(String theLocalServer) {
		this.theLocalServer = theLocalServer;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public int getSeqIndex()
	{
		return seqIndex;
	}

	public void setSeqIndex(int seqIndex)
	{
		this.seqIndex = seqIndex;
	}

	public String getSeqKey()
	{
		return seqKey;
	}

	public void setSeqKey(String seqKey)
	{
		this.seqKey = seqKey;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public long getValue()
	{
		return value;
	}

	public void setValue(long value)
	{
		this.value = value;
	}

}
