/*
 * Links values in insertion order through the prev and next fields of DoubleNode. insert and
 * unlink keep head, tail and size in step, and removeFirst, remove and the iterator's remove all
 * go through unlink. first() exposes the head node for walking with next().
 */
package org.fennolor.other.core.data.collection.list;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A doubly linked list used as a FIFO queue: insert at the tail, remove from the head.
 */
public class DoubleLinkedList<T> implements Iterable<T> {

	private DoubleNode<T> head;
	private DoubleNode<T> tail;
	private int size;

	public boolean isEmpty() {
		return size == 0;
	}

	public int size() {
		return size;
	}

	public DoubleNode<T> first() {
		return head;
	}

	public void insert(T value) {
		DoubleNode<T> node = new DoubleNode<T>(value);
		// An empty list has a null head and tail, so the new node becomes both.
		if (tail == null) {
			head = node;
		} else {
			tail.next = node;
			node.prev = tail;
		}
		tail = node;
		size++;
	}

	public T removeFirst() {
		if (head == null) {
			throw new NoSuchElementException();
		}
		DoubleNode<T> node = head;
		unlink(node);
		return node.value;
	}

	public boolean remove(T value) {
		for (DoubleNode<T> node = head; node != null; node = node.next) {
			// Compares with equals, matching null to null, and removes only the first match.
			if (value == null ? node.value == null : value.equals(node.value)) {
				unlink(node);
				return true;
			}
		}
		return false;
	}

	private void unlink(DoubleNode<T> node) {
		if (node.prev == null) {
			head = node.next;
		} else {
			node.prev.next = node.next;
		}
		if (node.next == null) {
			tail = node.prev;
		} else {
			node.next.prev = node.prev;
		}
		// Clearing the links makes next() on a removed node return null.
		node.prev = null;
		node.next = null;
		size--;
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			private DoubleNode<T> current = head;
			private DoubleNode<T> last;

			@Override
			public boolean hasNext() {
				return current != null;
			}

			@Override
			public T next() {
				if (current == null) {
					throw new NoSuchElementException();
				}
				// The cursor moves past the node before the node is returned, so remove() can
				// unlink it without breaking the walk.
				last = current;
				current = current.next;
				return last.value;
			}

			@Override
			public void remove() {
				if (last == null) {
					throw new IllegalStateException();
				}
				unlink(last);
				last = null;
			}
		};
	}
}
