package org.fennolor.other.platform.mbus;

import java.util.regex.Pattern;

/**
 * Bus on which callbacks are registered for incoming text, and from which agents are built for
 * sending.
 */
public interface MessageBus {
    
    /**
     * Respond to OTHER names.
     * Specific spring bean to bind room name and bot name. 
     * @param pattern
     * @param callback 
     */
    void respondText(final String pattern, final MessageBusCallback callback);

    /**
     * Registers a callback for messages that match the pattern.
     */
    void respondText(final Pattern pattern, final MessageBusCallback callback);

    MessageAgent buildAgent();
    
    /**
     * Builds an agent for the adapter of that name.
     */
    MessageAgent buildAgent(String adapterName);

}
