/*
 * Client-side shared object that forwards its operations to a delegate taken from the
 * OTHERNetConnection passed to connect, and routes the delegate's callbacks back into the
 * superclass through SharedObjectCallback. Before connect, or after close, the delegate is null,
 * so size returns 0, data returns a new empty map, and send and close do nothing. flush and
 * setDirty always throw IllegalArgumentException.
 */
package org.fennolor.other.core.rtmp;

import com.smaxe.uv.client.INetConnection;
import com.smaxe.uv.client.ISharedObject;
import com.smaxe.uv.client.a.d;
import com.smaxe.uv.client.a.j;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * other客户端共享对象
 * 
 */
public final class OTHERSharedObject extends j implements ISharedObject {
	
	/**
	 * Set by connect and cleared by close; most methods check it for null before using it.
	 */
	private d sharedObjectDelegate = null;

	public OTHERSharedObject(String name, boolean persistent) {
		super(name, persistent);
	}

	public OTHERSharedObject(String name) {
		this(name, false);
	}

	@Override
	public int size() {
		if (sharedObjectDelegate == null) {
			return 0;
		}
		return sharedObjectDelegate.b(this);
	}

	@Override
	public void close() {
		if (sharedObjectDelegate == null) {
			return;
		}
		sharedObjectDelegate.c(this);
		// Clearing the delegate makes a second close a no-op.
		sharedObjectDelegate=null;
	}

	@Override
	public void connect(INetConnection connection, String path) {
		// The connection must be an OTHERNetConnection, otherwise this cast throws
		// ClassCastException before any state changes.
		this.sharedObjectDelegate=((OTHERNetConnection)connection).a();
		sharedObjectDelegate.a(connection, this, path, new SharedObjectCallback());
	}

	/**
	 * 不支持
	 */
	@Override
	public void flush(int minDiskSpace) {
		throw new IllegalArgumentException("Method is not supported on client side");
	}

	@Override
	public void send(String handler, Object[] arguments) {
		if (sharedObjectDelegate == null) {
			return;
		}
		sharedObjectDelegate.a(this, handler, arguments);
	}

	/**
	 * 不支持
	 */
	@Override
	public void setDirty(String propertyName) {
		throw new IllegalArgumentException("Method is not supported on client side");
	}

	@Override
	public Map<String, Object> data() {
		return sharedObjectDelegate == null ?  new HashMap<String, Object>() : sharedObjectDelegate.a(this);
	}

	@Override
	public void setProperty(String propertyName, Object value) {
		sharedObjectDelegate.a(this, propertyName, value);
	}

	/**
	 * Passes the delegate's data, change-list and error callbacks on to the outer object's
	 * inherited a(...) methods; the single-string event is ignored.
	 */
	private class SharedObjectCallback extends d.a {

		@Override
		public void a(String eventName) {}

		@Override
		public void a(Map<String, Object> data) {
			OTHERSharedObject.this.a(data);
		}

		@Override
		public void a(List<Change> changes) {
			OTHERSharedObject.this.a(changes);
		}

		@Override
		public void a(String eventName, Exception error) {
			OTHERSharedObject.this.a(eventName, error);
		}
	}
}
