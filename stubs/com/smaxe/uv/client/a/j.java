/*
 * Stand-in for the JUV RTMP client library's shared object base (commercial, served by no
 * registry): it keeps the client's copy of the shared data, which the server side brings up to
 * date through the a(...) callbacks.
 */
package com.smaxe.uv.client.a;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.smaxe.uv.client.ISharedObject;

public abstract class j implements ISharedObject {

	private final String name;
	private final boolean persistent;
	final Map<String, Object> copy = new HashMap<String, Object>();

	public j(String name, boolean persistent) {
		this.name = name;
		this.persistent = persistent;
	}

	public String getName() {
		return name;
	}

	public boolean isPersistent() {
		return persistent;
	}

	/**
	 * The whole data, on connecting.
	 */
	protected void a(Map<String, Object> data) {
		synchronized (copy) {
			copy.clear();
			copy.putAll(data);
		}
	}

	/**
	 * Properties that changed since.
	 */
	protected void a(List<Change> changes) {
		synchronized (copy) {
			for (Change change : changes) {
				if (change.newValue == null) {
					copy.remove(change.name);
				} else {
					copy.put(change.name, change.newValue);
				}
			}
		}
	}

	/**
	 * An error of the shared object: its copy no longer follows the server.
	 */
	protected void a(String event, Exception error) {
		synchronized (copy) {
			copy.clear();
		}
	}
}
