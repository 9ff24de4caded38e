/*
 * Builds a MessageAgent that answers on a given adapter and route.
 */
package org.fennolor.other.platform.mbus;

import org.fennolor.other.model.mbus.MessageRouteInfo;

public interface MessageAgentFactory {
    
    MessageAgent buildMessageAgent(MessageBusAdapter adapter, MessageRouteInfo routeInfo);
}
