/*
 * Builds Lucene queries, filters and sorts for terms, numbers, fuzzy and pinyin text, phrases and
 * geographic distance, and runs paged searches over an IndexSearcher. Most builders return null
 * when the field is empty or the value is null, and newBooleanQuery skips null clauses, so their
 * results can be combined without checks. search pages through hits in one of two ways: by
 * stepping with searchAfter in chunks, or, when a sort is given, by cutting from the top start +
 * limit hits. It wraps the hits in a ListData with total and page counts. DocumentIterator walks
 * every document of a reader page by page with a match-all query.
 */
package org.fennolor.other.core.utils;

import com.spatial4j.core.context.SpatialContext;
import com.spatial4j.core.distance.DistanceUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.fennolor.other.core.data.ansj.AnsjAnalyzer;
import org.fennolor.other.core.data.collection.ListData;
import org.fennolor.other.core.memory.OTHERStringBuilder;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.TermsFilter;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.spatial.query.SpatialArgs;
import org.apache.lucene.spatial.query.SpatialOperation;
import org.apache.lucene.spatial.vector.PointVectorStrategy;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;
import org.apache.lucene.util.Version;
import org.json.JSONObject;

public class OTHERSearchUtils {
    public static final int TEXT_STRING_THRESHOLD = 255;

    /**
     * Suffixes appended to a field name to form the full and short pinyin fields that
     * newFuzzyPinyinStringQuery searches.
     */
    public static final String PINYIN_FIELD_SUFFIX = "_pinyin";
    public static final String PINYIN_FIELD_SHORT_SUFFIX = "_pinyin_short";
    public static final Analyzer newDefaultAnalyzer() {
        return new AnsjAnalyzer(true);
    }

    /**
     * The Lucene version handed to QueryParser in newAnalyticQuery.
     */
    public static final Version getLuceneVersion() {
        return Version.LUCENE_42;
    }

    /**
     * Wraps the single distance sort field in a Sort, ready for search, which rewrites it before
     * use.
     */
    public static Sort getGeoPointDistanceSort(double longitude, double latitude, String fieldName, boolean reverse) {
        return new Sort(getGeoPointDistanceSortField(longitude, latitude, fieldName, reverse));
    }

    /**
     * Builds a point-vector strategy on the geographic context for fieldName and sorts by distance
     * from the given point. makePoint takes longitude first. With reverse false the nearest
     * documents come first.
     */
    public static SortField getGeoPointDistanceSortField(final double longitude, final double latitude, String fieldName, final boolean reverse) {
        return new PointVectorStrategy(SpatialContext.GEO, fieldName).makeDistanceValueSource(SpatialContext.GEO.makePoint(longitude, latitude)).getSortField(reverse);
    }

    /**
     * The radius in kilometres is turned into degrees of arc using the mean Earth radius, because
     * the geographic context measures circles in degrees. For example, about 111.2 km becomes 1
     * degree. Matches points inside that circle.
     */
    public static Query newGeoPointSearchQuery(final double longitude, final double latitude, final double distanceInKilo, String fieldName) {
        return new PointVectorStrategy(SpatialContext.GEO, fieldName).makeQuery(new SpatialArgs(
                SpatialOperation.IsWithin, SpatialContext.GEO.makeCircle(longitude, latitude,
                        DistanceUtils.dist2Degrees(distanceInKilo, DistanceUtils.EARTH_MEAN_RADIUS_KM))));
    }

    /**
     * Same circle as newGeoPointSearchQuery, but as a Filter, which restricts hits without adding
     * to their score.
     */
    public static Filter newGeoPointSearchFilter(final double longitude, final double latitude, final double distanceInKilo, String fieldName, String... params) {                
        return new PointVectorStrategy(SpatialContext.GEO, fieldName).makeFilter(new SpatialArgs(
                SpatialOperation.IsWithin, SpatialContext.GEO.makeCircle(longitude, latitude,
                        DistanceUtils.dist2Degrees(distanceInKilo, DistanceUtils.EARTH_MEAN_RADIUS_KM))));
    }

    /**
     * Matches the literal strings true or false, so the field has to be indexed with those words
     * to match.
     */
    public static Query newBooleanTermQuery(String field, boolean test) {
        return newTermQuery(field, test ? "true" : "false");
    }

    /**
     * Encodes the int in Lucene's prefix-coded form with shift 0, the full-precision term that
     * numeric fields index, so the query matches exactly that value.
     */
    public static Query newIntTermQuery(String field, int val) {
        BytesRef bref = new BytesRef(NumericUtils.BUF_SIZE_INT);
        NumericUtils.intToPrefixCoded(val, 0, bref);
        return newTermQuery(field, bref);
    }

    /**
     * Same full-precision encoding as newIntTermQuery, using the long buffer size.
     */
    public static Query newLongTermQuery(String field, long val) {
        BytesRef bref = new BytesRef(NumericUtils.BUF_SIZE_LONG);
        NumericUtils.longToPrefixCoded(val, 0, bref);
        return newTermQuery(field, bref);
    }

    /**
     * The value is matched as the inclusive range from val to val, not as a term: the documents
     * holding exactly that value.
     */
    public static Query newDoubleTermQuery(String field, double val) {
        return NumericRangeQuery.newDoubleRange(field, val, val, true, true);
    }

    /**
     * Same exact-value inclusive range as newDoubleTermQuery, for float fields.
     */
    public static Query newFloatTermQuery(String field, float val) {
        return NumericRangeQuery.newFloatRange(field, val, val, true, true);
    }

    /**
     * Returns null when the value is null or the field is empty, so callers such as
     * newBooleanQuery can drop it.
     */
    public static Query newTermQuery(String field, BytesRef value) {
        if (value == null || OTHERStringUtils.isEmpty(field)) {
            return null;
        }
        return new TermQuery(new Term(field, value));
    }

    /**
     * Filter form of the term match: it keeps documents holding the term without scoring them, and
     * returns null on the same inputs as newTermQuery.
     */
    public static Filter newTermFilter(String field, BytesRef value) {
        if (value == null || OTHERStringUtils.isEmpty(field)) {
            return null;
        }
        return new TermsFilter(field, value);
    }

    public static Filter newTermFilter(String field, String value) {
        if (value == null || OTHERStringUtils.isEmpty(field)) {
            return null;
        }
        return new TermsFilter(new Term(field, value));
    }

    /**
     * An empty string value is still accepted here, unlike in newFuzzyQuery; only null is
     * rejected.
     */
    public static Query newTermQuery(String field, String value) {
        if (value == null || OTHERStringUtils.isEmpty(field)) {
            return null;
        }
        return new TermQuery(new Term(field, value));
    }

    /**
     * A document matches if any clause matches: a fuzzy match on the field, an exact term on
     * field_pinyin, or a prefix on field_pinyin_short. A BooleanQuery with only SHOULD clauses
     * needs at least one to match. As with newFuzzyQuery, an empty value returns null.
     */
    public static Query newFuzzyPinyinStringQuery(String field, String value, int edits) {
        if (OTHERStringUtils.isEmpty(value) || OTHERStringUtils.isEmpty(field)) {
            return null;
        }
        BooleanQuery booleanQuery = new BooleanQuery();
        // The value was checked above, so none of the three clause helpers returns null here.
        booleanQuery.add(newFuzzyQuery(field, value, edits), BooleanClause.Occur.SHOULD);
        booleanQuery.add(newTaggedQuery(field + PINYIN_FIELD_SUFFIX, value), BooleanClause.Occur.SHOULD);
        // The value goes in unanalyzed, so it matches only if it is already in the form indexed in
        // the pinyin fields.
        booleanQuery.add(new PrefixQuery(new Term(field + PINYIN_FIELD_SHORT_SUFFIX, value)), BooleanClause.Occur.SHOULD);
        return booleanQuery;
    }

    /**
     * Defaults to an edit distance of one.
     */
    public static Query newFuzzyPinyinStringQuery(String field, String value) {
        return newFuzzyPinyinStringQuery(field, value, 1);
    }

    public static Query newFuzzyQuery(String field, String value) {
        return newFuzzyQuery(field, value, 1);
    }

    /**
     * edits is the maximum edit distance. FuzzyQuery accepts 0 to 2 and throws
     * IllegalArgumentException for larger values.
     */
    public static Query newFuzzyQuery(String field, String value, int edits) {
        if (OTHERStringUtils.isEmpty(value) || OTHERStringUtils.isEmpty(field)) {
            return null;
        }
        return new FuzzyQuery(new Term(field, value), edits);
    }

    /**
     * Parses text in classic query syntax, with field as the default field and text run through
     * the analyzer. A parse error is logged and null is returned instead of an exception.
     */
    public static Query newAnalyticQuery(String field, Analyzer analyzer, String text) {
        try {
            return new QueryParser(getLuceneVersion(), field, analyzer).parse(text);
        } catch (Exception ex) {
            OTHERWebSystemInstance.log(ex);
        }
        return null;
    }

    /**
     * Unlike the shorter overloads, an empty value is accepted here. prefixLength is the number of
     * leading characters that must match exactly, maxExpension caps how many terms the query
     * expands to, and transpositions counts a swap of two adjacent characters as one edit.
     */
    public static Query newFuzzyQuery(String field, String value, int edits, int prefixLength, int maxExpension, boolean transpositions) {
        if (value == null || OTHERStringUtils.isEmpty(field)) {
            return null;
        }
        return new FuzzyQuery(new Term(field, value), edits, prefixLength, maxExpension, transpositions);
    }

    // Splits the value on spaces into terms; text between double quotes forms a single term.
    public static Query newPhraseQuery(String field, String value, int slop) {
        if (value == null || OTHERStringUtils.isEmpty(field)) {
            return null;
        }
        // For example, a b "c d" e gives the terms a, b, c d and e, in that order, as traced
        // through the states below.
        PhraseQuery fq = new PhraseQuery();
        char[] fqchars = value.toCharArray();
        // status 0 means outside quotes, where a space or a quote ends the current term; status 1
        // means inside quotes, where spaces are kept in the term.
        int status = 0;
        OTHERStringBuilder nextToken = new OTHERStringBuilder();
        for (int i = 0; i < fqchars.length; i++) {
            if (status == 0) {
                switch (fqchars[i]) {
                    case '"': {
                        if (nextToken.index() != 0) {
                            fq.add(new Term(field, nextToken.toString()));
                            nextToken = new OTHERStringBuilder();
                        }
                        status = 1;
                        break;
                    }
                    case ' ': {
                        if (nextToken.index() != 0) {
                            fq.add(new Term(field, nextToken.toString()));
                            nextToken = new OTHERStringBuilder();
                        }
                        break;
                    }
                    default: {
                        nextToken.append(fqchars[i]);
                        break;
                    }
                }
            } else if (status == 1) {
                switch (fqchars[i]) {
                    case '"': {
                        // An empty pair of quotes leaves status at 1, so the text after it stays
                        // quoted until the next quote.
                        if (nextToken.index() != 0) {
                            fq.add(new Term(field, nextToken.toString()));
                            nextToken = new OTHERStringBuilder();
                            status = 0;
                        }
                        break;
                    }
                    default: {
                        nextToken.append(fqchars[i]);
                        break;
                    }
                }
            }
        }
        // The text after the last separator is the final term, in an unclosed quote too.
        if (nextToken.index() != 0) {
            fq.add(new Term(field, nextToken.toString()));
        }
        // slop is how many positions the terms may shift and still match; 0 requires them adjacent
        // and in order.
        fq.setSlop(slop);
        return fq;
    }

    public static Query newPhraseQuery(String field, String value) {
        return newPhraseQuery(field, value, 0);
    }

    /**
     * A one-term PhraseQuery that matches documents whose field holds value as a single term,
     * exactly as given.
     */
    public static Query newTaggedQuery(String field, String value) {
        if (value == null || OTHERStringUtils.isEmpty(field)) {
            return null;
        }
        PhraseQuery fq = new PhraseQuery();
        fq.add(new Term(field, value));
        return fq;
    }

    /**
     * Adds every non-null query with the same occur. If all are null or none are given, the
     * BooleanQuery is empty and matches nothing.
     */
    public static Query newBooleanQuery(BooleanClause.Occur occur, Query... queries) {
        BooleanQuery bquery = new BooleanQuery();
        for (Query q : queries) {
            if (q == null) {
                continue;
            }
            bquery.add(q, occur);
        }
        return bquery;
    }

    public static Query newMatchAllQuery() {
        return new MatchAllDocsQuery();
    }

    /**
     * Iterates the stored documents of a reader. Each page holds maxRetrive match-all hits, and
     * the next page comes from searchAfter the last hit of the previous one.
     */
    public static class DocumentIterator implements Iterable<Document> {

        private int maxRetrive = 10000;
        IndexSearcher searcher;
        ScoreDoc[] sd;

        public int getMaxRetrive() {
            return maxRetrive;
        }

        /**
         * Affects only pages fetched after this call, because the constructor has already fetched
         * the first page with the size set at that time.
         */
        public void setMaxRetrive(int maxRetrive) {
            this.maxRetrive = maxRetrive;
        }

        /**
         * The first match-all search runs here, so the first page is loaded before iteration
         * starts.
         */
        public DocumentIterator(IndexReader reader) throws IOException {
            searcher = new IndexSearcher(reader);
            currentIndex = 0;
            sd = searcher.search(newMatchAllQuery(), maxRetrive).scoreDocs;
        }
        /**
         * Position in sd of the next document. It lives on the outer object, so every iterator
         * returned by iterator() shares it and the current page.
         */
        private int currentIndex;

        @Override
        public Iterator<Document> iterator() {

            // When the page is used up, hasNext itself fetches the next page and resets
            // currentIndex, so calling it advances the shared state. An empty page or an
            // IOException ends the iteration.
            return new Iterator<Document>() {
                @Override
                public boolean hasNext() {
                    if (sd.length == 0) {
                        return false;
                    }
                    if (currentIndex < sd.length) {
                        return sd.length != 0;
                    }
                    // current page exhausted, fetch the next one
                    try {
                        sd = searcher.searchAfter(sd[sd.length - 1], newMatchAllQuery(), maxRetrive).scoreDocs;
                    } catch (IOException ex) {
                        return false;
                    }
                    currentIndex = 0;
                    return sd.length != 0;
                }

                @Override
                public Document next() {
                    // If the page is used up and hasNext was not called first, next fetches the
                    // next page itself and returns its first document, with currentIndex set to 1
                    // to move past it. An empty page or an IOException yields null.
                    if (sd.length == 0) {
                        return null;
                    }
                    if (currentIndex < sd.length) {
                        try {
                            // Advances before loading, so currentIndex - 1 indexes the document
                            // being returned.
                            currentIndex += 1;
                            return searcher.doc(sd[currentIndex - 1].doc);
                        } catch (IOException ex) {
                            return null;
                        }
                    }
                    currentIndex = 1;
                    try {
                        sd = searcher.searchAfter(sd[sd.length - 1], newMatchAllQuery(), maxRetrive).scoreDocs;
                        if (sd.length == 0) {
                            return null;
                        }
                        return searcher.doc(sd[0].doc);
                    } catch (IOException ex) {
                        return null;
                    }
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            };
        }
    }

    public static DocumentIterator iterateDocument(IndexReader reader) throws IOException {
        return new DocumentIterator(reader);
    }
    /**
     * Copies each stored field name with the value Document.get returns for it, which is the first
     * string value of that name. A field is kept only when isNotEmpty accepts that value, and
     * repeated names write the same value again.
     */
    public static JSONObject convertDocToJSON(Document doc){
        JSONObject json=new JSONObject();
        List<IndexableField> flds=doc.getFields();
        for(IndexableField fld:flds){
            if(OTHERStringUtils.isNotEmpty(doc.get(fld.name()))){
                json.put(fld.name(), doc.get(fld.name()));
            }
        }        
        return json;
    }
    /**
     * Returns up to limit documents starting at hit offset start. max caps limit and is the chunk
     * size used to skip earlier hits of an unsorted search. Any error is logged and the list built
     * so far is returned. Pages count from zero: with start 20, limit 10 and 25 hits, page is 2
     * and totalPage is (25-1)/10 = 2, the index of the last page.
     */
    public static ListData<Document> search(int start, int limit, int max, IndexSearcher searcher, Query query, Sort sort) throws IOException {
        // The list is attached before searching, so every return, including one after a logged
        // error, hands back this object with the documents added so far.
        ListData<Document> searchResultListData = new ListData<Document>();
        List resultList = new LinkedList();
        searchResultListData.setList(resultList);
        try {
            // For example, limit 50 with max 20 returns at most 20 documents, and the page counts
            // also use 20.
            if (limit > max) {
                limit = max;
            }
            // a sort by value source (e.g. distance) works only rewritten, on every page
            if (sort != null) {
                sort = sort.rewrite(searcher);
            }
            // page through the hits in chunks of max to locate the doc just before start; a sorted
            // search is cut from its top hits below instead
            ScoreDoc startSearchDoc = null;
            // Example with start 25 and max 10: the chunks at startIndex 0 and 10 keep their last
            // hits, the 10th and 20th. At startIndex 20, start is not beyond 30, so entry 25-20-1
            // = 4 of that chunk, the 25th hit, becomes the anchor. searchAfter then returns hits
            // from the 26th on.
            for (int startIndex = 0; sort == null && startIndex < start; startIndex += max) {
                TopDocs middleSearchDocs = null;
                if (startSearchDoc == null) {
                    middleSearchDocs = searcher.search(query, max);
                } else {
                    middleSearchDocs = searcher.searchAfter(startSearchDoc, query, max);
                }
                // totalHits counts every match, not just this chunk. When no more than start
                // documents match, the requested page is empty and only the counts are filled in.
                if (middleSearchDocs.totalHits <= start) {
                    searchResultListData.setTotal(middleSearchDocs.totalHits);
                    searchResultListData.setPage(start / limit);
                    searchResultListData.setTotalPage(middleSearchDocs.totalHits == 0 ? 0 : (middleSearchDocs.totalHits - 1) / limit);
                    return searchResultListData;
                } else {
                    if (start > startIndex + max) {
                        startSearchDoc = middleSearchDocs.scoreDocs[middleSearchDocs.scoreDocs.length - 1];
                    } else {
                        startSearchDoc = middleSearchDocs.scoreDocs[start - startIndex - 1];
                    }
                }
            }
            TopDocs searchResult = null;
            if (sort != null) {
                // cut from the top start + limit hits: Lucene 4.2 cannot search after the value
                // of a value-source sort such as a distance
                TopDocs top = searcher.search(query, start + limit, sort);
                // Math.min keeps the slice start inside the array when fewer than start hits
                // exist, giving an empty page. For example, start 20, limit 10 and 25 hits returns
                // hits 20 to 24.
                searchResult = new TopDocs(top.totalHits, Arrays.copyOfRange(top.scoreDocs, Math.min(start, top.scoreDocs.length), top.scoreDocs.length), top.getMaxScore());
            } else if (startSearchDoc == null) {
                searchResult = searcher.search(query, limit);
            } else {
                searchResult = searcher.searchAfter(startSearchDoc, query, limit);
            }


            for (int i = 0; i < limit && i < searchResult.scoreDocs.length; i++) {
                Document searchDoc = searcher.doc(searchResult.scoreDocs[i].doc);
                try {
                    resultList.add(searchDoc);
                } catch (Throwable ex) {
                    OTHERWebSystemInstance.log(ex);
                }
            }
            // The counts use totalHits of the final search, which covers every match of the query,
            // not just this page.
            searchResultListData.setTotal(searchResult.totalHits);
            searchResultListData.setPage(start / limit);
            searchResultListData.setTotalPage(searchResult.totalHits == 0 ? 0 : (searchResult.totalHits - 1) / limit);
            return searchResultListData;
        } catch (Throwable ex) {
            OTHERWebSystemInstance.log(ex);
        }
        return searchResultListData;


    }
}
