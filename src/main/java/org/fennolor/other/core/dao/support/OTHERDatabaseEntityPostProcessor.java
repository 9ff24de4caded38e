/*
 * Callback run once per managed entity class per factory; any exception it throws is logged by the
 * caller, not propagated.
 */
package org.fennolor.other.core.dao.support;

import org.springframework.orm.jpa.EntityManagerFactoryInfo;

public interface OTHERDatabaseEntityPostProcessor {

    public void postProcessRegisteredEntityClass(EntityManagerFactoryInfo entityManagerFactoryInfo, String persistenceUnitName, Class<?> entityClass) throws Exception;
}
