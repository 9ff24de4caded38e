package org.fennolor.other.core.io.unsync;

import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream for one thread at a time.
 */
public class UnsyncByteArrayOutputStream extends ByteArrayOutputStream {
}
