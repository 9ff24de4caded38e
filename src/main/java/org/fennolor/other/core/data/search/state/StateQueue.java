/*
 * Holds search nodes on a doubly linked list. remove() takes the node at the front of the list,
 * and contains walks the list using equals, returning the stored instance it finds. remove(INode)
 * reuses that scan and hands the stored instance to the list's own remove.
 */
package org.fennolor.other.core.data.search.state;

import java.util.Iterator;

import org.fennolor.other.core.data.collection.list.DoubleLinkedList;
import org.fennolor.other.core.data.collection.list.DoubleNode;
import org.fennolor.other.core.data.search.INode;
import org.fennolor.other.core.data.search.INodeSet;

public class StateQueue implements INodeSet
{
    DoubleLinkedList<INode> queue;

    public StateQueue()
    {
        queue = new DoubleLinkedList<>();
    }

    public boolean isEmpty()
    {
        return queue.isEmpty();
    }

    public int size()
    {
        return queue.size();
    }

    public Iterator<INode> iterator()
    {
        return queue.iterator();
    }

    public void insert(INode n)
    {
        queue.insert(n);
    }

    public INode remove()
    {
        return queue.removeFirst();
    }

    public INode contains(INode n)
    {
        // Linear scan, so its cost grows with the queue length, unlike StateHash's hashed lookup.
        DoubleNode<INode> dn = queue.first();
        while (dn != null)
        {
            if (dn.value().equals(n))
                return dn.value();
            dn = dn.next();
        }
        return null;
    }

    public boolean remove(INode n)
    {
        // Finding the stored instance first means the list is given the element it actually holds.
        // Returns false when no equal node is present.
        INode state = contains(n);
        if (state == null)
            return false;
        return queue.remove(state);
    }
}
