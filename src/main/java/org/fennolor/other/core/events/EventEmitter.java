package org.fennolor.other.core.events;

/**
 * Something that calls the listeners registered under an event name.
 */
public interface EventEmitter {

	interface Listener<T> {
		void onEvent(T data) throws Exception;
	}
}
