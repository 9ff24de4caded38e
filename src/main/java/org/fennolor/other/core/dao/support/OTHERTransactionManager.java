package org.fennolor.other.core.dao.support;

import javax.persistence.EntityManagerFactory;

import org.fennolor.other.core.es.IsolatedEntityService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaTransactionManager;

public class OTHERTransactionManager extends JpaTransactionManager {

    @Autowired
    private IsolatedEntityService isolatedEntityService;

    /**
     * On every call, the factory is looked up through IsolatedEntityService for this persistence
     * unit, with the configured factory passed in.
     */
    @Override
    public EntityManagerFactory getEntityManagerFactory() {
        return isolatedEntityService.getIsolatedEntityManager(super.getPersistenceUnitName(), null, super.getEntityManagerFactory()).getFactory();
    }
}
