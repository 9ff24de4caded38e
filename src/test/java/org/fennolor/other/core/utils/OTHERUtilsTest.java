/*
 * Covers the smaller helpers: random values, type casts, tags, a date format, bit operations,
 * maps, Chinese text, SQL value lists with an H2 template and pool, and named profilers. Most
 * tests call static helpers and assert on their results. The SQL test writes through one data
 * source and reads through another, and both reach the same named H2 in-memory database.
 */
package org.fennolor.other.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.fennolor.other.core.data.MapEntry;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class OTHERUtilsTest {

	@Test
	public void randomValuesKeepTheirBounds() {
		Date day = new Date(1000000L);
		// Equal bounds leave only one possible date.
		assertEquals(day, OTHERRandomUtils.randomDate(day, day));
		// The bounds are passed high first, and the result must still lie between them.
		Date later = OTHERRandomUtils.randomDate(new Date(2000), new Date(1000));
		assertTrue(later.getTime() >= 1000 && later.getTime() <= 2000);
		for (int i = 0; i < 50; i++) {
			// The loop repeats because the output is random: "%s" must always give zero to nine
			// letters.
			assertTrue(OTHERRandomUtils.randomPatternString("%s").matches("[A-Za-z]{0,9}"));
		}
		// "%3d" becomes exactly three digits.
		assertTrue(OTHERRandomUtils.randomPatternString("id-%3d").matches("id-[0-9]{3}"));
		assertEquals(5, OTHERRandomUtils.randomArray(5, 10).length);
		// 100 is split into 7 shares, each worth at least 1, whose whole-number parts add up to
		// exactly 100.
		BigDecimal[] shares = OTHERRandomUtils.redPacket(new BigDecimal(100), 7);
		long sum = 0;
		for (BigDecimal share : shares) {
			assertTrue(share.longValue() >= 1);
			sum += share.longValue();
		}
		assertEquals(100, sum);
		// Every value must lie between the last two arguments, 12 and 8, even though the higher
		// one is given first.
		double[] normal = OTHERRandomUtils.randomNormalSequense(10, 2, 100, 12, 8);
		for (double value : normal) {
			assertTrue(value >= 8 && value <= 12);
		}
		List<String> items = Arrays.asList("a", "b", "c", "d");
		List<String> sub = OTHERRandomUtils.randomSublistFromList(items, 2);
		assertEquals(2, sub.size());
		// The two picked items come from the list and are different from each other.
		assertTrue(items.containsAll(sub) && !sub.get(0).equals(sub.get(1)));
		assertNull(OTHERRandomUtils.randomItemFromList(null));
	}

	@Test
	public void typesTagsDatesAndBits() throws Exception {
		// A double is rounded to the nearest whole number (12.6 gives 13), and the default's type
		// sets the result type.
		assertEquals(13, OTHERTypeUtils.cast(12.6d, 0));
		// A null value gives back the default.
		assertEquals(7L, OTHERTypeUtils.cast(null, 7L));
		assertEquals(Integer.valueOf(3), OTHERTypeUtils.castInteger(3.0));
		// 1.0E10 is beyond the int range, and the long cast keeps the full 10000000000.
		assertEquals(10000000000L, OTHERTypeUtils.cast(1.0E10f, 0L));
		assertEquals(Long.valueOf(10000000000L), OTHERTypeUtils.castLong(1.0E10f));

		// An empty tag between two commas is dropped.
		assertEquals(Arrays.asList("a", "b"), OTHERTagUtils.getTagsFromTagString("a,,b"));
		// The string is trimmed and the repeated "a" removed, keeping first-seen order.
		assertEquals("a,b", OTHERTagUtils.removeDulplicateTagFromTagString(" a,b,a "));

		OTHERDateFormat format = new OTHERDateFormat("YYYY-MM-DD hh:mm");
		// Parsing and then formatting must give back the same text, with the hour printed as 14
		// under "hh".
		assertEquals("2024-03-05 14:30", format.format(format.parse("2024-03-05 14:30")));

		// Bit 2 has value 4: setting it on 1 gives 5, clearing it from 5 gives 1, and flipping it
		// on 0 gives 4.
		assertEquals(5, OTHERMathUtils.setBit(1, 2));
		assertTrue(OTHERMathUtils.isSet(5, 2));
		assertEquals(1, OTHERMathUtils.clrBit(5, 2));
		assertEquals(4, OTHERMathUtils.flipBit(0, 2));
		int[] distribution = OTHERMathUtils.distibution(new double[] { 0.1, 0.2, 0.9 }, 1, 0, 2);
		assertEquals(2, distribution[0]);
		assertEquals(1, distribution[1]);
	}

	@Test
	public void mapsSortMergeReadAndParse() throws Exception {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		counts.put("a", 3);
		counts.put("b", 1);
		counts.put("c", 2);
		// Values 3, 1 and 2 sort ascending as b, c, a, so "b" comes first and "a" leads the
		// descending order.
		List<MapEntry<String, Integer>> ascending = OTHERMapUtils.entriesSortedByValuesASC(counts);
		assertEquals("b", ascending.get(0).getKey());
		assertEquals("a", OTHERMapUtils.entriesSortedByValuesDESC(counts).get(0).getKey());
		assertEquals(Arrays.asList("a", "c", "b"), OTHERMapUtils.sortCountMapTreeDESC(counts));

		Map<String, Object> target = new LinkedHashMap<String, Object>();
		// All three entries are copied into the target map.
		OTHERMapUtils.merge(new HashMap<String, Object>(counts), target);
		assertEquals(3, target.size());
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("on", "yes");
		// The value is given as a one-element String array with spaces. getInteger reads " 42 " as
		// 42, and "yes" reads as true.
		values.put("n", new String[] { " 42 " });
		assertTrue(OTHERMapUtils.getBoolean(values, "on"));
		assertEquals(42, OTHERMapUtils.getInteger(values, "n"));
		// A missing key gives the default 9.
		assertEquals(9L, OTHERMapUtils.getLong(values, "missing", 9L));

		// An entry may give its key and value as attributes or as child elements. The third entry
		// has no key, so it is skipped and the map size is 2.
		Map<String, String> fromXml = OTHERMapUtils.readXmlMapDocument(DocumentHelper.parseText(
				"<map><entry key=\"a\" value=\"1\"/><entry><key>b</key><value>2</value></entry><entry value=\"x\"/></map>").getRootElement(), "/map/entry");
		assertEquals(2, fromXml.size());
		assertEquals("2", fromXml.get("b"));

		Map<String, String> text = new LinkedHashMap<String, String>();
		text.put("list", "a, b");
		text.put("none", null);
		// A round trip through toString and fromString keeps a value that contains ", " and keeps
		// a key whose value is null.
		Map<String, String> parsed = OTHERMapUtils.fromString(OTHERMapUtils.toString(text), String.class);
		assertEquals("a, b", parsed.get("list"));
		assertTrue(parsed.containsKey("none") && parsed.get("none") == null);
	}

	@Test
	public void chineseTextConvertsAndSpells() {
		assertEquals("汉语", OTHERChineseUtils.convertTraditionalToSimplified("漢語"));
		assertTrue(OTHERChineseUtils.isChinese('中'));
		assertFalse(OTHERChineseUtils.isChinese('a'));
		assertEquals("zhongguo", OTHERChineseUtils.getPinyin("中国"));
		// Latin letters stay together as one lower-cased item: "ABC" gives "abc".
		assertEquals(Arrays.asList("zhong", "guo", "abc"), OTHERChineseUtils.getPinyinWithoutTone("中国ABC"));
		assertEquals("zhong1", OTHERChineseUtils.getPinyinWithTone("中").get(0));
		assertEquals("zg", OTHERChineseUtils.getPinYinHeadChar("中国"));
		// a character without pinyin stays as it is
		assertEquals("zhong\u3400", OTHERChineseUtils.getPinyin("中\u3400"));
		// The slashed form joins the syllables with "-", and a character that has no pinyin is
		// kept in the result.
		assertEquals("zhong-\u3400", OTHERChineseUtils.getPinyinSlashed("中\u3400"));
		assertEquals("\u3400", OTHERChineseUtils.getPinyinWithTone("\u3400").get(0));
	}

	@Test
	public void sqlListsAreQuotedAndTheTemplateAndPoolWork() throws Exception {
		assertEquals("'1','2'", OTHERDatabaseAccessUtils.convertArrayToString(new long[] { 1, 2 }));
		// Each value is wrapped in single quotes, and a quote inside a value is doubled, as SQL
		// string literals require.
		assertEquals("'o''brien','x'", OTHERDatabaseAccessUtils.convertArrayToString(new Object[] { "o'brien", "x" }));
		// DB_CLOSE_DELAY=-1 keeps the in-memory database "utils" alive after this template's
		// connections close. That lets the H2 data source below, opened on the same name, still
		// see the table.
		JdbcTemplate template = OTHERDatabaseAccessUtils.createTemplateFromDataSource(new DriverManagerDataSource("jdbc:h2:mem:utils;DB_CLOSE_DELAY=-1", "sa", ""));
		template.execute("create table names(name varchar(20))");
		template.update("insert into names values (?)", "o'brien");
		assertEquals(Integer.valueOf(1), template.queryForObject("select count(*) from names where name in ("
				+ OTHERDatabaseAccessUtils.convertCollectionToString(Arrays.asList("o'brien", "y")) + ")", Integer.class));

		org.h2.jdbcx.JdbcDataSource h2 = new org.h2.jdbcx.JdbcDataSource();
		h2.setURL("jdbc:h2:mem:utils");
		h2.setUser("sa");
		biz.source_code.miniConnectionPoolManager.MiniConnectionPoolManager pool = OTHERDatabaseAccessUtils.createConnectionPool(h2, 2);
		java.sql.Connection connection = pool.getConnection();
		java.sql.ResultSet rows = connection.createStatement().executeQuery("select name from names");
		assertTrue(rows.next());
		assertEquals("o'brien", rows.getString(1));
		connection.close();
		pool.dispose();
	}

	@Test
	public void profilersMeasureNamedStretches() throws Exception {
		OTHERProfilerUtils.startProfiler("load");
		Thread.sleep(20);
		// The 20 ms sleep is checked against 15 ms to leave room for the timer's coarse steps.
		assertTrue(OTHERProfilerUtils.stopProfiler("load") >= 15);
		// started again, it measures from the new start
		OTHERProfilerUtils.startProfiler("load");
		Thread.sleep(20);
		assertTrue(OTHERProfilerUtils.getProfilerDiff("load") >= 15);
	}
}
