package org.fennolor.other.platform.mbus;

import org.fennolor.other.model.mbus.MessageBusSessionBean;

/**
 * RPC interface provided for RPC access
 *
 */
public interface MessageBusTimelineServiceGateway {

	/**
	 * Channel void receiveText(MessageBusSessionBean session,String... text)
	 * 
	 * @param session
	 * @param text
	 */
	public void receiveText(MessageBusSessionBean session,String... text);
}
