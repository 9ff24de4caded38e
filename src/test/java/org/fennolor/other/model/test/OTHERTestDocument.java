/*
 * Stores a titled document in the test_document table. The database assigns the id on insert, so
 * getId returns null until the row is saved.
 */
package org.fennolor.other.model.test;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A document whose versions the tests keep.
 */
@Entity
@Table(name = "test_document")
public class OTHERTestDocument implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String title;

	/**
	 * JPA needs the no-argument constructor to build instances before it fills the fields; tests
	 * use the title constructor.
	 */
	public OTHERTestDocument() {
	}

	public OTHERTestDocument(String title) {
		this.title = title;
	}

	public Long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
