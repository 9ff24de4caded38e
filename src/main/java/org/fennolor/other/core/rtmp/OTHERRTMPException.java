package org.fennolor.other.core.rtmp;

/**
 * Checked exception whose message is a short code such as URL_IS_EMPTY.
 */
public class OTHERRTMPException extends Exception {
	public OTHERRTMPException(String ex) {
		super(ex);
	}
}
