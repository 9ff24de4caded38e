/*
 * One list cell. DoubleLinkedList sets its links directly, while other code only reads value and
 * next.
 */
package org.fennolor.other.core.data.collection.list;

public class DoubleNode<T> {

	T value;
	DoubleNode<T> prev;
	DoubleNode<T> next;

	DoubleNode(T value) {
		this.value = value;
	}

	public T value() {
		return value;
	}

	public DoubleNode<T> next() {
		return next;
	}
}
