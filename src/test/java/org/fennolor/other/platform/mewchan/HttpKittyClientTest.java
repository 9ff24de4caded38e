/*
 * Tests HttpKittyClient against a MewHub started on a free port for each test. It covers the
 * disconnect event, pattern subscriptions, RPC calls answered by an invoked controller or ending
 * in a timeout, and a region registry. In that last test ZooKeeperd serves the registry and
 * OTHERZooKeeper reads it into its static regionInfo, then reads it again after the hub forgets
 * its clients. Each client from kitty(), plus the ZooKeeperd client, is recorded so stopHub
 * disconnects them before stopping the hub. The tests use fixed sleeps and bounded polling loops
 * to wait for messages.
 */
package org.fennolor.other.platform.mewchan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.fennolor.other.core.events.EventEmitter;
import org.fennolor.other.platform.rpc.OTHERAutowired;
import org.fennolor.other.platform.rpc.OTHERRPCController;
import org.fennolor.other.platform.rpc.OTHERRemoteServiceImpl;
import org.fennolor.other.platform.rpc.OTHERZooKeeper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import mewhub.MewHub;
import mewhub.ZooKeeperd;

public class HttpKittyClientTest {

	/**
	 * Registered under the name greeter, so callers reach its methods as greeter.greet and
	 * greeter.add.
	 */
	@OTHERRPCController(name = "greeter")
	public static class Greeter {
		public String greet(String name) {
			return "hello " + name;
		}

		public int add(int a, int b) {
			return a + b;
		}
	}

	public interface BillingApi {
		String ping();
	}

	/**
	 * The field is filled by OTHERRemoteServiceImpl.postProcessAfterInitialization in the registry
	 * test, and calls on it must reach the appHost that the region names for billing.
	 */
	public static class BillingUser {
		@OTHERAutowired(name = "billing")
		BillingApi billing;
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final MewHub hub = new MewHub();
	/**
	 * Every client a test opens is added here so stopHub can disconnect it, even when the test
	 * fails first.
	 */
	private final List<HttpKittyClient> kitties = new CopyOnWriteArrayList<HttpKittyClient>();
	private URL url;

	@Before
	public void startHub() throws Exception {
		// Port 0 lets the hub pick a free port, so the URL can only be built after start, from
		// getPort.
		hub.start(0);
		url = new URL("http://127.0.0.1:" + hub.getPort() + "/mew");
	}

	@After
	public void stopHub() {
		for (HttpKittyClient kitty : kitties) {
			kitty.disconnect();
		}
		hub.stop();
	}

	private HttpKittyClient kitty() {
		HttpKittyClient kitty = new HttpKittyClient(url);
		kitty.setPeriod(200);
		kitty.connect();
		kitties.add(kitty);
		return kitty;
	}

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds, and returns quietly on timeout so the
	 * caller's own assertion reports the failure.
	 */
	private static void waitFor(List<?> list, int size) throws InterruptedException {
		for (int i = 0; i < 100 && list.size() < size; i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void disconnectIsAnnounced() throws Exception {
		// Built directly rather than through kitty(), so stopHub does not disconnect it again; one
		// connect and disconnect pair must give exactly one event.
		HttpKittyClient kitty = new HttpKittyClient(url);
		final List<String> events = new CopyOnWriteArrayList<String>();
		kitty.addListener(HttpKitty.CONNECTION_DISCONNECT, new EventEmitter.Listener<HttpKitty>() {
			@Override
			public void onEvent(HttpKitty data) {
				events.add("disconnected");
			}
		});
		kitty.connect();
		kitty.disconnect();
		assertEquals(1, events.size());
	}

	@Test
	public void heardCallbacksReceiveTheirUsages() throws Exception {
		final List<String> heard = new CopyOnWriteArrayList<String>();
		HttpKittyClient listener = kitty();
		// The test expects this pattern to match chat.room.one and news but not weather.
		listener.heard("*", "chat.room.*&&news", new KittyCallback() {
			@Override
			public Object call(HttpKittyClient kittyBeta, Mew mew) {
				heard.add(mew.getUsage() + "=" + mew.getContent().get(mew.getUsage()));
				return null;
			}
		});
		HttpKittyClient speaker = kitty();
		Thread.sleep(600);
		speaker.mew("chat.room.one", "hi");
		speaker.mew("news", "today");
		speaker.mew("weather", "rain");
		waitFor(heard, 2);
		// The extra pause after two messages gives the weather message time to arrive, so a wrong
		// match would show up in the size check.
		Thread.sleep(500);
		assertEquals(2, heard.size());
		assertTrue(heard.contains("chat.room.one=hi"));
		assertTrue(heard.contains("news=today"));
	}

	@Test
	public void callsAreAnsweredByTheInvokedControllerOrTimeOut() throws Exception {
		kitty().invoke("*", new Greeter());
		HttpKittyClient caller = kitty();
		Thread.sleep(600);
		assertEquals("hello ann", caller.call("greeter.greet", "ann"));
		// each of several arguments from its place in the array
		assertEquals(5, caller.call("greeter.add", java.util.Arrays.asList(2, 3)));
		// With a 1000 ms expiry the unanswered call fails after about a second with the message
		// "Connection Timeout".
		caller.setExpiredTime(1000);
		try {
			caller.call("nobody.listens", "x");
			fail("nobody answers");
		} catch (Exception expected) {
			assertEquals("Connection Timeout", expected.getMessage());
		}
	}

	@Test
	public void zooKeeperReadsTheRegionAndRereadsItAfterAReset() throws Exception {
		File regions = new File(folder.getRoot(), "regions.json");
		// Region east maps the service billing to its appHost; this first host is only read, never
		// called.
		FileUtils.writeStringToFile(regions, "{\"east\":{\"billing\":{\"appHost\":\"http://127.0.0.1:1/a\"}}}", "UTF-8");
		kitties.add(ZooKeeperd.start(url, regions));
		OTHERZooKeeper zookeeper = new OTHERZooKeeper();
		zookeeper.setConnectURL(url.toString());
		zookeeper.setRegion("east");
		zookeeper.afterPropertiesSet();
		// regionInfo is static, so the loop waits up to ten seconds for the registry answer to
		// fill it.
		for (int i = 0; i < 100 && !OTHERZooKeeper.regionInfo.containsKey("billing"); i++) {
			Thread.sleep(100);
		}
		assertEquals("http://127.0.0.1:1/a", OTHERZooKeeper.regionInfo.get("billing").getAppHost());

		// a remote proxy reaches the host the registry names
		HttpServer billingHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		billingHost.createContext("/gateway/api/jsonrpc.jsp", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The request body is URL-decoded before the method name is searched, so the host
				// answers pong only to billing.ping.
				String query = URLDecoder.decode(IOUtils.toString(exchange.getRequestBody(), "UTF-8"), "UTF-8");
				byte[] answer = ("{\"id\":1,\"result\":\"" + (query.contains("billing.ping") ? "pong" : "?") + "\"}").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		billingHost.start();
		try {
			String host = "http://127.0.0.1:" + billingHost.getAddress().getPort();
			FileUtils.writeStringToFile(regions, "{\"east\":{\"billing\":{\"appHost\":\"" + host + "\"}}}", "UTF-8");
			// After the file is rewritten, forgetClients makes OTHERZooKeeper receive the registry
			// again, and the loop waits up to 15 seconds for the new host.
			hub.forgetClients();
			for (int i = 0; i < 150 && !host.equals(appHost()); i++) {
				Thread.sleep(100);
			}
			assertEquals(host, appHost());
			BillingUser user = new BillingUser();
			// The proxy for the billing field is built only after the new host is known, so ping
			// goes to the loopback server and returns pong.
			new OTHERRemoteServiceImpl().postProcessAfterInitialization(user, "billingUser");
			assertEquals("pong", user.billing.ping());
		} finally {
			billingHost.stop(0);
		}

		// A third address checks that a later reset is read as well; nothing listens on it and it
		// is never called.
		FileUtils.writeStringToFile(regions, "{\"east\":{\"billing\":{\"appHost\":\"http://127.0.0.1:2/b\"}}}", "UTF-8");
		hub.forgetClients();
		for (int i = 0; i < 150 && !"http://127.0.0.1:2/b".equals(appHost()); i++) {
			Thread.sleep(100);
		}
		assertEquals("http://127.0.0.1:2/b", appHost());
	}

	/**
	 * Returns null while billing is absent, so the polling loops can compare without a
	 * NullPointerException.
	 */
	private static String appHost() {
		return OTHERZooKeeper.regionInfo.containsKey("billing") ? OTHERZooKeeper.regionInfo.get("billing").getAppHost() : null;
	}
}
