/*
 * Ties DAOs for NestTreeObject types to the punit-other persistence unit: @PersistenceContext
 * injects that unit's EntityManager into the inherited entityManager field, and
 * getPersistenceUnitName returns the same unit name.
 */
package org.fennolor.other.core.dao.daobase;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.fennolor.other.core.data.NestTreeObject;

/**
 * Base class for DAO instances of NestTreeObject subclass.
 */
public abstract class NestTreeObjectDaoBase<Tp extends NestTreeObject> extends AbstractNestTreeObjectDaoBase<Tp>{
    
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
