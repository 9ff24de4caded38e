/*
 * OTHERRPCException carrying an int code, with named code constants for callers to pass; each
 * constructor takes either a cause or a message together with the code.
 */
package org.fennolor.other.platform.rpc;

public class OTHERRemoteException extends OTHERRPCException {
    public static int SERVER_ERROR = 490;
    public static int PARSE_ERROR = 590;
    public static int METHOD_NOT_FOUND = 591;
    public static int INVALID_PARAMETER = 592;
    public static int OUTPUT_FORMAT_ERROR = 593;

    public OTHERRemoteException(final Throwable ex, final int code) {
        super(ex, code);
    }

    public OTHERRemoteException(final String ex, final int code) {
        super(ex, code);
    }
}
