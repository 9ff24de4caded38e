package org.fennolor.other.core.multithread;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Gives the same mutex object for equal ids as long as somebody holds it, so that work on one id
 * can be synchronized on it.
 */
public class IdMutexProvider {

	private final WeakHashMap<Mutex, WeakReference<Mutex>> mutexes = new WeakHashMap<Mutex, WeakReference<Mutex>>();

	public Mutex getMutex(String id) {
		Mutex key = new Mutex(id);
		synchronized (mutexes) {
			WeakReference<Mutex> ref = mutexes.get(key);
			Mutex mutex = ref == null ? null : ref.get();
			if (mutex == null) {
				mutexes.put(key, new WeakReference<Mutex>(key));
				mutex = key;
			}
			return mutex;
		}
	}

	public static class Mutex {

		private final String id;

		protected Mutex(String id) {
			this.id = id;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			return id == null ? ((Mutex) o).id == null : id.equals(((Mutex) o).id);
		}

		@Override
		public int hashCode() {
			return id == null ? 0 : id.hashCode();
		}

		@Override
		public String toString() {
			return "Mutex[" + id + "]";
		}
	}
}
