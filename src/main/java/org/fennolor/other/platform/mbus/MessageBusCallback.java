/*
 * Handler invoked with an agent when a registered pattern matches.
 */
package org.fennolor.other.platform.mbus;

public interface MessageBusCallback {
    
    void onMessage(MessageAgent agent);
}
