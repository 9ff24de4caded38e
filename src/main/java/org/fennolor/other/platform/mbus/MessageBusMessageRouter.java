package org.fennolor.other.platform.mbus;

import org.fennolor.other.model.mbus.AbstractMessageObject;

/**
 *
 * This interface is the basic message routing interface for the project.
 *
 * A class that implemented a router should be a spring bean, maybe an Abstract
 * class can be helpful?
 *
 * Actually, you can implement a class into a script enviroment, fact outside
 * the bean scripts, you should controll many runtime infos about this router,
 * so the spring bean has the power of a conductor.
 *
 * @param <Tp> The router message implementation for this router.
 */
public interface MessageBusMessageRouter<Tp extends AbstractMessageObject> {

    /**
     * The router is registered under this class's name, and messages of this class are sent to it.
     */
    Class<Tp> getRouterMessageClass();

    void onMessage(MessageAgent agent);

}
