/*
 * Pools MessageBusAdapter beans keyed by adapter name and runs each enabled one on its own thread.
 * On the system exit event it closes each started adapter and interrupts its thread.
 */
package org.fennolor.other.platform.mbus;

import java.util.HashMap;
import java.util.Map;

import org.fennolor.other.core.data.support.OTHERServicePoolPostProcessorBase;
import org.fennolor.other.core.system.OTHERWebSystemExitEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service("messageBusAdpaterPoolManager")
public class MessageBusAdpaterPoolManager extends OTHERServicePoolPostProcessorBase<MessageBusAdapter> implements ApplicationListener<OTHERWebSystemExitEvent> {

    /**
     * Maps adapter name to the thread running it; only enabled adapters that were started appear
     * here.
     */
    private final Map<String, Thread> threadPool = new HashMap<>();

    @Override
    public String getServiceBeanName(MessageBusAdapter theServiceBean) {
        return theServiceBean.getAdapterName();
    }

    public final synchronized void startAdapterThreadPool() {
        for (MessageBusAdapter adapter : getAllServices()) {
            if (adapter.enabled()) {
                Thread thread = new Thread(adapter);
                thread.start();
                // On a repeated start, the new thread is already running before the previous
                // thread for that name is interrupted and replaced.
                if(threadPool.containsKey(adapter.getAdapterName())){
                    threadPool.get(adapter.getAdapterName()).interrupt();
                }
                threadPool.put(adapter.getAdapterName(), thread);
            }
        }
    }

    @Override
    public void onApplicationEvent(OTHERWebSystemExitEvent event) {
        for (final Map.Entry<String, Thread> threadEntry : threadPool.entrySet()) {
            // Finds the adapter by the same name key to close its connection, then interrupts its
            // thread; run must notice the interrupt to stop.
            servicePool.get(threadEntry.getKey()).close();
            threadEntry.getValue().interrupt();
        }
    }

}
