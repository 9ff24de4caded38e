/*
 * Stand-in for the JUV RTMP client library (commercial, served by no registry): a remote shared
 * object and the change of one of its properties.
 */
package com.smaxe.uv.client;

import java.util.Map;

public interface ISharedObject {

	int size();

	void close();

	void connect(INetConnection connection, String path);

	void flush(int minDiskSpace);

	void send(String handler, Object[] arguments);

	void setDirty(String propertyName);

	Map<String, Object> data();

	void setProperty(String propertyName, Object value);

	/**
	 * One property changed: its name, the value before and the value after (null when removed).
	 */
	class Change {

		public final String name;
		public final Object oldValue;
		public final Object newValue;

		public Change(String name, Object oldValue, Object newValue) {
			this.name = name;
			this.oldValue = oldValue;
			this.newValue = newValue;
		}
	}
}
