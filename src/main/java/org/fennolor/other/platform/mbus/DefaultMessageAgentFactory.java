/*
 * Spring service that creates a new DefaultMessageAgent for each adapter and route pair and keeps
 * no state between calls.
 */
package org.fennolor.other.platform.mbus;

import org.fennolor.other.model.mbus.MessageRouteInfo;
import org.springframework.stereotype.Service;

@Service
public class DefaultMessageAgentFactory implements MessageAgentFactory {

    @Override
    public MessageAgent buildMessageAgent(MessageBusAdapter adapter, MessageRouteInfo routeInfo) {
        return new DefaultMessageAgent(adapter, routeInfo);
    }
}
