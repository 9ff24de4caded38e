/*
 * Declares read-only access to entity type Tp. It covers lookups by numeric id or other key, full,
 * paged and condition-filtered finders with optional params, counts, finders for the last n rows
 * or one row, and ListData results from list and search-bean queries. It also exposes the entity's
 * class and name.
 */
package org.fennolor.other.core.dao;

import java.util.List;

import org.fennolor.other.core.dao.support.CommonEntitySearchBean;
import org.fennolor.other.core.data.collection.ListData;

public interface CommonReadDao<Tp> {

    Tp findObject(long id);

    Tp findObject(Object key);

    List<Tp> findAll();

    List<Tp> findAll(String condition);

    List<Tp> findAll(int firstResult, int maxResults);

    List<Tp> findAll(int firstResult, int maxResults, String condition);

    List<Tp> findAll(String condition, Object... params);

    List<Tp> findAll(int firstResult, int maxResults, String condition, Object... params);

    ListData<Tp> list(int firstResult, int maxResults);

    ListData<Tp> list(int firstResult, int maxResults, String condition, Object... params);

    int count();

    int count(String condition);

    int count(String condition, Object... params);

    Tp getReference(long id);

    void refreshObject(Tp object);

    void flushContext();

    List<Tp> findLast(int count);

    List<Tp> findLast(String condition, int count);

    List<Tp> findLast(String condition, int count, Object... params);

    Tp findOne();

    Tp findOne(String condition);

    Tp findOne(String condition, Object... params);

    /**
     * Typed as Class<? extends Tp>, so an implementation may report a subclass of Tp.
     */
    Class<? extends Tp> getEntityClass();

    String getEntityName();

    ListData<Tp> findBySearchBean(CommonEntitySearchBean searchBean);

    ListData<Tp> findBySearchBean(CommonEntitySearchBean searchBean, String condition, Object... params);

}
