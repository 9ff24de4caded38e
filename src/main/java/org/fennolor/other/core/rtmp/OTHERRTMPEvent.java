package org.fennolor.other.core.rtmp;

/**
 * Four connection outcomes the driver reports, each with its own listener set.
 */
public enum OTHERRTMPEvent {
	ASYNC_ERROR, IO_ERROR, CONNECT_SUCCESS, CONNECT_CLOSE
}
