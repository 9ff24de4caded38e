package org.fennolor.other.platform.mbus;

import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.system.OTHERWebSystemService;
import org.fennolor.other.model.mbus.MessageRouteInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/** A wrapper which translates all aspects of the virtual IM 
 * interface into the primary format OTHER MBus uses.
 *
 * OTHER mbus uses a M-Collaboration design pattern, that message bus will
 * dispatch all messages to the correct servelts, and also send the message to
 * the real IM robot
 *
 */
public abstract class MessageBusAdapter implements Runnable {

    @Autowired
    protected OTHERWebSystemService otherWebSystem;
    @Autowired
    protected MessageBusService messageBusService;

    /**
     * Returns the name OTHER refers to the robot by
     */
    public abstract String getAdapterName();

    /**
     * Closes the connection to the virtual IM service.
     */
    public abstract void close();

    @Override
    public abstract void run();

    public abstract boolean ready();

    /**
     * Indicate the method should in the transaction Receive a message from mbus
     * adapter
     *
     * @param message
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public void receive(final MessageRouteInfo message) {
        // Every Throwable from the service is logged and swallowed, so one bad message never
        // reaches the adapter's caller or thread.
        try {
            messageBusService.receive(this, message);
        } catch (Throwable ex) {
            OTHERWebSystemInstance.log(ex);
        }
    }

    public abstract void play(MessageRouteInfo routeInfo, String... text);

    public abstract void send(MessageRouteInfo routeInfo, String... text);

    public abstract void reply(MessageRouteInfo routeInfo, String... text);

    public abstract void emote(MessageRouteInfo routeInfo, String... text);

    public abstract void topic(MessageRouteInfo routeInfo, String text);

    /**
     * Only adapters that return true here are started by the pool manager.
     */
    public abstract boolean enabled();
}
