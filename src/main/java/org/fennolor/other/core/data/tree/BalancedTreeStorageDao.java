/*
 * Declares keyed storage of serializable values: add, merge, save-or-update, remove, lookup by
 * key, listing all values, counting entries and checking whether a key is present.
 */
package org.fennolor.other.core.data.tree;

import java.io.Serializable;
import java.util.List;

public interface BalancedTreeStorageDao<Kp extends Serializable & Comparable<Kp>, Vp extends Serializable>
{
    public List<Vp> findAll();

    public Vp addObject(Kp key, Vp value);

    public Vp findOne(Kp key);

    public Vp mergeObject(Kp key, Vp value);

    public Vp saveOrUpdateObject(Kp key, Vp value);

    public Vp removeObject(Kp key);

    public int count();

    public boolean containsKey(Kp key);
}
