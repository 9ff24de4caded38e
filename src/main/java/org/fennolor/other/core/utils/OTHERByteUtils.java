/*
 * Converts objects to and from Java serialization bytes, and longs to and from eight big-endian
 * bytes. For example, 1 becomes seven zero bytes followed by 1.
 */
package org.fennolor.other.core.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

public final class OTHERByteUtils {

	/**
	 * Java serialization of the object; it must be Serializable.
	 */
	public static byte[] objectToByteArray(Object object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			// Closing flushes the object stream's buffer, and reading the bytes before that could
			// miss data.
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			// A non-serializable object fails here and surfaces as an unchecked exception.
			throw new IllegalArgumentException(e);
		}
	}

	public static Object byteArrayToObject(byte[] bytes) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * Eight bytes, big-endian.
	 */
	public static byte[] longToByteArray(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	public static long byteArrayToLong(byte[] bytes) {
		// Reads only the first eight bytes, and a shorter array throws IndexOutOfBoundsException.
		return ByteBuffer.wrap(bytes, 0, 8).getLong();
	}
}
