/*
 * Receives a routed message together with the adapter it came from.
 */
package org.fennolor.other.platform.mbus;

import org.fennolor.other.model.mbus.MessageRouteInfo;

public interface MessageBusService {

    void receive(MessageBusAdapter adapter, MessageRouteInfo message);
}
