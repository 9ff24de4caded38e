/*
 * Stand-in for the outside HTTP message hub that the Mew clients (HttpKittyClient) talk to; no
 * registry serves it. One address: GET hands a client the mews waiting for it, POST takes a JSON
 * array of mews from it. A client is known by its mew-token, which the hub hands out on its
 * first request; a token the hub does not know gets a new one and an "@mew.reset" mew, so the
 * client states its interests again. "@mew.interest" mews carry a client's rules (usages and
 * senders, '*' as wildcard); other mews go to every client whose rules match (one that no client
 * wants yet waits up to 10 s for one that states such an interest), and a mew that follows
 * another goes back to the sender of that one.
 *
 * Start: mvn -q exec:java -Dexec.mainClass=mewhub.MewHub -Dexec.args="8090 regions.json"
 * (port on 127.0.0.1, and a region file for the zookeeperd participant, see ZooKeeperd).
 */
package mewhub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MewHub implements HttpHandler {

	private static final int MAX_SENDERS_KEPT = 10000;
	private static final long UNCLAIMED_MILLIS = 10000;

	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<String, Client> clients = new ConcurrentHashMap<String, Client>();
	/**
	 * The sender of each mew by its id, so that a following mew finds its way back.
	 */
	private final Map<String, String> senders = Collections.synchronizedMap(new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			return size() > MAX_SENDERS_KEPT;
		}
	});
	private final List<ObjectNode> unclaimed = new ArrayList<ObjectNode>();
	private HttpServer server;

	private static final class Client {
		final List<ObjectNode> waiting = new ArrayList<ObjectNode>();
		volatile JsonNode rules;
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Forgets every client, as a restarted hub does.
	 */
	public void forgetClients() {
		clients.clear();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String token = exchange.getRequestHeaders().getFirst("mew-token");
		Client client = token == null ? null : clients.get(token);
		if (client == null) {
			client = new Client();
			if (token != null) {
				client.waiting.add(control("@mew.reset"));
			}
			token = UUID.randomUUID().toString();
			clients.put(token, client);
		}
		byte[] answer;
		if ("POST".equals(exchange.getRequestMethod())) {
			InputStream in = exchange.getRequestBody();
			JsonNode mews = mapper.readTree(in);
			in.close();
			for (JsonNode mew : mews) {
				receive(token, client, (ObjectNode) mew);
			}
			answer = "[]".getBytes(StandardCharsets.UTF_8);
		} else {
			ArrayNode out = mapper.createArrayNode();
			synchronized (client.waiting) {
				out.addAll(client.waiting);
				client.waiting.clear();
			}
			answer = mapper.writeValueAsBytes(out);
		}
		exchange.getResponseHeaders().set("mew-token", token);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private ObjectNode control(String usage) {
		ObjectNode mew = mapper.createObjectNode();
		mew.put("usage", usage);
		mew.putObject("options").put("id", UUID.randomUUID().toString());
		mew.putObject("content").put("!content", true);
		mew.put("from", "@mew");
		return mew;
	}

	private void receive(String token, Client sender, ObjectNode mew) {
		String usage = mew.path("usage").asText();
		if ("@mew.interest".equals(usage)) {
			sender.rules = mew.path("content").path("@mew.interest");
			synchronized (unclaimed) {
				for (ObjectNode waiting : new ArrayList<ObjectNode>(unclaimed)) {
					if (System.currentTimeMillis() - waiting.path("@received").asLong() > UNCLAIMED_MILLIS) {
						unclaimed.remove(waiting);
					} else if (interested(sender.rules, waiting.path("usage").asText(), waiting.path("from").asText())) {
						unclaimed.remove(waiting);
						waiting.remove("@received");
						deliver(sender, waiting);
					}
				}
			}
			return;
		}
		mew.put("from", token);
		JsonNode options = mew.path("options");
		senders.put(options.path("id").asText(), token);
		String follow = options.path("follow").isTextual() ? options.path("follow").asText() : null;
		if (follow != null && senders.containsKey(follow)) {
			deliver(clients.get(senders.get(follow)), mew);
			return;
		}
		boolean claimed = false;
		for (Client client : clients.values()) {
			if (interested(client.rules, usage, token)) {
				deliver(client, mew);
				claimed = true;
			}
		}
		if (!claimed) {
			synchronized (unclaimed) {
				unclaimed.add(mew.deepCopy().put("@received", System.currentTimeMillis()));
			}
		}
	}

	private static void deliver(Client client, ObjectNode mew) {
		if (client != null) {
			synchronized (client.waiting) {
				client.waiting.add(mew);
			}
		}
	}

	/**
	 * A rule holds when one of its usages matches the usage and one of its friends the sender.
	 */
	private static boolean interested(JsonNode rules, String usage, String from) {
		if (rules == null) {
			return false;
		}
		for (JsonNode rule : rules) {
			JsonNode params = rule.path("params");
			if (matchesOne(params.path("usages"), usage) && matchesOne(params.path("friends"), from)) {
				return true;
			}
		}
		return false;
	}

	private static boolean matchesOne(JsonNode patterns, String value) {
		for (JsonNode pattern : patterns) {
			String regex = ("\\Q" + pattern.asText().trim() + "\\E").replace("*", "\\E.*\\Q");
			if (value.matches(regex)) {
				return true;
			}
		}
		return false;
	}

	public static void main(String[] args) throws Exception {
		MewHub hub = new MewHub();
		hub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("mew hub at http://127.0.0.1:" + hub.getPort() + "/");
		if (args.length > 1) {
			ZooKeeperd.start(new java.net.URL("http://127.0.0.1:" + hub.getPort() + "/"), new java.io.File(args[1]));
			System.out.println("zookeeperd answers from " + args[1]);
		}
	}
}
