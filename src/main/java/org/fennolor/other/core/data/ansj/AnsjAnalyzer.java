/*
 * Builds a Lucene token chain in which AnsjTokenizer turns the reader's text into terms from the
 * ansj segmenter. LowerCaseFilter then lower-cases each term, and PorterStemFilter stems it when
 * the flag is set. The tokenizer creates its segmenter on the first incrementToken after each
 * reset and keeps the end offset of the last term for end().
 */
package org.fennolor.other.core.data.ansj;

import java.io.IOException;
import java.io.Reader;

import org.ansj.domain.Term;
import org.ansj.splitWord.Analysis;
import org.ansj.splitWord.analysis.ToAnalysis;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.en.PorterStemFilter;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.util.Version;

/**
 * Splits Chinese text into words with the ansj segmenter, lower-cases the words and, when asked,
 * stems English words.
 */
public class AnsjAnalyzer extends Analyzer {

	private final boolean pstemming;

	public AnsjAnalyzer(boolean pstemming) {
		this.pstemming = pstemming;
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
		Tokenizer tokenizer = new AnsjTokenizer(reader);
		// Lower-casing runs before stemming because the Porter stemmer works on lower-case words.
		TokenStream result = new LowerCaseFilter(Version.LUCENE_42, tokenizer);
		if (pstemming) {
			result = new PorterStemFilter(result);
		}
		// The tokenizer is passed as the source so that reusing the components hands the next
		// reader to it.
		return new TokenStreamComponents(tokenizer, result);
	}

	private static final class AnsjTokenizer extends Tokenizer {

		private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
		private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
		private Analysis analysis;
		private int lastOffset;

		AnsjTokenizer(Reader input) {
			super(input);
		}

		@Override
		public boolean incrementToken() throws IOException {
			clearAttributes();
			if (analysis == null) {
				analysis = new ToAnalysis(input);
			}
			Term term;
			while ((term = analysis.next()) != null) {
				String name = term.getName();
				// Terms made only of whitespace are skipped, so spaces in the text yield no
				// tokens.
				if (name.trim().length() == 0) {
					continue;
				}
				termAtt.setEmpty().append(name);
				// Offsets are mapped back through correctOffset. A term "ab" at position 3 gets
				// start 3 and end 5, and that end is kept for end().
				lastOffset = correctOffset(term.getOffe() + name.length());
				offsetAtt.setOffset(correctOffset(term.getOffe()), lastOffset);
				return true;
			}
			return false;
		}

		@Override
		public void end() {
			offsetAtt.setOffset(lastOffset, lastOffset);
		}

		@Override
		public void reset() throws IOException {
			super.reset();
			analysis = null;
			lastOffset = 0;
		}
	}
}
