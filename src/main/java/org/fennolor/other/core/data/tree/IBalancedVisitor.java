package org.fennolor.other.core.data.tree;

/**
 * Generic over the key and value types of the BalancedBinaryNode it visits.
 */
public interface IBalancedVisitor<K, V>
{
    /* Visits a tree node together with its parent node. */
    public void visit(BalancedBinaryNode<K, V> node, BalancedBinaryNode<K, V> parent);
}
