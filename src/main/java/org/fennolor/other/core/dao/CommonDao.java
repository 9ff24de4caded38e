/*
 * Declares the full data-access contract for entity type Tp by extending the read contract with
 * writes: adding, merging and save-or-update, removal by object, list or condition string, JPA
 * Query creation from query strings, criteria queries or native SQL, and explicit begin, commit
 * and rollback of transactions. The read methods redeclared here keep the signatures of
 * CommonReadDao, so they add nothing to the contract, and findBySearchBean is still inherited.
 */
package org.fennolor.other.core.dao;

import java.util.List;

import javax.persistence.Query;
import javax.persistence.criteria.CriteriaQuery;

import org.fennolor.other.core.data.collection.ListData;

public interface CommonDao<Tp> extends CommonReadDao<Tp> {

    @Override
    Tp findObject(long id);

    @Override
    Tp findObject(Object key);

    @Override
    List<Tp> findAll();

    @Override
    List<Tp> findAll(String condition);

    @Override
    List<Tp> findAll(int firstResult, int maxResults);

    @Override
    List<Tp> findAll(int firstResult, int maxResults, String condition);

    @Override
    List<Tp> findAll(String condition, Object... params);

    @Override
    List<Tp> findAll(int firstResult, int maxResults, String condition, Object... params);

    @Override
    ListData<Tp> list(int firstResult, int maxResults);

    @Override
    ListData<Tp> list(int firstResult, int maxResults, String condition, Object... params);

    int removeAll();

    int removeAll(String condition, Object... params);

    int removeIf(String condition);

    /**
     * The list form of removal returns an int, while removing a single object returns nothing.
     */
    int removeObject(List<Tp> objects);

    void removeObject(Tp object);

    List<Tp> addObject(List<Tp> objects);

    Tp saveOrUpdateObject(Tp object);

    Tp addObject(Tp object);

    /**
     * The force variants accept any Object rather than a Tp, yet still return Tp.
     */
    Tp forceAddObject(Object object);

    Tp mergeObject(Tp object);

    Tp forceMergeObject(Object object);

    @Override
    int count();

    @Override
    int count(String condition);

    @Override
    int count(String condition, Object... params);

    @Override
    Tp getReference(long id);

    @Override
    void refreshObject(Tp object);

    @Override
    void flushContext();

    @Override
    List<Tp> findLast(int count);

    @Override
    List<Tp> findLast(String condition, int count);

    @Override
    List<Tp> findLast(String condition, int count, Object... params);

    @Override
    Tp findOne();

    @Override
    Tp findOne(String condition);

    @Override
    Tp findOne(String condition, Object... params);

    Query query(String queryString);

    Query query(String queryString, Object... params);

    /**
     * A CriteriaQuery from createCriteriaQuery can be passed here to obtain a runnable JPA Query.
     */
    Query query(CriteriaQuery<Tp> criteriaQuery);

    CriteriaQuery<Tp> createCriteriaQuery();

    Query nativeQuery(String sql, Object... params);

    @Override
    Class<? extends Tp> getEntityClass();

    @Override
    String getEntityName();

    void beginTransaction();

    void commitTransaction();

    void rollbackTransaction();

}
