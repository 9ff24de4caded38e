/*
 * An unchecked exception that carries only a message.
 */
package org.fennolor.other.core.data.exception;

public class OTHERACLException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OTHERACLException(String message) {
		super(message);
	}
}
