/*
 * Tests how uploads reach RPC methods and how storage steps handle them. An uploaded file comes in
 * as a multipart part or as a data URI form parameter. LocalStorageAsyncStep moves or copies files
 * under the web root, and PhotoStorageAsyncStep resizes images by strategy. QiniuFSServiceImpl and
 * QiniuStorageAsyncStep upload to a QiniuStandIn server on a free port. Async chains are written
 * to text, rebuilt and run, also nested as a step. Before each test the store starts and the
 * RSService.HOST_PROPERTY system property points at it. After each test the store stops and the
 * thread's request attributes are cleared.
 */
package org.fennolor.other.platform.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.fennolor.other.OTHERTestWebSystem;
import org.fennolor.other.core.async.Async;
import org.fennolor.other.core.data.image.OTHERPictureObject;
import org.fennolor.other.core.data.image.OTHERPictureStrategy;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.platform.cloud.qiniu.QiniuFSServiceImpl;
import org.fennolor.other.platform.cloud.qiniu.RSService;
import org.fennolor.other.platform.rpc.OTHERRPCController;
import org.fennolor.other.platform.rpc.OTHERUploadedFile;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import qiniustore.QiniuStandIn;

public class OTHERStorageTest {

	/**
	 * An RPC object of the tests' own that takes an upload.
	 */
	@Component
	@OTHERRPCController(name = "uploadprobe")
	public static class UploadProbe {
		/**
		 * Answers with the original name and UTF-8 content joined by a colon, such as
		 * "notes.txt:from a part".
		 */
		public String describe(OTHERUploadedFile file) throws Exception {
			return file.getOriginalFileName() + ":" + FileUtils.readFileToString(file.getFobject(), "UTF-8");
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The key pair ak and sk must match what the clients sign with; a client with another secret
	 * key is refused with status 401.
	 */
	private final QiniuStandIn store = new QiniuStandIn("ak", "sk");

	@Before
	public void startStore() throws Exception {
		store.start(0);
		// A JVM-wide system property, reset before every test because each test's store gets a new
		// port.
		System.setProperty(RSService.HOST_PROPERTY, "http://127.0.0.1:" + store.getPort());
	}

	@After
	public void stopStore() {
		store.stop();
		// Clears the request that the local storage test binds to the thread, so it does not leak
		// into later tests.
		RequestContextHolder.resetRequestAttributes();
	}

	private static String describe(MockHttpServletRequest request) throws Exception {
		request.setServletPath("/gateway");
		request.setPathInfo("/api/jsonrpc.jsp");
		request.setMethod("POST");
		// params is empty, so the test expects the OTHERUploadedFile argument to be taken from the
		// request's file part or file parameter.
		request.addParameter("query", "{\"id\":1,\"method\":\"uploadprobe.describe\",\"params\":[]}");
		return new JSONObject(OTHERTestWebSystem.serve(request).getContentAsString()).getString("result");
	}

	@Test
	public void rpcMethodsReceiveUploadsAsPartsAndAsDataUris() throws Exception {
		MockMultipartHttpServletRequest multipart = new MockMultipartHttpServletRequest(OTHERTestWebSystem.start().getServletContext());
		multipart.addFile(new MockMultipartFile("file", "notes.txt", "text/plain", "from a part".getBytes("UTF-8")));
		assertEquals("notes.txt:from a part", describe(multipart));

		MockHttpServletRequest form = new MockHttpServletRequest(OTHERTestWebSystem.start().getServletContext());
		// A base64 data URI carries the content; the name comes from the separate fileName
		// parameter, giving "uri.txt:from a data uri".
		form.addParameter("file", "data:text/plain;base64," + Base64.getEncoder().encodeToString("from a data uri".getBytes("UTF-8")));
		form.addParameter("fileName", "uri.txt");
		assertEquals("uri.txt:from a data uri", describe(form));
	}

	/**
	 * The file type keeps the dot, so "wide.png" gives ".png"; a name without a dot makes
	 * substring(-1) throw. The uuid u1 shows up in stored names such as myphoto-u1.png.
	 */
	private OTHERUploadedFile upload(String name, byte[] bytes) throws Exception {
		File file = folder.newFile(name);
		FileUtils.writeByteArrayToFile(file, bytes);
		OTHERUploadedFile upload = new OTHERUploadedFile();
		upload.setFobject(file);
		upload.setOriginalFileName(name);
		upload.setFileType(name.substring(name.lastIndexOf('.')));
		upload.setFileuuid("u1");
		return upload;
	}

	/**
	 * Encodes a blank RGB image of the given size as PNG bytes.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void localStorageMovesOrCopiesUnderTheWebRoot() throws Exception {
		// The local step runs with a request bound to the current thread; stopStore removes it.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(OTHERTestWebSystem.request("GET", "/")));
		LocalStorageAsyncStep local = new LocalStorageAsyncStep();
		local.setRoot("uploads");
		local.rebuild();
		OTHERUploadedFile moved = local.then(upload("moved.txt", "m".getBytes("UTF-8")));
		// The store URL uses the local scheme plus root and file name, and the file must appear
		// under target/test-webapp/uploads.
		assertEquals("local:///uploads/moved.txt", moved.getStoreURL());
		assertTrue(new File("target/test-webapp/uploads/moved.txt").exists());
		// With copy on, the source file must still exist next to the stored copy.
		local.setCopy(true);
		OTHERUploadedFile original = upload("copied.txt", "c".getBytes("UTF-8"));
		OTHERUploadedFile copied = local.then(original);
		assertTrue(original.getFobject().exists() && copied.getFobject().exists());
	}

	private static OTHERPictureObject photo(OTHERUploadedFile input, OTHERPictureStrategy strategy, int width, int height) throws Exception {
		PhotoStorageAsyncStep step = new PhotoStorageAsyncStep();
		step.setStrategy(strategy);
		step.setWidth(width);
		step.setHeight(height);
		// Each result is read back from disk, and its reported width and height must match the
		// written image.
		OTHERPictureObject picture = (OTHERPictureObject) step.then(input);
		BufferedImage written = ImageIO.read(picture.getFobject());
		assertEquals(picture.getWidth(), written.getWidth());
		assertEquals(picture.getHeight(), written.getHeight());
		return picture;
	}

	@Test
	public void photosAreResizedByTheirStrategy() throws Exception {
		// A 400 by 200 source against a 100 by 100 box: SCALE gives 100 by 100, NORMAL keeps the
		// 2:1 ratio and gives 100 by 50, WIDTH gives width 100, and CUT gives 100 by 100.
		OTHERUploadedFile input = upload("wide.png", png(400, 200));
		OTHERPictureObject scaled = photo(input, OTHERPictureStrategy.SCALE, 100, 100);
		assertEquals(100, scaled.getWidth());
		assertEquals(100, scaled.getHeight());
		OTHERPictureObject fitted = photo(input, OTHERPictureStrategy.NORMAL, 100, 100);
		assertEquals(100, fitted.getWidth());
		assertEquals(50, fitted.getHeight());
		assertEquals(100, photo(input, OTHERPictureStrategy.WIDTH, 100, 100).getWidth());
		OTHERPictureObject cut = photo(input, OTHERPictureStrategy.CUT, 100, 100);
		assertEquals(100, cut.getWidth());
		assertEquals(100, cut.getHeight());
		// A step with no strategy or size set returns the very same input object.
		assertSame(input, new PhotoStorageAsyncStep().then(input));
	}

	@Test
	public void qiniuStoresTheBytesSentAndRefusesAWrongKey() throws Exception {
		QiniuFSServiceImpl service = new QiniuFSServiceImpl("http://cdn.local", "pics", "ak", "sk");
		byte[] bytes = "some bytes".getBytes("UTF-8");
		// The URL is "cloud:qiniu:" plus the bucket, "://", a slash and the key, and the store
		// files the bytes under "/a/b.txt".
		assertEquals("cloud:qiniu:pics:///a/b.txt", service.uploadFile("a/b.txt", bytes));
		assertArrayEquals(bytes, store.get("pics", "/a/b.txt"));

		QiniuStorageAsyncStep step = new QiniuStorageAsyncStep();
		step.setCloudFSPrefix("http://cdn.local");
		step.setBucket("pics");
		step.setAccessKey("ak");
		step.setSecretKey("sk");
		step.setKeep(true);
		step.rebuild();
		OTHERUploadedFile stored = step.then(upload("my photo.png", png(2, 2)));
		// The folder is today's date, so a run that crosses midnight between upload and this line
		// would not match.
		String day = OTHERStringUtils.getDateDisplayWithoutHyphone(new Date());
		// "my photo.png" is stored as "myphoto-u1.png": the space is dropped and the uuid is put
		// before the extension.
		assertEquals("cloud:qiniu:pics:///" + day + "/myphoto-u1.png", stored.getStoreURL());
		assertArrayEquals(png(2, 2), store.get("pics", "/" + day + "/myphoto-u1.png"));

		try {
			// A wrong secret key makes the upload throw with the 401 status text, and nothing is
			// stored under that key.
			new QiniuFSServiceImpl("http://cdn.local", "pics", "ak", "wrong").uploadFile("a/c.txt", bytes);
			fail("a wrong secret key is refused");
		} catch (Exception expected) {
			assertEquals("Status Code Error : 401", expected.getMessage());
		}
		assertNull(store.get("pics", "/a/c.txt"));
	}

	@Test
	public void chainsRunInOrderAndAreRebuiltFromText() throws Exception {
		PhotoStorageAsyncStep photo = new PhotoStorageAsyncStep();
		photo.setStrategy(OTHERPictureStrategy.SCALE);
		photo.setWidth(10);
		photo.setHeight(10);
		QiniuStorageAsyncStep cloud = new QiniuStorageAsyncStep();
		cloud.setCloudFSPrefix("http://cdn.local");
		cloud.setBucket("chain");
		cloud.setAccessKey("ak");
		cloud.setSecretKey("sk");
		cloud.setKeep(true);
		Async<OTHERUploadedFile> chain = new Async<OTHERUploadedFile>();
		chain.addStep("photo", photo).addStep("cloud", cloud);

		Async<OTHERUploadedFile> rebuilt = new Async<OTHERUploadedFile>();
		// Rebuilding from toString must keep the step ids and their order, photo then cloud.
		rebuilt.fromString(chain.toString());
		assertEquals(chain.getIdArray(), rebuilt.getIdArray());
		// execute returns each step's output by id; the photo output feeds the cloud step, so the
		// stored image is 10 wide too.
		Map<String, OTHERUploadedFile> results = rebuilt.execute(upload("chain.png", png(40, 20)));
		assertEquals(10, ((OTHERPictureObject) results.get("photo")).getWidth());
		String url = results.get("cloud").getStoreURL();
		assertTrue(url, url.startsWith("cloud:qiniu:chain:///") && url.endsWith("chain-u1.png"));
		byte[] stored = store.get("chain", url.substring("cloud:qiniu:chain://".length()));
		assertEquals(10, ImageIO.read(new java.io.ByteArrayInputStream(stored)).getWidth());

		// a chain as a step hands its last output on
		Async<OTHERUploadedFile> outer = new Async<OTHERUploadedFile>();
		// The settings-free photo step returns its input unchanged, so the after output holds the
		// store URL set by the inner chain's cloud step.
		outer.addStep("chain", rebuilt).addStep("after", new PhotoStorageAsyncStep());
		String after = outer.execute(upload("outer.png", png(40, 20))).get("after").getStoreURL();
		assertTrue(after, after.startsWith("cloud:qiniu:chain:///"));
	}
}
