package org.fennolor.other.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class OTHERStreamUtils {

	public static final int DEFAULT_BUFFER_SIZE = 8192;

	/**
	 * Copies everything the input holds to the output; a buffer size of 0 or less takes the
	 * default, and cleanUp closes both streams at the end.
	 */
	public static void transfer(InputStream in, OutputStream out, int bufferSize, boolean cleanUp) throws IOException {
		byte[] buffer = new byte[bufferSize <= 0 ? DEFAULT_BUFFER_SIZE : bufferSize];
		try {
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} finally {
			if (cleanUp) {
				try {
					in.close();
				} finally {
					out.close();
				}
			}
		}
	}
}
