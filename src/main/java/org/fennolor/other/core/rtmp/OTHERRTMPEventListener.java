package org.fennolor.other.core.rtmp;

/**
 * Callback the driver invokes with the event that a listener was registered for.
 */
public interface OTHERRTMPEventListener {
	void onEvent(OTHERRTMPEvent event);
}
