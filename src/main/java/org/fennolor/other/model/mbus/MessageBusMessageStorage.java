/*
 * Persists a bus message for one receiving account as a row that pairs the message's class name
 * with its serialized text, so a reader can rebuild an object of that class. The database
 * generates the row id on insert.
 */
package org.fennolor.other.model.mbus;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.fennolor.other.core.es.IsolatedEntity;
import org.fennolor.other.model.user.UserAccount;

/**
 * A bus message kept for its receiver: the message's class and its JSON.
 */
@Entity
@IsolatedEntity
@Table(name = "message_bus_message_storage")
public class MessageBusMessageStorage {

	/**
	 * IDENTITY generation leaves the id at 0 until the row is inserted.
	 */
	@Id
	@Column(name = "mid")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@Column(name = "m_storage_class")
	private String storageClass;

	/**
	 * Many stored messages can refer to one account; the m_receiver column holds the join key.
	 */
	@ManyToOne
	@JoinColumn(name = "m_receiver")
	private UserAccount receiver;

	@Lob
	@Column(name = "m_storage")
	private String storage;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getStorageClass() {
		return storageClass;
	}

	public void setStorageClass(String storageClass) {
		this.storageClass = storageClass;
	}

	public UserAccount getReceiver() {
		return receiver;
	}

	public void setReceiver(UserAccount receiver) {
		this.receiver = receiver;
	}

	public String getStorage() {
		return storage;
	}

	public void setStorage(String storage) {
		this.storage = storage;
	}
}
