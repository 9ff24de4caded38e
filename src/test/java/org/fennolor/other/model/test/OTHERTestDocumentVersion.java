/*
 * Maps one stored version of an OTHERTestDocument for the version-storage contract: the data as a
 * large text column, a string key id, the version date in doc_version, and a removed flag. The
 * link to the document row is a plain join column, and Hibernate is told to create no foreign key
 * for it. Version rows can therefore stay after their document row is deleted.
 */
package org.fennolor.other.model.test;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.fennolor.other.core.data.VersionStorageObject;
import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * A stored version of a test document; it outlives the document, so it has no foreign key.
 */
@Entity
@Table(name = "test_document_version")
public class OTHERTestDocumentVersion implements VersionStorageObject<OTHERTestDocument> {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	/**
	 * With NotFound IGNORE, a doc_key that points at no document row loads as a null key instead
	 * of failing the load.
	 */
	@ManyToOne
	@JoinColumn(name = "doc_key")
	@ForeignKey(name = "none")
	@NotFound(action = NotFoundAction.IGNORE)
	private OTHERTestDocument key;
	/**
	 * Lob maps the version's data to a large text column, so it is not limited by the default
	 * string column length.
	 */
	@Lob
	private String data;
	private String keyid;
	@Column(name = "doc_version")
	private Date version;
	private boolean removed;

	public OTHERTestDocument getKey() {
		return key;
	}

	public void setKey(OTHERTestDocument key) {
		this.key = key;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getKeyid() {
		return keyid;
	}

	public void setKeyid(String keyid) {
		this.keyid = keyid;
	}

	public void setVersion(Date version) {
		this.version = version;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}
}
