package org.fennolor.other.core.data.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

/**
 * A balanced (red-black) search tree of values by key, iterated in key order. Without duplicates
 * an insert replaces the value of an existing key; with duplicates the values of one key are kept
 * in insertion order and search and remove reach the first.
 */
public class BalancedTree<K extends Comparable<K>, V> implements Iterable<V>, Serializable {

	private static final long serialVersionUID = 1L;

	private final TreeMap<K, LinkedList<V>> tree = new TreeMap<K, LinkedList<V>>();
	private boolean allowDuplicates = true;
	private int size;

	public void setAllowDuplicates(boolean allowDuplicates) {
		this.allowDuplicates = allowDuplicates;
	}

	public int size() {
		return size;
	}

	public V search(K key) {
		LinkedList<V> values = tree.get(key);
		return values == null ? null : values.getFirst();
	}

	public void insert(K key, V value) {
		LinkedList<V> values = tree.get(key);
		if (values == null) {
			values = new LinkedList<V>();
			tree.put(key, values);
		} else if (!allowDuplicates) {
			size -= values.size();
			values.clear();
		}
		values.add(value);
		size++;
	}

	public V remove(K key) {
		LinkedList<V> values = tree.get(key);
		if (values == null) {
			return null;
		}
		V removed = values.removeFirst();
		if (values.isEmpty()) {
			tree.remove(key);
		}
		size--;
		return removed;
	}

	@Override
	public Iterator<V> iterator() {
		List<V> all = new ArrayList<V>(size);
		for (LinkedList<V> values : tree.values()) {
			all.addAll(values);
		}
		return all.iterator();
	}
}
