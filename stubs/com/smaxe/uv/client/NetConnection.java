/*
 * Stand-in for the JUV RTMP client library's connection (commercial, served by no registry). No
 * media server is reached: a well-formed rtmp:// address connects within this process, the
 * status is reported to the listeners from the connection's own thread, as a network client
 * does, and the shared objects of all connections of the process meet in one place.
 */
package com.smaxe.uv.client;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.smaxe.uv.client.a.d;

public class NetConnection implements INetConnection {

	private final List<ListenerAdapter> listeners = new CopyOnWriteArrayList<ListenerAdapter>();
	private final d sharedObjects = new d();
	private volatile boolean connected;

	/**
	 * The object whose methods the shared objects' send calls reach.
	 */
	public void client(Object client) {
		sharedObjects.setClient(client);
	}

	public void addEventListener(ListenerAdapter listener) {
		listeners.add(listener);
	}

	@Override
	public boolean connected() {
		return connected;
	}

	public void connect(final String url, Object... parameters) {
		Thread connecting = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
				String code;
				try {
					URI uri = URI.create(url);
					code = "rtmp".equals(uri.getScheme()) && uri.getHost() != null ? "NetConnection.Connect.Success" : "NetConnection.Connect.Rejected";
				} catch (IllegalArgumentException e) {
					code = "NetConnection.Connect.Failed";
				}
				// one status at a time: a close waits until the connect is reported
				synchronized (NetConnection.this) {
					connected = "NetConnection.Connect.Success".equals(code);
					status(code);
				}
			}
		}, "rtmp-connect");
		connecting.setDaemon(true);
		connecting.start();
	}

	@Override
	public synchronized void close() {
		if (connected) {
			connected = false;
			sharedObjects.closeAll();
			status("NetConnection.Connect.Closed");
		}
	}

	protected d sharedObjects() {
		return sharedObjects;
	}

	private void status(String code) {
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("code", code);
		info.put("level", code.endsWith("Success") || code.endsWith("Closed") ? "status" : "error");
		for (ListenerAdapter listener : listeners) {
			listener.onNetStatus(this, info);
		}
	}
}
