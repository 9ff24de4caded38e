/*
 * Spring event announcing that a MessageBus is ready; listeners such as MessageBusPingService call
 * getMbus to register responders.
 */
package org.fennolor.other.platform.mbus;

import org.springframework.context.ApplicationEvent;

public class MessageBusReadyEvent extends ApplicationEvent {
    
    private final MessageBus mbus;

    public MessageBusReadyEvent(Object source, MessageBus mbus) {
        super(source);
        this.mbus = mbus;
    }

    public MessageBus getMbus() {
        return mbus;
    }
}
