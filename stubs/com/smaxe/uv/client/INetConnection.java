/*
 * Stand-in for the JUV RTMP client library (commercial, served by no registry): the connection
 * type and its listener adapter, as the project's RTMP driver uses them.
 */
package com.smaxe.uv.client;

import java.util.Map;

public interface INetConnection {

	boolean connected();

	void close();

	/**
	 * Receives the connection's errors and status changes; each method does nothing unless
	 * overridden.
	 */
	class ListenerAdapter {

		public void onAsyncError(INetConnection source, String message, Exception e) {
		}

		public void onIOError(INetConnection source, String message) {
		}

		public void onNetStatus(INetConnection source, Map<String, Object> info) {
		}
	}
}
