/*
 * Stand-in for the byte array stream of the JUV RTMP client library, which no registry serves.
 */
package com.smaxe.io;

public class ByteArrayInputStream extends java.io.ByteArrayInputStream {

	public ByteArrayInputStream(byte[] buf) {
		super(buf);
	}
}
