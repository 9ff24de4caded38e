/*
 * Starts the web system in a child JVM and waits for it. start launches this class's main with the
 * parent's java binary and classpath and reads the child's merged output until main prints its
 * ready line. It then hands the rest of the output to a log writer and polls the port until it
 * accepts. main seeds the repositories before printing that line, so a returned server already
 * holds them.
 */
package org.fennolor.other;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.fennolor.other.platform.vcs.VersionControlSystemServiceGateway;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * One instance of the web system in a JVM of its own, on a loopback port with its own H2
 * database, as the README starts one: the tests start a root and a child server this way.
 */
public final class OTHERTestServer {

	private final Process process;
	public final String address;

	private OTHERTestServer(Process process, String address) {
		this.process = process;
		this.address = address;
	}

	/**
	 * Starts an instance and waits until it has initialised.
	 */
	public static OTHERTestServer start(String name, int port, int rootPort, String... repositories) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("--add-opens");
		command.add("java.base/java.lang=ALL-UNNAMED");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(OTHERTestServer.class.getName());
		// main receives the arguments in this order: name, port, root port, then each repository
		// name from index 3.
		command.add(name);
		command.add(String.valueOf(port));
		command.add(String.valueOf(rootPort));
		command.addAll(java.util.Arrays.asList(repositories));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		String line;
		// The 120 s limit is checked only after a line arrives; if the child exits first, readLine
		// gives null and the start fails below.
		long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(120);
		while ((line = out.readLine()) != null && System.currentTimeMillis() < deadline) {
			if (line.contains("test server ready")) {
				// Reading the pipe after the marker keeps the child from blocking once the pipe
				// buffer fills.
				drain(out, new File("target/servers/" + name + ".log"));
				// the connector opens after the web application has started
				while (System.currentTimeMillis() < deadline) {
					try {
						new java.net.Socket("127.0.0.1", port).close();
						return new OTHERTestServer(process, "http://127.0.0.1:" + port);
					} catch (java.io.IOException notYet) {
						// The port is retried every 100 ms until it accepts or the same deadline
						// passes.
						Thread.sleep(100);
					}
				}
			}
		}
		process.destroyForcibly();
		throw new IllegalStateException("server " + name + " did not start");
	}

	/**
	 * Keeps writing what the server prints into its log file.
	 */
	private static void drain(final BufferedReader out, final File log) {
		Thread drain = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String line;
					while ((line = out.readLine()) != null) {
						FileUtils.writeStringToFile(log, line + "\n", "UTF-8", true);
					}
				} catch (Exception e) {
					// the server is gone
				}
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	public void stop() throws InterruptedException {
		// After asking the child to end, this waits up to 20 s for it to exit.
		process.destroy();
		process.waitFor(20, TimeUnit.SECONDS);
	}

	public static int freePort() throws Exception {
		// Binding port 0 lets the system choose a loopback port; the socket is closed and only the
		// number is returned.
		java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	public static void main(String[] args) throws Exception {
		String name = args[0];
		int port = Integer.parseInt(args[1]);
		File webapp = new File("target/servers/" + name);
		// Each start works on a fresh copy of the webapp under target/servers/<name>.
		FileUtils.deleteDirectory(webapp);
		FileUtils.copyDirectory(new File("src/main/webapp"), webapp);
		// These properties are set before server.start, so they are in place when the web
		// application starts.
		System.setProperty("other.hostAddress", "http://127.0.0.1:" + port);
		System.setProperty("other.rootHostAddress", "http://127.0.0.1:" + args[2]);
		// The database is named per server, so root and child servers get separate in-memory
		// databases, and DB_CLOSE_DELAY=-1 keeps the data for the life of the JVM.
		System.setProperty("other.db.url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;MODE=MySQL");
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		WebAppContext app = new WebAppContext(webapp.getAbsolutePath(), "/");
		// Classes come from the JVM classpath before the webapp's own.
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		// repositories of this server, each with a file
		VersionControlSystemServiceGateway vcs = (VersionControlSystemServiceGateway) WebApplicationContextUtils
				.getRequiredWebApplicationContext(app.getServletContext()).getBean("versionControlSystemService");
		for (int i = 3; i < args.length; i++) {
			vcs.createLocalRepository(args[i]);
			FileUtils.writeStringToFile(new File(webapp, "seed/" + args[i] + ".txt"), "content of " + args[i], "UTF-8");
			vcs.addFileToLocalRepository(args[i], "/seed/" + args[i] + ".txt", "/");
		}
		// This is printed only after every repository is seeded, and start waits for this exact
		// text.
		System.out.println("test server ready");
		server.join();
	}
}
