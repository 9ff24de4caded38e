/*
 * Builds a broadcast agent over all adapters the pool manager holds, paired with the given source
 * adapter and route.
 */
package org.fennolor.other.platform.mbus;

import org.fennolor.other.model.mbus.MessageRouteInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RouteToAllMessageAgentFactory implements MessageAgentFactory {

	@Autowired
	private MessageBusAdpaterPoolManager messageBusAdpaterPoolManager;
	
	@Override
	public MessageAgent buildMessageAgent(MessageBusAdapter adapter, MessageRouteInfo routeInfo) {
		
		// The adapter list is requested from the pool manager on every call rather than held by
		// the factory.
		return new  RouteToAllMessageAgent(this.messageBusAdpaterPoolManager.getAllServices(),adapter,routeInfo);
	}

}
