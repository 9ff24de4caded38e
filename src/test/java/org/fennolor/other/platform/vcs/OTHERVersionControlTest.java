/*
 * Tests VersionControlSystemService against the webapp folder target/test-webapp. It creates local
 * repositories, adds, updates and removes files, and checks that bad package info is refused.
 * Valid package info is written as pkginfo.xml and validated, and packing puts an .opk into the
 * main repository with a new commit. A loopback HTTP server that replays gateway requests lets a
 * plain JGit client clone, and a peer OTHERTestServer provides a repository to clone and re-clone.
 * Repositories stay in the shared webapp folder between tests, so each test uses its own
 * repository names.
 */
package org.fennolor.other.platform.vcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.fennolor.other.OTHERTestServer;
import org.fennolor.other.OTHERTestWebSystem;
import org.fennolor.other.platform.server.ServerInfoService;
import org.fennolor.other.model.vcs.VCSException;
import org.fennolor.other.model.vcs.VCSRepository;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class OTHERVersionControlTest {

	/**
	 * Source paths such as "/seed/readme.txt" are resolved under this folder, and the repositories
	 * live in its WEB-INF/vcs.
	 */
	private static final File WEBAPP = new File("target/test-webapp");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static VersionControlSystemService vcs() {
		return (VersionControlSystemService) OTHERTestWebSystem.start().getBean("versionControlSystemService");
	}

	/**
	 * Passes only if the call throws a RuntimeException whose cause is a VCSException with a
	 * message starting with code; if nothing is thrown, the test fails with code as its message.
	 */
	private static void refused(String code, Runnable call) {
		try {
			call.run();
			fail(code);
		} catch (RuntimeException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof VCSException && e.getCause().getMessage().startsWith(code));
		}
	}

	/**
	 * Wraps the checked VCSException in a RuntimeException so refused can find it as the cause.
	 */
	private static abstract class VCSCall implements Runnable {
		@Override
		public void run() {
			try {
				call();
			} catch (VCSException e) {
				throw new RuntimeException(e);
			}
		}

		abstract void call() throws VCSException;
	}

	@Test
	public void repositoriesKeepFilesAndPackThem() throws Exception {
		assertTrue(new File(WEBAPP, "WEB-INF/vcs/repositories").isDirectory());
		assertTrue(new File(WEBAPP, "WEB-INF/vcs/main_repo/.git").isDirectory());

		vcs().createLocalRepository("alpha");
		refused("ALREADY_EXISTS", new VCSCall() {
			void call() throws VCSException {
				vcs().createLocalRepository("alpha");
			}
		});
		FileUtils.writeStringToFile(new File(WEBAPP, "seed/readme.txt"), "first", "UTF-8");
		// Copies the seed file into the repository's docs folder and returns the file inside the
		// repository.
		File added = vcs().addFileToLocalRepository("alpha", "/seed/readme.txt", "docs");
		assertEquals("first", FileUtils.readFileToString(added, "UTF-8"));
		VCSRepository alpha = vcs().getLocalRepository("alpha");
		assertEquals(added.getCanonicalFile(), vcs().getFileFromRepository(alpha, "docs/readme.txt").getCanonicalFile());
		// A path that climbs out of the repository gives null instead of a file.
		assertNull(vcs().getFileFromRepository(alpha, "../../../../web.xml"));

		FileUtils.writeStringToFile(added, "second", "UTF-8");
		// The changed file counts as one update; a second update right after finds nothing and
		// returns 0.
		assertEquals(1, vcs().updateLocalRepository("alpha"));
		assertEquals(0, vcs().updateLocalRepository("alpha"));

		// The version "1.x" is refused; "beta about 2" is refused as a dependency, while
		// "beta>=1.2" and "gamma=2.0" are accepted.
		refused("PACKAGE_VERSION_ERROR", new VCSCall() {
			void call() throws VCSException {
				vcs().updateLocalRepositoryPackageInfo("alpha", "1.x", Collections.<String> emptyList());
			}
		});
		refused("PACKAGE_DEPEND_STRING_ERROR", new VCSCall() {
			void call() throws VCSException {
				vcs().updateLocalRepositoryPackageInfo("alpha", "1.0", Arrays.asList("beta about 2"));
			}
		});
		VCSPackageInfo info = vcs().updateLocalRepositoryPackageInfo("alpha", "1.0", Arrays.asList("beta>=1.2", "gamma=2.0"));
		File pkginfo = vcs().getFileFromRepository(alpha, "pkginfo.xml");
		// The written pkginfo.xml must validate against the webapp's XSD.
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(WEBAPP, "WEB-INF/xsd/aptms_pkginfo.xsd")).newValidator()
				.validate(new StreamSource(pkginfo));
		assertEquals(info.getDeplist(), vcs().packLocalRepository("alpha").getDeplist());
		// Packing writes name-version.opk, here alpha-1.0.opk, into the main repository under the
		// repository's name, and commits it.
		assertTrue(new File(WEBAPP, "WEB-INF/vcs/main_repo/alpha/alpha-1.0.opk").isFile());
		Git main = Git.open(new File(WEBAPP, "WEB-INF/vcs/main_repo"));
		RevCommit last = main.log().call().iterator().next();
		assertTrue(last.getFullMessage(), last.getFullMessage().contains("alpha"));
		// the refs served for the main repository name its new commit
		assertTrue(FileUtils.readFileToString(new File(WEBAPP, "WEB-INF/vcs/main_repo/.git/info/refs"), "UTF-8").contains(last.getName()));

		vcs().removeFileFromLocalRepository("alpha", "docs/readme.txt");
		// the removal, and the pkginfo.xml written above
		assertEquals(2, vcs().updateLocalRepository("alpha"));
		assertTrue(!added.exists());
	}

	/**
	 * Serves the gateway over loopback HTTP, with the files it forwards to read from the webapp,
	 * as the servlet container does.
	 */
	private static HttpServer container() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				// Strips the "/gateway" prefix and replays the path as a GET on the test web
				// system; only a forwarded URL naming a file under the webapp produces a body.
				MockHttpServletRequest request = OTHERTestWebSystem.request("GET", path.substring("/gateway".length()));
				byte[] body = null;
				try {
					MockHttpServletResponse response = OTHERTestWebSystem.serve(request);
					if (response.getForwardedUrl() != null) {
						File file = new File(WEBAPP, response.getForwardedUrl());
						body = file.isFile() ? FileUtils.readFileToByteArray(file) : null;
					}
				} catch (Exception e) {
					body = null;
				}
				// A missing file, no forward or any exception gives 404 with length -1, meaning no
				// body.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	@Test
	public void aPlainGitClientClonesOverHttp() throws Exception {
		vcs().createLocalRepository("served");
		FileUtils.writeStringToFile(new File(WEBAPP, "seed/served.txt"), "served content", "UTF-8");
		vcs().addFileToLocalRepository("served", "/seed/served.txt", "/");
		HttpServer server = container();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/gateway/vcs/";
			List<String> refs = FileUtils.readLines(new File(WEBAPP, vcs().getWebRepositoryFilePath(vcs().getLocalRepository("served"), ".git/info/refs")), "UTF-8");
			// Each line of a dumb HTTP info/refs file is an object id, a tab and a ref name, so
			// the first ref must be the master branch.
			assertTrue(refs.toString(), refs.get(0).endsWith("\trefs/heads/master"));
			File clone = folder.newFolder("clone");
			// JGit clones over plain HTTP from the files the gateway forwards to.
			Git.cloneRepository().setURI(base + "served.git").setDirectory(clone).setBranch("refs/heads/master").call();
			assertEquals("served content", FileUtils.readFileToString(new File(clone, "served.txt"), "UTF-8"));
			try {
				// Any exception counts as the expected refusal for an unknown repository.
				Git.cloneRepository().setURI(base + "nothing.git").setDirectory(folder.newFolder("none")).call();
				fail("an unknown repository is not served");
			} catch (Exception expected) {
			}
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Records the repository updates the system publishes.
	 */
	@Component
	public static class UpdateRecorder implements ApplicationListener<VCSRepositoryUpdateEvent> {
		/**
		 * Static because Spring creates the listener instance; the test reads and clears the list
		 * through the class.
		 */
		static final List<String> UPDATES = new CopyOnWriteArrayList<String>();

		@Override
		public void onApplicationEvent(VCSRepositoryUpdateEvent event) {
			UPDATES.add(event.getRepo().getName() + ":" + event.getUpdated());
		}
	}

	@Test
	public void repositoriesOfAnotherServerAreClonedAndUpdated() throws Exception {
		int port = OTHERTestServer.freePort();
		OTHERTestServer peer = OTHERTestServer.start("vcspeer", port, port, "shared");
		try {
			OTHERTestWebSystem.bean(ServerInfoService.class).saveServerInfo(peer.address, "peer-key", "COWORKER");
			// The peer is saved as a known server before the clone is requested, and the clone
			// records the peer's address as its original server.
			VCSRepository clone = vcs().getRepositoryFromServer(peer.address, "shared");
			assertEquals(peer.address, clone.getOriginalServer());
			assertEquals("content of shared", FileUtils.readFileToString(vcs().getFileFromRepository(clone, "shared.txt"), "UTF-8"));
			assertEquals(peer.address, vcs().getRemoteRepository(peer.address, "shared").getOriginalServer());
			// a clone whose folder is gone is cloned again into the same record
			FileUtils.deleteDirectory(vcs().getFileFromRepository(clone, "shared.txt").getParentFile());
			VCSRepository again = vcs().getRepositoryFromServer(peer.address, "shared");
			// Cloning again reuses the same record, with the same id and one matching row in the
			// repository DAO.
			assertEquals(clone.getId(), again.getId());
			assertEquals(1, ((org.fennolor.other.core.dao.CommonDao<?>) OTHERTestWebSystem.start().getBean("vcsRepositoryDao"))
					.count("originalServer = ? and name = ?", peer.address, "shared"));
			assertEquals("content of shared", FileUtils.readFileToString(vcs().getFileFromRepository(again, "shared.txt"), "UTF-8"));

			vcs().createLocalRepository("scheduled");
			FileUtils.writeStringToFile(new File(WEBAPP, "seed/scheduled.txt"), "x", "UTF-8");
			vcs().addFileToLocalRepository("scheduled", "/seed/scheduled.txt", "/");
			FileUtils.writeStringToFile(vcs().getFileFromRepository(vcs().getLocalRepository("scheduled"), "scheduled.txt"), "y", "UTF-8");
			UpdateRecorder.UPDATES.clear();
			// Updating all repositories publishes an event per repository with its count, so one
			// modified file gives "scheduled:1".
			vcs().updateRepositories();
			assertTrue(UpdateRecorder.UPDATES.toString(), UpdateRecorder.UPDATES.contains("scheduled:1"));
		} finally {
			peer.stop();
		}
	}
}
