/*
 * Builds an in-memory Lucene index of three places before each test and runs the queries made by
 * OTHERSearchUtils against it. Each document has a stored name and text, unstored pinyin and
 * initial-letter fields made from the text, numeric rank, price and weight fields, and point
 * fields under "loc". The names() helpers run a query through OTHERSearchUtils.search with no sort
 * and return the hit names sorted, so the assertions do not depend on score order.
 */
package org.fennolor.other.core.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.spatial.vector.PointVectorStrategy;
import org.fennolor.other.core.data.collection.ListData;
import org.junit.Before;
import org.junit.Test;

import com.spatial4j.core.context.SpatialContext;

public class OTHERSearchUtilsTest {

	private IndexSearcher searcher;

	/**
	 * Price is rank + 20.5 and weight is rank + 0.5, so "thu", with rank 2, has price 22.5 and
	 * weight 2.5, the values the exact numeric queries look for.
	 */
	private static Document place(String name, String text, int rank, double longitude, double latitude) {
		Document doc = new Document();
		doc.add(new StringField("name", name, Field.Store.YES));
		doc.add(new TextField("text", text, Field.Store.YES));
		// The pinyin and initials of the whole text are indexed as single untokenized terms, named
		// with the suffixes OTHERSearchUtils declares.
		doc.add(new StringField("text" + OTHERSearchUtils.PINYIN_FIELD_SUFFIX, OTHERChineseUtils.getPinyin(text), Field.Store.NO));
		doc.add(new StringField("text" + OTHERSearchUtils.PINYIN_FIELD_SHORT_SUFFIX, OTHERChineseUtils.getPinYinHeadChar(text), Field.Store.NO));
		doc.add(new IntField("rank", rank, Field.Store.NO));
		doc.add(new DoubleField("price", rank + 20.5, Field.Store.NO));
		doc.add(new FloatField("weight", rank + 0.5f, Field.Store.NO));
		// The strategy turns one point, longitude first, into the indexable fields under the "loc"
		// prefix, the prefix the geo queries and the distance sort name.
		for (IndexableField field : new PointVectorStrategy(SpatialContext.GEO, "loc").createIndexableFields(SpatialContext.GEO.makePoint(longitude, latitude))) {
			doc.add(field);
		}
		return doc;
	}

	@Before
	public void index() throws Exception {
		RAMDirectory directory = new RAMDirectory();
		// Documents are indexed with OTHERSearchUtils' default analyzer. A term query for "campu"
		// finds the text "campus", so this analyzer indexes that word as "campu".
		IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(OTHERSearchUtils.getLuceneVersion(), OTHERSearchUtils.newDefaultAnalyzer()));
		writer.addDocument(place("pku", "北京大学 campus", 1, 116.30, 39.99));
		writer.addDocument(place("thu", "清华大学 campus", 2, 116.32, 40.00));
		writer.addDocument(place("sjtu", "上海交通大学", 3, 121.43, 31.02));
		// Closing the writer commits the three documents before a reader is opened on the
		// directory.
		writer.close();
		searcher = new IndexSearcher(DirectoryReader.open(directory));
	}

	private List<String> names(Query query) throws Exception {
		return names(OTHERSearchUtils.search(0, 10, 10, searcher, query, null));
	}

	private static List<String> names(ListData<Document> page) {
		List<String> names = new ArrayList<String>();
		for (Document doc : page.getList()) {
			names.add(doc.get("name"));
		}
		// Hits come back in score order, so the names are sorted to make the expected lists fixed.
		java.util.Collections.sort(names);
		return names;
	}

	@Test
	public void termFuzzyPhraseAnalyticPinyinAndBooleanQueries() throws Exception {
		assertEquals(java.util.Arrays.asList("thu"), names(OTHERSearchUtils.newTermQuery("name", "thu")));
		assertEquals(java.util.Arrays.asList("thu"), names(OTHERSearchUtils.newIntTermQuery("rank", 2)));
		assertEquals(java.util.Arrays.asList("thu"), names(OTHERSearchUtils.newDoubleTermQuery("price", 22.5)));
		assertEquals(java.util.Arrays.asList("thu"), names(OTHERSearchUtils.newFloatTermQuery("weight", 2.5f)));
		// "pkv" is one edit away from "pku", so the fuzzy query matches that name alone.
		assertEquals(java.util.Arrays.asList("pku"), names(OTHERSearchUtils.newFuzzyQuery("name", "pkv")));
		// The analyzer lowers "Campus" to the same term as the indexed text, so both campus
		// entries match.
		assertEquals(java.util.Arrays.asList("pku", "thu"), names(OTHERSearchUtils.newAnalyticQuery("text", OTHERSearchUtils.newDefaultAnalyzer(), "Campus")));
		assertEquals(java.util.Arrays.asList("pku", "thu"), names(OTHERSearchUtils.newPhraseQuery("text", "campu")));
		// Only "thu" has both the quoted Chinese phrase and "campu" in its text.
		assertEquals(java.util.Arrays.asList("thu"), names(OTHERSearchUtils.newPhraseQuery("text", "\"清华大学\" campu")));
		// "bjdx" is matched against the initials field of "北京大学 campus". The next query gives the
		// full pinyin of "上海交通大学".
		assertEquals(java.util.Arrays.asList("pku"), names(OTHERSearchUtils.newFuzzyPinyinStringQuery("text", "bjdx")));
		assertEquals(java.util.Arrays.asList("sjtu"), names(OTHERSearchUtils.newFuzzyPinyinStringQuery("text", "shanghaijiaotongdaxue")));
		// With MUST on both clauses a document needs "campu" in its text and rank 2, which only
		// "thu" has.
		assertEquals(java.util.Arrays.asList("thu"), names(OTHERSearchUtils.newBooleanQuery(BooleanClause.Occur.MUST,
				OTHERSearchUtils.newTermQuery("text", "campu"), OTHERSearchUtils.newIntTermQuery("rank", 2))));
		// an empty pinyin value adds no clause
		assertEquals(java.util.Arrays.asList("thu"), names(OTHERSearchUtils.newBooleanQuery(BooleanClause.Occur.MUST,
				OTHERSearchUtils.newFuzzyPinyinStringQuery("text", ""), OTHERSearchUtils.newTermQuery("name", "thu"))));
	}

	@Test
	public void geoQueriesFilterAndPagesSortByDistance() throws Exception {
		// The two Beijing points lie close to the centre and the Shanghai point far from it, so a
		// radius of 20 keeps only the first two.
		assertEquals(java.util.Arrays.asList("pku", "thu"), names(OTHERSearchUtils.newGeoPointSearchQuery(116.31, 39.995, 20, "loc")));
		// The same area used as a filter on a match-all query gives the same two hits.
		assertEquals(2, searcher.search(OTHERSearchUtils.newMatchAllQuery(), OTHERSearchUtils.newGeoPointSearchFilter(116.31, 39.995, 20, "loc"), 10).totalHits);

		// A point near "sjtu" is the origin, so that document comes first when sorting by distance
		// from it.
		Sort fromShanghai = OTHERSearchUtils.getGeoPointDistanceSort(121.4, 31.0, "loc", false);
		ListData<Document> first = OTHERSearchUtils.search(0, 1, 10, searcher, OTHERSearchUtils.newMatchAllQuery(), fromShanghai);
		assertEquals("sjtu", first.getList().get(0).get("name"));
		// The total counts every hit of the query, not only the one document on this page.
		assertEquals(3, first.getTotal());
		assertEquals(2, first.getTotalPage());
		// With the same sort, the next page holds "pku", the nearer of the two Beijing points.
		ListData<Document> second = OTHERSearchUtils.search(1, 1, 10, searcher, OTHERSearchUtils.newMatchAllQuery(), fromShanghai);
		assertEquals("pku", second.getList().get(0).get("name"));
		// a start past max, reached in chunks of max before
		assertEquals("thu", OTHERSearchUtils.search(2, 1, 1, searcher, OTHERSearchUtils.newMatchAllQuery(), fromShanghai).getList().get(0).get("name"));
		// later pages through the sort of a field
		Sort byName = new Sort(new org.apache.lucene.search.SortField("name", org.apache.lucene.search.SortField.Type.STRING));
		// Sorted by name the order is pku, sjtu, thu, so page 2 holds "thu", and the page number
		// is reported back unchanged.
		ListData<Document> third = OTHERSearchUtils.search(2, 1, 10, searcher, OTHERSearchUtils.newMatchAllQuery(), byName);
		assertEquals("thu", third.getList().get(0).get("name"));
		assertEquals(2, third.getPage());
	}
}
