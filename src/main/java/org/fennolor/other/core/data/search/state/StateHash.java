/*
 * Keeps search nodes in a Hashtable that maps each node to itself, so contains hands back the
 * stored node equal to the argument, using INode's equals and hashCode. Nodes can be removed only
 * by value; remove() with no argument always throws.
 */
package org.fennolor.other.core.data.search.state;

import java.util.Hashtable;
import java.util.Iterator;

import org.fennolor.other.core.data.search.INode;
import org.fennolor.other.core.data.search.INodeSet;

public class StateHash implements INodeSet
{
    /**
     * Read in the field initializer of each new instance, so changing it affects only sets created
     * afterwards.
     */
    public static int initialCapacity = 1009;

    Hashtable<INode, INode> table = new Hashtable<INode, INode>(initialCapacity);

    public void insert(INode n)
    {
        table.put(n, n);
    }

    public INode remove()
    {
        throw new UnsupportedOperationException("remove() operation not supported by StateHash");
    }

    public boolean isEmpty()
    {
        return table.isEmpty();
    }

    public int size()
    {
        return table.size();
    }

    public Iterator<INode> iterator()
    {
        // Iteration follows Hashtable key order, not insertion order.
        return table.keySet().iterator();
    }

    public INode contains(INode n)
    {
        return table.get(n);
    }

    public boolean remove(INode n)
    {
        return (table.remove(n) != null);
    }
}
