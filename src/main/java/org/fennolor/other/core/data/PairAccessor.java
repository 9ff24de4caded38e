package org.fennolor.other.core.data;

/**
 * A value entity that points at its key entity through the property "key".
 */
public interface PairAccessor<K> {

	K getKey();

	void setKey(K key);
}
