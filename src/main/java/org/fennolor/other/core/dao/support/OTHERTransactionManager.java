package org.fennolor.other.core.dao.support;

import javax.persistence.EntityManagerFactory;

import org.fennolor.other.core.es.IsolatedEntityService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.TransactionDefinition;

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

    /**
     * A transaction takes its connection from the master when it begins, whatever database the
     * last DAO call on this thread chose.
     */
    @Override
    protected void doBegin(Object transaction, TransactionDefinition definition) {
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        super.doBegin(transaction, definition);
    }
}
