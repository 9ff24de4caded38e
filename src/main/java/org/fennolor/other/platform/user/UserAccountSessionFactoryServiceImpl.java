/*
 * Collects every Spring bean that implements UserAccountSessionFactory as it finishes initializing
 * and keeps it in a map keyed by its account domain, which the login and session-exit code iterate
 * over.
 */
package org.fennolor.other.platform.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fennolor.other.core.utils.OTHERStringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Service;

@Service("userAccountSessionFactoryService")
public class UserAccountSessionFactoryServiceImpl implements UserAccountSessionFactoryService, BeanPostProcessor {
    /**
     * A concurrent map lets logins iterate it while later beans are still being added.
     */
    private final Map<String, UserAccountSessionFactory> userAccountSessionFactoryMap = new ConcurrentHashMap<>();

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof UserAccountSessionFactory) {
            UserAccountSessionFactory fac = (UserAccountSessionFactory) bean;
            // Factories with an empty account domain are never registered; a second factory with
            // the same domain replaces the first.
            if (OTHERStringUtils.isNotEmpty(fac.getAccountDomain())) {
                userAccountSessionFactoryMap.put(fac.getAccountDomain(), fac);
            }
        }
        return bean;
    }

    @Override
    public Map<String, UserAccountSessionFactory> getSessionFactoryMap() {
        // Returns the live map, so factories registered later become visible to callers.
        return userAccountSessionFactoryMap;
    }
}
