/*
 * Binds DAOs built on AbstractDaoBase to the punit-other persistence unit: the container injects
 * that unit's EntityManager through the setter, and getPersistenceUnitName reports the same name.
 */
package org.fennolor.other.core.dao.daobase;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Base class for DAO instances.
 */
public abstract class DaoBase<Tp> extends AbstractDaoBase<Tp>{
    
    @Override
    @PersistenceContext(unitName = "punit-other")
    public void setEntityManager(EntityManager em) {
        this.entityManager=em;
    }

    @Override
    public String getPersistenceUnitName() {
        return "punit-other";
    }

}
