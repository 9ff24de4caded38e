/*
 * An unchecked exception that carries only a message and no cause.
 */
package org.fennolor.other.core.data.exception;

public class OTHEROperationNotSupported extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OTHEROperationNotSupported(String message) {
		super(message);
	}
}
