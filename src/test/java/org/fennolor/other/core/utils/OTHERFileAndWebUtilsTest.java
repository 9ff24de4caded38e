/*
 * Checks the file, zip, HTTP, HTML, RSS, XML and QR-code helpers on real files in a JUnit
 * temporary folder and on a local HTTP server. The tree() helper builds a small directory holding
 * a ".git" folder, which the counting and zipping checks leave out. serve() starts a JDK
 * HttpServer on a free loopback port; it records every request body in a caller's StringBuilder
 * and answers any path with the same page. Whoever starts the server must stop it, as the HTTP
 * test does in its finally block.
 */
package org.fennolor.other.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentHelper;
import org.fennolor.other.platform.vcs.VCSPackageInfo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.syndication.feed.synd.SyndFeed;

public class OTHERFileAndWebUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds three files: a.txt, sub/b.PNG with an upper-case extension, and .git/config.
	 * newFolder fails if "tree" already exists, so it can be called only once per test.
	 */
	private File tree() throws IOException {
		File root = folder.newFolder("tree");
		FileUtils.writeStringToFile(new File(root, "a.txt"), "alpha", "UTF-8");
		FileUtils.writeStringToFile(new File(root, "sub/b.PNG"), "beta", "UTF-8");
		FileUtils.writeStringToFile(new File(root, ".git/config"), "x", "UTF-8");
		return root;
	}

	@Test
	public void filesAreScannedCountedAndNamed() throws Exception {
		File root = tree();
		// Without an exclusion all three files count, .git/config included; excluding "/.git"
		// leaves 2.
		assertEquals(3, OTHERFileUtils.countFileUnderDirectory(root));
		assertEquals(2, OTHERFileUtils.countFileUnderDirectory(root, "/.git"));
		assertEquals(3, OTHERFileUtils.getAllFilesUnderDirectory(root, false, -1).size());
		assertEquals(new File(root, "a.txt"), OTHERFileUtils.getFileUnderDirectory(root, "a.txt"));
		CRC32 crc = new CRC32();
		crc.update("alpha".getBytes("UTF-8"));
		// The helper's checksum must equal a CRC32 computed directly over the UTF-8 bytes of
		// "alpha".
		assertEquals(crc.getValue(), OTHERFileUtils.getFileChecksum(new File(root, "a.txt"), 2).getValue());
		// The extension is returned lower-cased with its dot: "b.PNG" gives ".png".
		assertEquals(".png", OTHERFileUtils.getExtension("sub/b.PNG"));
		assertEquals("sub", OTHERFileUtils.getPath("sub/b.png"));
		// Backslashes also separate folders, so "sub\b.png" gives "b.png".
		assertEquals("b.png", OTHERFileUtils.getShortFileName("sub\\b.png"));
		assertTrue(OTHERFileUtils.isFileNameValid("ok.txt"));
		assertTrue(!OTHERFileUtils.isFileNameValid("a/b"));

		File image = new File(root, "dot.png");
		// A 1x1 RGB image is enough to get a PNG file, whose data URL must carry the png MIME
		// prefix and match PATTERN_DATA_URI.
		ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", image);
		String url = OTHERFileUtils.pictureFileToDataURL(image);
		assertTrue(url.startsWith("data:image/png;base64,"));
		assertTrue(OTHERRegexpUtils.PATTERN_DATA_URI.matcher(url).matches());
	}

	@Test
	public void foldersZipWithExcludesAndUnzipInside() throws Exception {
		File root = tree();
		File zip = new File(folder.getRoot(), "tree.zip");
		// Entries are named under the "tree" prefix, as the unzipped "tree/a.txt" shows, so the
		// exclusion is written "tree/.git".
		OTHERZipUtils.zip(zip, root, "tree", true, "tree/.git");
		File out = folder.newFolder("out");
		OTHERZipUtils.unzip(out, zip);
		assertEquals("alpha", FileUtils.readFileToString(new File(out, "tree/a.txt"), "UTF-8"));
		assertTrue(new File(out, "tree/sub/b.PNG").exists());
		assertTrue(!new File(out, "tree/.git").exists());

		// a folder's name is taken as it is, signs and all
		File plus = folder.newFolder("c++ (1)");
		FileUtils.writeStringToFile(new File(plus, "p.txt"), "plus", "UTF-8");
		File plusZip = new File(folder.getRoot(), "plus.zip");
		OTHERZipUtils.zip(plusZip, plus, "c++ (1)");
		File plusOut = folder.newFolder("plusout");
		// Only the contents of the "c++ (1)" entry folder are extracted, straight into plusOut,
		// which is why p.txt is found at its top level.
		OTHERZipUtils.unzipPathDirectoryToDirectory(plusOut, plusZip, "c++ (1)");
		assertEquals("plus", FileUtils.readFileToString(new File(plusOut, "p.txt"), "UTF-8"));

		// The single entry "../escaped.txt" points outside any target folder. unzip must throw
		// IOException and leave no file in the parent folder.
		File evil = new File(folder.getRoot(), "evil.zip");
		ZipOutputStream zos = new ZipOutputStream(FileUtils.openOutputStream(evil));
		zos.putNextEntry(new ZipEntry("../escaped.txt"));
		zos.write("x".getBytes("UTF-8"));
		zos.close();
		try {
			OTHERZipUtils.unzip(folder.newFolder("guarded"), evil);
			fail("an entry outside the folder is refused");
		} catch (IOException expected) {
			assertTrue(!new File(folder.getRoot(), "escaped.txt").exists());
		}
	}

	/**
	 * Port 0 lets the system choose a free port, which callers read back through
	 * getAddress().getPort(). The handler ignores the path, so "/upload" and "/page" get the same
	 * answer.
	 */
	private static HttpServer serve(final String contentType, final String body, final StringBuilder received) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				received.append(IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
				byte[] answer = body.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", contentType);
				// The length passed here is the UTF-8 byte count of the body, not its character
				// count, and it has to be sent before the body is written.
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	@Test
	public void filesUploadAndPagesParseOverHttp() throws Exception {
		StringBuilder received = new StringBuilder();
		HttpServer server = serve("text/html;charset=UTF-8", "<html><head><title>T</title></head><body><p>One</p><p>Two <b>2</b></p></body></html>", received);
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			File file = folder.newFile("up.txt");
			FileUtils.writeStringToFile(file, "uploaded body", "UTF-8");
			// The upload returns the server's answer, and the recorded request must hold both the
			// file's contents and its multipart file name.
			assertTrue(OTHERFileUtils.uploadFileToHttp(base + "/upload", file).contains("<title>T</title>"));
			assertTrue(received.toString(), received.toString().contains("uploaded body") && received.toString().contains("filename=\"up.txt\""));

			org.jsoup.nodes.Document page = OTHERHtmlParserUtils.getHtmlDocument(base + "/page");
			assertEquals("T", page.title());
			assertEquals(2, page.select("p").size());
			String text = OTHERHtmlParserUtils.html2text("<p>One</p><p>Two <b>2</b></p>");
			assertTrue(text, text.contains("One") && text.contains("Two") && !text.contains("<"));
			// Block elements become separate lines joined by a single "\n", with no line break at
			// the end.
			assertEquals("One\nTwo", OTHERHtmlParserUtils.html2text("<div>One</div><div>Two</div>"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void feedsXmlAndQrCodes() throws Exception {
		// The feed is written to a file and read back, and its title, entry title and author must
		// survive the round trip.
		SyndFeed feed = OTHERRSSUtils.createFeed("News", "http://localhost/news", "all news");
		feed.setEntries(Collections.singletonList(OTHERRSSUtils.createEntry("First", "http://localhost/1", "ann", "text", new Date())));
		File file = new File(folder.getRoot(), "feed.xml");
		OTHERRSSUtils.outputRssFeedToFile(file, feed);
		SyndFeed read = OTHERRSSUtils.readFeedFromFile(file);
		assertEquals("News", read.getTitle());
		assertEquals("First", ((com.sun.syndication.feed.synd.SyndEntry) read.getEntries().get(0)).getTitle());
		assertEquals("ann", ((com.sun.syndication.feed.synd.SyndEntry) read.getEntries().get(0)).getAuthor());

		VCSPackageInfo info = OTHERXMLUtils.convertDomObjectToObject(DocumentHelper.parseText(
				"<VCSPackageInfo><name>core</name><version>1.0</version></VCSPackageInfo>").getRootElement(), VCSPackageInfo.class);
		assertEquals("core", info.getName());
		// An element with no child elements converts to null instead of to an empty object.
		assertNull(OTHERXMLUtils.convertDomObjectToObject(DocumentHelper.createElement("empty"), VCSPackageInfo.class));

		// The URL has Chinese characters in its host, path and query. Decoding with zxing's
		// QRCodeReader must give back the exact same string, so these characters must survive
		// encoding.
		BufferedImage code = OTHERQRCodeUtils.encodeQRCodeURL("http://例子.cn/文章?标题=二维码");
		String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(code)))).getText();
		assertEquals("http://例子.cn/文章?标题=二维码", decoded);
		// a size that is no multiple of the modules and margin still holds the whole code
		BufferedImage sized = OTHERQRCodeUtils.encodeQRCodeURL("http://localhost/sized", 136);
		// The image has exactly the requested width of 136 pixels.
		assertEquals(136, sized.getWidth());
		assertEquals("http://localhost/sized", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(sized)))).getText());
	}
}
