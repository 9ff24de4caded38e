/*
 * Drives a single RTMP net connection to a configured URL. connect() starts an attempt only when
 * none is in progress, and one inner listener turns the library's error and status callbacks into
 * OTHERRTMPEvent values. executeListener then hands each value to the listeners registered for it.
 * The connecting and disconnected flags are volatile so that changes made in those callbacks reach
 * the 100 ms polling loops in waitUntilConnectionFinished. A separate waiting flag, set by
 * startWaiting and cleared by stopWaiting, lets a caller block in waitUntilWaitFlagFinished.
 */
package org.fennolor.other.core.rtmp;

import com.smaxe.uv.client.INetConnection;
import com.smaxe.uv.client.ISharedObject;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.utils.OTHERStringUtils;

public class OTHERRTMPDriver {
	private String url;
	/**
	 * True from connect() until a status callback arrives; while it is set, further connect()
	 * calls start nothing.
	 */
	private volatile boolean connecting = false;
	/**
	 * Set by a close or any other non-success status; it ends the loop in
	 * waitUntilConnectionFinished.
	 */
	private volatile boolean disconnected = false;
	
	/**
	 * The same connection object is reused for every attempt.
	 */
	private final OTHERNetConnection connection = new OTHERNetConnection();
	private NetConnectionListener netConnectionListener;
	
	/**
	 * Hands out the connection only once it reports connected; otherwise it throws with the code
	 * CONNECTION_NOT_CONNECTED.
	 */
	public INetConnection getConnection() throws OTHERRTMPException {
		if(connection.connected()) {
			return connection;
		}
		else {
			throw new OTHERRTMPException("CONNECTION_NOT_CONNECTED");
		}
	}
	
	public OTHERRTMPDriver() {
	}
	
	public OTHERRTMPDriver(String url) {
		this.url = url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Wraps a listener so that listeners of the same class count as equal.
	 */
	private class OTHERRTMPEventListenerWrapper {
		private OTHERRTMPEventListener listener;
		
		public OTHERRTMPEventListenerWrapper(OTHERRTMPEventListener l) {
			listener = l;
		}
		
		public OTHERRTMPEventListener getListener() {
			return listener;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final OTHERRTMPEventListenerWrapper other = (OTHERRTMPEventListenerWrapper) obj;
			if(listener == null || other.listener == null) {
				return false;
			}
			// Two different instances of one listener class compare equal, so adding a second one
			// to an event's set keeps the first, and removing with any instance of that class
			// removes it.
			return listener.getClass().equals(other.listener.getClass());
		}

		@Override
		public int hashCode() {
			int hash = 5;
			// The hash is built from the class name, so wrappers that are equal by class also
			// share a hash, as HashSet requires.
			hash = 41 * hash + listener.getClass().getName().hashCode();
			return hash;
		}
	}
	
	private class NetConnectionListener extends INetConnection.ListenerAdapter {
		
		public NetConnectionListener() {
		}
		
		@Override
		public void onAsyncError(final INetConnection source, final String message, final Exception e) {
            OTHERWebSystemInstance.log("NetConnection#onAsyncError: " + message + " " + e);
            executeListener(OTHERRTMPEvent.ASYNC_ERROR);
        }

		@Override
        public void onIOError(final INetConnection source, final String message) {
            OTHERWebSystemInstance.log("NetConnection#onIOError: " + message);
            executeListener(OTHERRTMPEvent.IO_ERROR);
        }

		@Override
        public void onNetStatus(final INetConnection source, final Map<String, Object> info) {
            OTHERWebSystemInstance.log("NetConnection#onNetStatus: " + info);

            final Object code = info.get("code");
            // Clearing connecting lets a later connect() call start again, after a success, a
            // close or a failure alike.
            if ("NetConnection.Connect.Success".equals(code)) {
            	connecting = false;
            	executeListener(OTHERRTMPEvent.CONNECT_SUCCESS);
            }
            else
            if ("NetConnection.Connect.Closed".equals(code)) {
            	// The CONNECT_CLOSE listeners run before disconnected is set, so during the
            	// callback they still see the old value.
            	executeListener(OTHERRTMPEvent.CONNECT_CLOSE);
            	disconnected = true;
            	connecting = false;
            }
            else {
            	// Any other status code ends the attempt without dispatching an event.
            	disconnected = true;
            	connecting = false;
            }
       }  
	}
	
	/**
	 * An event that has never been registered has no set, so nothing runs; listeners run on
	 * whichever thread delivered the callback.
	 */
	private void executeListener(OTHERRTMPEvent event) {
		Set<OTHERRTMPEventListenerWrapper> listeners = eventListeners.get(event);
		if(listeners != null) {
			for(OTHERRTMPEventListenerWrapper l : listeners) {
				l.getListener().onEvent(event);
			}
		}
	}
	
	/**
	 * Sets are created lazily, on the first add for each event.
	 */
	private Map<OTHERRTMPEvent, Set<OTHERRTMPEventListenerWrapper>> eventListeners = new EnumMap<OTHERRTMPEvent, Set<OTHERRTMPEventListenerWrapper>>(OTHERRTMPEvent.class);
	
	public void removeEventListener(OTHERRTMPEvent event, OTHERRTMPEventListener listener) {
		Set<OTHERRTMPEventListenerWrapper> listeners = eventListeners.get(event);
		if(listeners != null) {
			listeners.remove(new OTHERRTMPEventListenerWrapper(listener));
		}
	}
	
	public void addEventListener(OTHERRTMPEvent event, OTHERRTMPEventListener listener) {
		Set<OTHERRTMPEventListenerWrapper> listeners = eventListeners.get(event);
		if(listeners != null) {
			listeners.add(new OTHERRTMPEventListenerWrapper(listener));
		}
		else {
			listeners = new HashSet<OTHERRTMPEventListenerWrapper>();
			listeners.add(new OTHERRTMPEventListenerWrapper(listener));
			eventListeners.put(event, listeners);
		}
	}
	
	private boolean waiting = false;
	/**
	 * Clearing the flag is what ends the polling in waitUntilWaitFlagFinished; if the flag is not
	 * set, this does nothing.
	 */
	public void stopWaiting() {
		synchronized(this) {
			if(waiting) {
				waiting = false;
				notify();
			}
		}
	}
	
	/**
	 * Only one wait window may be open at a time; a second call before stopWaiting throws.
	 */
	public void startWaiting() {
		synchronized(this) {
			if(waiting) {
				throw new IllegalArgumentException("ALREADY WAITING");
			}
			waiting = true;
		}
	}
	
	/**
	 * Returns at once if no window is open; otherwise it polls every 100 ms, logging any
	 * interruption and continuing.
	 */
	public void waitUntilWaitFlagFinished() {
		if(waiting) {
			while(waiting) {
				try {
					Thread.sleep(100L);
				}
				catch (Exception e) {
					OTHERWebSystemInstance.log(e);
				}
			}
		}
	}
	
	/**
	 * Returns null when not connected; the token is used both as the shared object's name and as
	 * its connect argument.
	 */
	public ISharedObject getSharedObject(String sotoken) {
		if(connection.connected()) {
			OTHERSharedObject so = new OTHERSharedObject(sotoken);
			so.connect(connection, sotoken);
			return so;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Throws URL_IS_EMPTY for an empty URL; during an attempt, repeat calls just return the same
	 * connection, and the parameters go to the library's connect.
	 */
	public OTHERNetConnection connect(Object ... parameter) throws OTHERRTMPException {
		if(OTHERStringUtils.isNotEmpty(url)) {
			if(!connecting) {
				connecting = true;
				// a new attempt is not yet over, whatever ended the one before
				disconnected = false;
				connection.client(this);
				connection.connect(url, parameter);
				// one listener for all attempts, or a reconnect would report each status twice
				if(netConnectionListener == null) {
					netConnectionListener = new NetConnectionListener();
					connection.addEventListener(netConnectionListener);
				}
			}
			return connection;
		}
		else {
			throw new OTHERRTMPException("URL_IS_EMPTY");
		}
	}
	
	/**
	 * Returns at once when no attempt is in progress; otherwise it polls until the connection
	 * reports connected or a status has set disconnected.
	 */
	public void waitUntilConnectionFinished() {
		if(connecting) {
			while(!connection.connected() && !disconnected) {
				try {
					Thread.sleep(100L);
				}
				catch (Exception e) {
					OTHERWebSystemInstance.log(e);
				}
			}
		}
	}
}
