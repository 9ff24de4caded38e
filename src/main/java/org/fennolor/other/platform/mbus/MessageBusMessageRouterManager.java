/*
 * Pools MessageBusMessageRouter beans keyed by the class name of the message type each one
 * handles, so at most one router is held per message class.
 */
package org.fennolor.other.platform.mbus;

import org.fennolor.other.core.data.support.OTHERServicePoolPostProcessorBase;
import org.fennolor.other.model.mbus.AbstractMessageObject;
import org.springframework.stereotype.Service;

@Service("messageBusMessageRouterManager")
public class MessageBusMessageRouterManager extends OTHERServicePoolPostProcessorBase<MessageBusMessageRouter> {

    @Override
    public String getServiceBeanName(MessageBusMessageRouter theServiceBean) {
        return theServiceBean.getRouterMessageClass().getName();
    }
    
    /**
     * Looks up by the same key, for example the class name of TextMessageObject.
     */
    public MessageBusMessageRouter getRouter(Class<? extends AbstractMessageObject> clz) {
        return servicePool.get(clz.getName());
    }

}
