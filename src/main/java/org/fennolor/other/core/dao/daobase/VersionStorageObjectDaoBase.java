/*
 * Makes version-storage DAOs usable by letting the container inject the punit-other EntityManager
 * into the inherited em field. A concrete subclass then only fixes the key and version record type
 * arguments, in that order.
 */
package org.fennolor.other.core.dao.daobase;

import java.io.Serializable;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.fennolor.other.core.data.VersionStorageObject;

/**
 * Base class for DAO instances of the VersionStorageObject subclass .
 */
public abstract class VersionStorageObjectDaoBase<Kp extends Serializable, Vp extends VersionStorageObject<Kp>> extends AbstractVersionStorageObjectDaoBase<Kp,Vp>{
    
    @PersistenceContext(unitName="punit-other")
    @Override
    public void setEntityManager(EntityManager em){
        this.em=em;
    }
}
