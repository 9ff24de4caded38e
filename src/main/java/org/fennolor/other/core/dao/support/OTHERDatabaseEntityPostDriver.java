/*
 * Lets registered post-processors inspect every entity class of every JPA entity manager factory
 * once the system initialize event fires. As the container initializes beans, any bean
 * implementing OTHERDatabaseEntityPostProcessor is added to a static pool. On the event, each
 * factory's managed class names are loaded and passed to every pooled processor, and a finish
 * event is then published. A processor must be initialized before the event to be called at all.
 */
package org.fennolor.other.core.dao.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.fennolor.other.core.system.OTHERWebSystemInitializeEvent;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.orm.jpa.EntityManagerFactoryInfo;
import org.springframework.stereotype.Service;

/**
 *
 * OTHER entity initialize
 *
 *
 */
@Service
public class OTHERDatabaseEntityPostDriver implements ApplicationContextAware, ApplicationListener<OTHERWebSystemInitializeEvent>, BeanPostProcessor {

    private ApplicationContext applicationContext;
    /**
     * The pool is static and shared by all instances; processors are called in the order the
     * container finished initializing them.
     */
    private final static List<OTHERDatabaseEntityPostProcessor> ENTITY_POST_PROCESSOR_POOL = new ArrayList<OTHERDatabaseEntityPostProcessor>();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(OTHERWebSystemInitializeEvent event) {
        Map<String, EntityManagerFactoryInfo> beansOfType = applicationContext.getBeansOfType(EntityManagerFactoryInfo.class);
        for (EntityManagerFactoryInfo e : beansOfType.values()) { // iterate factory info
            String punitName = e.getPersistenceUnitName();
            for (String managedClassName : e.getPersistenceUnitInfo().getManagedClassNames()) {
                // A class that cannot be loaded is logged and skipped, and a failing processor is
                // logged without stopping the others. For example, two factories with three
                // classes each and two processors make twelve calls.
                try {
                    // after loading from spring bean ...
                    Class<?> clz = Class.forName(managedClassName);
                    for (OTHERDatabaseEntityPostProcessor p : ENTITY_POST_PROCESSOR_POOL) {
                        try {
                            // post now
                            p.postProcessRegisteredEntityClass(e, punitName, clz);
                        } catch (Exception ex) {
                            OTHERWebSystemInstance.log(ex);
                        }
                    }
                } catch (Exception ex) {
                    OTHERWebSystemInstance.log(ex);
                }
            }
        }
        // publishing event now
        applicationContext.publishEvent(new OTHERDatabaseEntityPostFinishEvent(event));
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof OTHERDatabaseEntityPostProcessor) {
            // add to pool
            ENTITY_POST_PROCESSOR_POOL.add((OTHERDatabaseEntityPostProcessor) bean);
        }
        return bean;
    }

}
