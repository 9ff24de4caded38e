/*
 * Stand-in for the JUV RTMP client library's shared object manager (commercial, served by no
 * registry). The shared objects of every connection of this process meet here by path: a
 * property set through one reaches all of them as a change, and send calls the handler method
 * once on the client object of every connection that takes part.
 */
package com.smaxe.uv.client.a;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.smaxe.uv.client.INetConnection;
import com.smaxe.uv.client.ISharedObject.Change;

public class d {

	/**
	 * What the client side of a shared object is told.
	 */
	public static class a {

		public void a(String event) {
		}

		public void a(Map<String, Object> data) {
		}

		public void a(List<Change> changes) {
		}

		public void a(String event, Exception error) {
		}
	}

	private static final class Member {
		final d manager;
		final j sharedObject;
		final a callback;

		Member(d manager, j sharedObject, a callback) {
			this.manager = manager;
			this.sharedObject = sharedObject;
			this.callback = callback;
		}
	}

	private static final class Shared {
		final Map<String, Object> data = new HashMap<String, Object>();
		final List<Member> members = new CopyOnWriteArrayList<Member>();
	}

	private static final Map<String, Shared> SHARED = new HashMap<String, Shared>();

	private final Map<j, String> paths = new HashMap<j, String>();
	private volatile Object client;

	public void setClient(Object client) {
		this.client = client;
	}

	public void a(INetConnection connection, j sharedObject, String path, a callback) {
		if (!connection.connected()) {
			callback.a("connect", new IllegalStateException("not connected"));
			return;
		}
		Map<String, Object> data;
		synchronized (SHARED) {
			Shared shared = SHARED.get(path);
			if (shared == null) {
				shared = new Shared();
				SHARED.put(path, shared);
			}
			shared.members.add(new Member(this, sharedObject, callback));
			paths.put(sharedObject, path);
			data = new HashMap<String, Object>(shared.data);
		}
		callback.a(data);
	}

	public int b(j sharedObject) {
		return a(sharedObject).size();
	}

	public Map<String, Object> a(j sharedObject) {
		synchronized (sharedObject.copy) {
			return new HashMap<String, Object>(sharedObject.copy);
		}
	}

	public void a(j sharedObject, String name, Object value) {
		Shared shared = shared(sharedObject);
		List<Change> changes;
		synchronized (SHARED) {
			Object old = value == null ? shared.data.remove(name) : shared.data.put(name, value);
			changes = Collections.singletonList(new Change(name, old, value));
		}
		for (Member member : shared.members) {
			member.callback.a(changes);
		}
	}

	public void a(j sharedObject, String handler, Object[] arguments) {
		Set<d> called = new HashSet<d>();
		for (Member member : shared(sharedObject).members) {
			Object target = member.manager.client;
			// once for each connection, however many of its shared objects take part
			if (target == null || !called.add(member.manager)) {
				continue;
			}
			for (Method method : target.getClass().getMethods()) {
				if (method.getName().equals(handler) && method.getParameterTypes().length == (arguments == null ? 0 : arguments.length)) {
					try {
						method.invoke(target, arguments);
					} catch (Exception e) {
						member.callback.a(handler, e);
					}
					break;
				}
			}
		}
	}

	public void c(j sharedObject) {
		synchronized (SHARED) {
			String path = paths.remove(sharedObject);
			Shared shared = path == null ? null : SHARED.get(path);
			if (shared != null) {
				for (Member member : shared.members) {
					if (member.sharedObject == sharedObject) {
						shared.members.remove(member);
					}
				}
			}
		}
	}

	/**
	 * Leaves every shared object of the connection, as its close does.
	 */
	public void closeAll() {
		for (j sharedObject : new ArrayList<j>(paths.keySet())) {
			c(sharedObject);
		}
	}

	private Shared shared(j sharedObject) {
		synchronized (SHARED) {
			Shared shared = SHARED.get(paths.get(sharedObject));
			if (shared == null) {
				throw new IllegalStateException("shared object " + sharedObject.getName() + " is not connected");
			}
			return shared;
		}
	}
}
