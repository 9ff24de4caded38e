/*
 * A serializable key and value pair, set once in the constructor and read through getters.
 * toString gives "key=value" and prints a null side as "null".
 */
package org.fennolor.other.core.data;

import java.io.Serializable;

public class MapEntry<K, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	private K key;
	private V value;

	public MapEntry(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
