package org.fennolor.other.core.io.unsync;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * A buffered reader for one thread at a time.
 */
public class UnsyncBufferedReader extends BufferedReader {

	public UnsyncBufferedReader(Reader in) {
		super(in);
	}
}
