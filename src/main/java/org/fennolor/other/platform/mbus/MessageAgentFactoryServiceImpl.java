package org.fennolor.other.platform.mbus;

import org.fennolor.other.core.data.support.OTHERServicePoolPostProcessorBase;
import org.springframework.stereotype.Service;

@Service("messageAgentFactoryService")
public class MessageAgentFactoryServiceImpl extends OTHERServicePoolPostProcessorBase<MessageAgentFactory> implements MessageAgentFactoryService {

    /**
     * Factories are keyed by their fully qualified class name, so a lookup needs a name such as
     * "org.fennolor.other.platform.mbus.DefaultMessageAgentFactory".
     */
    @Override
    public String getServiceBeanName(MessageAgentFactory theServiceBean) {
        return theServiceBean.getClass().getName();
    }
    
}
