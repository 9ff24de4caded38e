/*
 * Maps event names to listener lists. addListener appends a listener even if it is already
 * present, and emit calls the list for a name in order.
 */
package org.fennolor.other.core.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fennolor.other.core.system.OTHERWebSystemInstance;

public class EventEmitterImpl<T> implements EventEmitter {

	private final Map<String, List<EventEmitter.Listener<T>>> listeners = new ConcurrentHashMap<String, List<EventEmitter.Listener<T>>>();

	public EventEmitter addListener(String eventName, EventEmitter.Listener<T> listener) {
		List<EventEmitter.Listener<T>> list = listeners.get(eventName);
		if (list == null) {
			// Checking again under the lock makes concurrent first registrations for one name
			// share one list.
			synchronized (listeners) {
				list = listeners.get(eventName);
				if (list == null) {
					// A copy-on-write list lets emit iterate while listeners are being added.
					list = new CopyOnWriteArrayList<EventEmitter.Listener<T>>();
					listeners.put(eventName, list);
				}
			}
		}
		list.add(listener);
		return this;
	}

	public void emit(String eventName, T data) {
		List<EventEmitter.Listener<T>> list = listeners.get(eventName);
		if (list == null) {
			return;
		}
		for (EventEmitter.Listener<T> listener : list) {
			try {
				listener.onEvent(data);
			} catch (Exception e) {
				OTHERWebSystemInstance.log(e);
			}
		}
	}
}
