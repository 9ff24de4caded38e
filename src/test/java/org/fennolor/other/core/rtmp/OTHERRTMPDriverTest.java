package org.fennolor.other.core.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.smaxe.uv.client.ISharedObject;

public class OTHERRTMPDriverTest {

	/**
	 * A driver whose client object answers the shared objects' "chat" messages.
	 */
	public static class ChatDriver extends OTHERRTMPDriver {
		final List<String> said = new CopyOnWriteArrayList<String>();

		ChatDriver() {
			super("rtmp://localhost/app");
		}

		public void chat(String text) {
			said.add(text);
		}
	}

	private static class Recorder implements OTHERRTMPEventListener {
		final List<OTHERRTMPEvent> events;

		/**
		 * Every Recorder built on the same list writes into it, so one list shows the order of
		 * events from several listeners.
		 */
		Recorder(List<OTHERRTMPEvent> events) {
			this.events = events;
		}

		@Override
		public void onEvent(OTHERRTMPEvent event) {
			events.add(event);
		}
	}

	private static ChatDriver connected(List<OTHERRTMPEvent> events) throws Exception {
		ChatDriver driver = new ChatDriver();
		driver.addEventListener(OTHERRTMPEvent.CONNECT_SUCCESS, new Recorder(events));
		driver.addEventListener(OTHERRTMPEvent.CONNECT_CLOSE, new Recorder(events));
		driver.connect();
		driver.waitUntilConnectionFinished();
		return driver;
	}

	@Test
	public void connectsReportsAndCloses() throws Exception {
		ChatDriver idle = new ChatDriver();
		try {
			// Before connect, getConnection throws OTHERRTMPException, while getSharedObject below
			// returns null instead of throwing.
			idle.getConnection();
			fail("not connected yet");
		} catch (OTHERRTMPException expected) {
			assertEquals("CONNECTION_NOT_CONNECTED", expected.getMessage());
		}
		assertNull(idle.getSharedObject("room"));

		List<OTHERRTMPEvent> events = new CopyOnWriteArrayList<OTHERRTMPEvent>();
		ChatDriver driver = connected(events);
		assertTrue(driver.getConnection().connected());
		driver.getConnection().close();
		// Both recorders write into events, so this list is the success followed by the close the
		// explicit close caused.
		assertEquals(java.util.Arrays.asList(OTHERRTMPEvent.CONNECT_SUCCESS, OTHERRTMPEvent.CONNECT_CLOSE), events);
		// a closed connection connects again, and the wait lasts until it has
		driver.connect();
		driver.waitUntilConnectionFinished();
		assertTrue(driver.getConnection().connected());
		assertEquals(java.util.Arrays.asList(OTHERRTMPEvent.CONNECT_SUCCESS, OTHERRTMPEvent.CONNECT_CLOSE, OTHERRTMPEvent.CONNECT_SUCCESS), events);
		driver.getConnection().close();

		// so does one whose attempt was refused
		ChatDriver refused = new ChatDriver();
		// The http URL makes the attempt fail. waitUntilConnectionFinished must still return, and
		// the driver must then connect once the rtmp URL is restored.
		refused.setUrl("http://localhost/app");
		refused.connect();
		refused.waitUntilConnectionFinished();
		refused.setUrl("rtmp://localhost/app");
		refused.connect();
		refused.waitUntilConnectionFinished();
		assertTrue(refused.getConnection().connected());
		refused.getConnection().close();

		List<OTHERRTMPEvent> unheard = new CopyOnWriteArrayList<OTHERRTMPEvent>();
		ChatDriver quiet = new ChatDriver();
		quiet.addEventListener(OTHERRTMPEvent.CONNECT_CLOSE, new Recorder(unheard));
		// This removal gets a new Recorder, not the one added above. unheard must nevertheless
		// stay empty after the close, so the listener registered for CONNECT_CLOSE must not fire.
		quiet.removeEventListener(OTHERRTMPEvent.CONNECT_CLOSE, new Recorder(events));
		quiet.connect();
		quiet.waitUntilConnectionFinished();
		quiet.getConnection().close();
		assertTrue(unheard.isEmpty());
	}

	@Test
	public void sharedObjectsShareDataAndMessages() throws Exception {
		List<OTHERRTMPEvent> events = new CopyOnWriteArrayList<OTHERRTMPEvent>();
		ChatDriver first = connected(events);
		ChatDriver second = connected(events);
		ISharedObject mine = first.getSharedObject("room-1");
		mine.setProperty("topic", "rtmp");
		mine.setProperty("users", 2);
		assertEquals("rtmp", mine.data().get("topic"));
		// size counts properties, so two set keys give 2.
		assertEquals(2, mine.size());

		ISharedObject theirs = second.getSharedObject("room-1");
		assertEquals(2, theirs.data().get("users"));
		theirs.setProperty("users", 3);
		// The check follows setProperty with no wait, so the change made through second must
		// already be visible in first's handle.
		assertEquals(3, mine.data().get("users"));

		mine.send("chat", new Object[] { "hello" });
		assertEquals(java.util.Arrays.asList("hello"), second.said);
		// A message sent on the object reaches every connection in the room, the sender included.
		assertEquals(java.util.Arrays.asList("hello"), first.said);

		// a connection that took the room twice hears a message once
		ISharedObject again = second.getSharedObject("room-1");
		mine.send("chat", new Object[] { "once" });
		assertEquals(java.util.Arrays.asList("hello", "once"), second.said);
		again.close();

		theirs.close();
		// Closing the handle empties its local data, so size drops to 0.
		assertEquals(0, theirs.size());
		mine.send("chat", new Object[] { "bye" });
		// Both of second's handles are closed by now, so "bye" no longer reaches it.
		assertEquals(java.util.Arrays.asList("hello", "once"), second.said);
	}
}
