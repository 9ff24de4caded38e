/*
 * Declares storage whose values are VersionStorageObject instances stored under Serializable keys
 * of type Kp. It keeps every pair operation of CommonPairDao and adds single-object add, merge,
 * remove, find, paging, count and lookup methods typed by Kp. CommonPairDao requires values
 * implementing PairAccessor<Kp>, so VersionStorageObject<Kp> must be such a type for this
 * declaration to compile.
 */
package org.fennolor.other.core.dao;

import java.io.Serializable;
import java.util.List;

import org.fennolor.other.core.data.VersionStorageObject;
import org.fennolor.other.core.data.collection.ListData;

public interface VersionStorageObjectDao<Kp extends Serializable, Vp extends VersionStorageObject<Kp>> extends CommonPairDao<Kp, Vp> {

    public Kp addObject(Kp object);

    public Kp mergeObject(Kp object);

    public void removeObject(Kp object);

    public Kp findObject(long id);

    public Kp findObject(Object key);

    public List<Kp> findAll();

    public List<Kp> findAll(String condition);

    public List<Kp> findAll(int firstResult, int maxResults);

    public List<Kp> findAll(int firstResult, int maxResults, String condition);

    public List<Kp> findAll(String condition, Object... params);

    public List<Kp> findAll(int firstResult, int maxResults, String condition, Object... params);

    public ListData<Kp> list(int firstResult, int maxResults);

    public ListData<Kp> list(int firstResult, int maxResults, String condition, Object... params);

    /**
     * removeAll, the count overloads and flushContext have the same signatures as in
     * CommonPairDao, so one implementation serves both declarations.
     */
    public int removeAll();

    public int removeAll(String condition, Object... params);

    public int removeIf(String condition);

    public int removeObject(List<Kp> objects);

    public Kp forceAddObject(Object object);

    public int count();

    public int count(String condition);

    public int count(String condition, Object... params);

    public Kp getReference(long id);

    public void refreshObject(Kp object);

    public void flushContext();

    public List<Kp> findLast(int count);

    public List<Kp> findLast(String condition, int count);

    public List<Kp> findLast(String condition, int count, Object... params);

    public Kp findOne();

    public Kp findOne(String condition);

    public Kp findOne(String condition, Object... params);

}
