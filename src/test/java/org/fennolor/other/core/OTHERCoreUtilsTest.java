/*
 * Tests the core helpers with small fixed inputs whose answers are known. Each result is checked
 * against literal values or against a second call. Every test builds its own objects, so no test
 * depends on another or on the web system.
 */
package org.fennolor.other.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.fennolor.other.core.data.ansj.AnsjAnalyzer;
import org.fennolor.other.core.events.EventEmitter;
import org.fennolor.other.core.events.EventEmitterImpl;
import org.fennolor.other.core.multithread.IdMutexProvider;
import org.fennolor.other.core.utils.OTHERMapUtils;
import org.fennolor.other.core.utils.OTHERObjectMapperUtils;
import org.fennolor.other.core.utils.OTHERPasswordUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.json.JSONObject;
import org.junit.Test;

public class OTHERCoreUtilsTest {

	@Test
	public void passwordIsCheckedThroughItsSaltAndHash() {
		String[] stored = OTHERPasswordUtils.initPassword("s3cret!");
		// Only the length of the first returned value is fixed here, and the check needs both
		// returned values.
		assertEquals(96, stored[0].length());
		assertTrue(OTHERPasswordUtils.isVaild("s3cret!", stored[0], stored[1]));
		assertFalse(OTHERPasswordUtils.isVaild("s3cret?", stored[0], stored[1]));
	}

	@Test
	public void splitTakesTheWholeSeparatorAndKeepsEmptyTokens() {
		assertArrayEquals(new String[] { "", "a", "b" }, OTHERStringUtils.split(".a.b", "."));
		// The separator counts only as the whole ", " string, so the comma in x,y stays inside a
		// token and the trailing separator gives an empty last token.
		assertArrayEquals(new String[] { "a=1", "b=x,y", "" }, OTHERStringUtils.split("a=1, b=x,y, ", ", "));
		// An empty input gives no tokens at all, not one empty token.
		assertArrayEquals(new String[0], OTHERStringUtils.split("", ","));
		// The result is null because no ':' follows the '://' in the input.
		assertNull(OTHERStringUtils.substringBetween("http://vhost", "://", ":"));
	}

	@Test
	public void encryptionRoundTripsAndRefusesPlainText() throws Exception {
		String secret = OTHERStringUtils.encryptBase64String("{\"a\":1}", "key");
		assertEquals("{\"a\":1}", OTHERStringUtils.decryptBase64String(secret, "key"));
		assertEquals("salt", OTHERStringUtils.decryptHexString(OTHERStringUtils.encryptHexString("salt", "pw"), "pw"));
		try {
			// Text that was never encrypted must throw rather than decode to something.
			OTHERStringUtils.decryptBase64String("{\"jsonrpc\":\"2.0\"}", "key");
			fail("plain JSON must not decrypt");
		} catch (Exception expected) {
		}
		// The one-way result must be equal for equal input and must differ after a one-letter
		// change.
		assertEquals(OTHERStringUtils.getEncryptedString("abc"), OTHERStringUtils.getEncryptedString("abc"));
		assertNotEquals(OTHERStringUtils.getEncryptedString("abc"), OTHERStringUtils.getEncryptedString("abd"));
	}

	@Test
	public void mapTextRoundTripsThroughItsPieces() throws Exception {
		Map<String, Integer> map = new LinkedHashMap<String, Integer>();
		map.put("a", 1);
		map.put("b", 2);
		String text = OTHERMapUtils.toString(map);
		// A LinkedHashMap keeps a before b, so the text has a fixed order.
		assertEquals("{a=1, b=2}", text);
		assertEquals(map, OTHERMapUtils.fromString(text, Integer.class));
		JSONObject json = new JSONObject().put("list", new int[] { 1, 2 }).put("name", "x");
		String written = OTHERObjectMapperUtils.newObjectMapper().writeValueAsString(json);
		assertEquals(json.toString(), OTHERObjectMapperUtils.newObjectMapper().readValue(written, JSONObject.class).toString());
	}

	@Test
	public void analyzerSplitsChineseAndStemsEnglish() throws Exception {
		TokenStream stream = new AnsjAnalyzer(true).tokenStream("f", new StringReader("我爱北京 Running"));
		CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
		List<String> tokens = new ArrayList<String>();
		// Lucene requires reset before the first incrementToken, and end and close after the last.
		stream.reset();
		while (stream.incrementToken()) {
			tokens.add(term.toString());
		}
		stream.end();
		stream.close();
		assertTrue(tokens.toString(), tokens.contains("北京"));
		// To match, Running must come out in lower case and without its ending.
		assertTrue(tokens.toString(), tokens.contains("run"));
	}

	@Test
	public void mutexesAreSharedByIdAndEventsReachTheirListeners() throws Exception {
		IdMutexProvider provider = new IdMutexProvider();
		// Two distinct String instances of equal text must give the same mutex, so the provider
		// keys by equality, not identity.
		IdMutexProvider.Mutex mutex = provider.getMutex(new String("token"));
		assertSame(mutex, provider.getMutex(new String("token")));
		assertNotSame(mutex, provider.getMutex("other"));

		final List<String> heard = new ArrayList<String>();
		EventEmitterImpl<String> emitter = new EventEmitterImpl<String>();
		emitter.addListener("reset", new EventEmitter.Listener<String>() {
			@Override
			public void onEvent(String data) {
				heard.add(data);
			}
		});
		emitter.emit("reset", "a");
		// No listener is added for amend, so only a reaches the list.
		emitter.emit("amend", "b");
		assertEquals(java.util.Arrays.asList("a"), heard);
	}
}
