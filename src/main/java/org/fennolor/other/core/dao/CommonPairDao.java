/*
 * Declares storage of key/value pairs whose values implement PairAccessor for the key type. Pairs
 * are added, merged and removed one at a time or as a map, with force variants that take plain
 * Objects. Keys and values are found separately, values also for one key. Whole pairs come back as
 * a map from each key to a list, so one key can carry several values, with the same paging and
 * condition filters as the other finders.
 */
package org.fennolor.other.core.dao;

import java.util.List;
import java.util.Map;

import org.fennolor.other.core.data.PairAccessor;

public interface CommonPairDao<Kp, Vp extends PairAccessor<Kp>> {

    int removeAll();

    Map.Entry<Kp, Vp> addPair(Kp key, Vp value);

    Map<Kp, Vp> addPair(Map<Kp, Vp> pairs);

    Map.Entry<Kp, Vp> forceAddPair(Object key, Object value);

    Map.Entry<Kp, Vp> mergePair(Kp key, Vp value);

    Map.Entry<Kp, Vp> forceMergePair(Object key, Object value);

    /**
     * firstResult and maxResults page the results, as in the other paged finders here.
     */
    List<Kp> findAllKeys(int firstResult, int maxResults);

    List<Kp> findAllKeys(String condition, Object... params);

    List<Kp> findAllKeys(int firstResult, int maxResults, String condition, Object... params);

    List<Vp> findAllValues(int firstResult, int maxResults);

    List<Vp> findAllValues(String condition, Object... params);

    List<Vp> findAllValues(int firstResult, int maxResults, String condition, Object... params);

    /**
     * These overloads return only the values stored under the given key.
     */
    List<Vp> findAllValues(Kp key, int firstResult, int maxResults);

    List<Vp> findAllValues(Kp key, String condition, Object... params);

    List<Vp> findAllValues(Kp key, int firstResult, int maxResults, String condition, Object... params);

    Map<Kp, List<Vp>> findAllPairs();

    Map<Kp, List<Vp>> findAllPairs(String condition, Object... params);

    Map<Kp, List<Vp>> findAllPairs(int firstResult, int maxResults);

    Map<Kp, List<Vp>> findAllPairs(int firstResult, int maxResults, String condition, Object... params);

    void removePair(Map<Kp, Vp> pairs);

    void removePair(Kp key, Vp value);

    String getKeyEntityName();

    int count();

    int count(String condition);

    int count(String condition, Object... params);

    void refreshObject(Kp key, Vp value);

    void flushContext();

    Map.Entry<Kp, Vp> findOnePair();

    Map.Entry<Kp, Vp> findOnePair(String condition);

    Map.Entry<Kp, Vp> findOnePair(String condition, Object... params);

}
