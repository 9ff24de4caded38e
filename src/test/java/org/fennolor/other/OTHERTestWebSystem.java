/*
 * Builds the web system once per JVM and gives the tests access to it. start sets the database,
 * address and mail properties, starts an SMTP server and copies the webapp. It then creates the
 * root context and the gateway dispatcher over one mock servlet context. The other methods reach
 * these through start, except serve, which needs the gateway that start creates, so a request is
 * built with request before it is served.
 */
package org.fennolor.other;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The web system as web.xml joins it, started once for all tests: the root context of
 * other-context.xml on an H2 database in memory, and the /gateway/* dispatcher servlet.
 */
public final class OTHERTestWebSystem {

	private static WebApplicationContext root;
	private static GreenMail mail;
	private static DispatcherServlet gateway;

	public static synchronized WebApplicationContext start() {
		// Only the first call builds the system, and later calls return the same context;
		// synchronized keeps two threads from building it twice.
		if (root == null) {
			System.setProperty("other.db.url", "jdbc:h2:mem:other-test;DB_CLOSE_DELAY=-1;MODE=MySQL");
			System.setProperty("other.hostAddress", "http://localhost:18080");
			System.setProperty("other.rootHostAddress", "http://localhost:18080");
			// mail goes to an SMTP server of the tests on a free loopback port
			int port;
			try {
				// Port 0 lets the system pick a free loopback port for the mail server.
				java.net.ServerSocket free = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
				port = free.getLocalPort();
				free.close();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
			mail.start();
			// The mail profile and mail settings must be set before the root context is created
			// below.
			System.setProperty("spring.profiles.active", "mail");
			System.setProperty("other.mail.host", "127.0.0.1");
			System.setProperty("other.mail.port", String.valueOf(port));
			// the webapp runs from a copy under target/, where it keeps its runtime files
			File webapp = new File("target/test-webapp");
			try {
				FileUtils.deleteDirectory(webapp);
				FileUtils.copyDirectory(new File("src/main/webapp"), webapp);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			// The servlet context's base is the copy, so webapp resources resolve under
			// target/test-webapp.
			MockServletContext servletContext = new MockServletContext("file:" + webapp.getAbsolutePath(), new FileSystemResourceLoader());
			servletContext.addInitParameter("contextConfigLocation", "classpath:spring/other-context.xml");
			root = new ContextLoader().initWebApplicationContext(servletContext);
			// The servlet shares the servlet context in which ContextLoader stored the root, so
			// the servlet's own context gets the root as its parent.
			MockServletConfig config = new MockServletConfig(servletContext, "gateway");
			config.addInitParameter("contextConfigLocation", "/WEB-INF/gateway-servlet.xml");
			gateway = new DispatcherServlet();
			try {
				gateway.init(config);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return root;
	}

	public static GreenMail mail() {
		start();
		return mail;
	}

	public static <T> T bean(Class<T> type) {
		return start().getBean(type);
	}

	public static MockHttpServletRequest request(String method, String path) {
		// For the path /rpc the URI is /gateway/rpc, with servlet path /gateway and path info
		// /rpc, which is the split the dispatcher maps by.
		MockHttpServletRequest request = new MockHttpServletRequest(start().getServletContext(), method, "/gateway" + path);
		request.setServletPath("/gateway");
		request.setPathInfo(path);
		return request;
	}

	/**
	 * Serves the request through the gateway servlet, with the request bound to the thread as
	 * RequestContextListener binds it.
	 */
	public static MockHttpServletResponse serve(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		try {
			gateway.service(request, response);
		} finally {
			// The reset runs in finally, so a failing request leaves no request attributes on the
			// test thread.
			RequestContextHolder.resetRequestAttributes();
		}
		return response;
	}

	public static <T> T inTransaction(TransactionCallback<T> callback) {
		// Each call builds a new template over the OTHERTransactionManager bean; it commits when
		// the callback returns normally and gives back the callback's result.
		return new TransactionTemplate(bean(org.fennolor.other.core.dao.support.OTHERTransactionManager.class)).execute(callback);
	}
}
