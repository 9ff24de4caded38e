/*
 * Looks up a MessageAgentFactory in a pool by its service name.
 */
package org.fennolor.other.platform.mbus;

public interface MessageAgentFactoryService {
    
    MessageAgentFactory getServiceFromPool(String serviceName);
}
