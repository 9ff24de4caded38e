/*
 * Completes AbstractPairDaoBase by having the container inject the punit-other EntityManager into
 * the inherited em field; getPersistenceUnitName reports that same unit name.
 */
package org.fennolor.other.core.dao.daobase;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.fennolor.other.core.data.PairAccessor;

/**
 * Base class for DAO instances of the PairAccessor subclass .
 */
public abstract class PairDaoBase<Kp,Vp extends PairAccessor<Kp>> extends AbstractPairDaoBase<Kp,Vp>{
    
    @Override
    @PersistenceContext(unitName = "punit-other")
    public void setEntityManager(EntityManager em) {
        // Must happen before any pair method runs, since each of them works through em.
        this.em=em;
    }

    public String getPersistenceUnitName() {
        return "punit-other";
    }
}
