package org.fennolor.other.core.data.tree;

import java.io.Serializable;

/**
 * A node of a balanced binary tree as an IBalancedVisitor sees it: its key and its value.
 */
public class BalancedBinaryNode<K, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final K key;
	private final V value;

	public BalancedBinaryNode(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
