package org.fennolor.other.model.mbus;

import java.io.Serializable;

/**
 * The base of every message on the message bus; written as JSON and XML by Jackson.
 */
public abstract class AbstractMessageObject implements Serializable {

	private static final long serialVersionUID = 1L;

	public AbstractMessageObject() {
	}
}
