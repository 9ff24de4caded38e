package org.fennolor.other.platform.rpc;

/**
 * An error that an RPC call hands back to its client with its code.
 */
public class OTHERRPCException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public OTHERRPCException(Throwable cause, int code) {
		super(cause == null ? null : String.valueOf(cause.getMessage()), cause);
		this.code = code;
	}

	public OTHERRPCException(String message, int code) {
		super(String.valueOf(message));
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
