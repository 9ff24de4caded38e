/*
 * Defines eleven distinct one-byte type codes, 0x0 through 0xa, named for booleans, numbers,
 * characters, strings, context names and null; the class holds nothing but these constants.
 */
package org.fennolor.other.core.io;

public class SerializationConstants {
	public final static byte TC_BOOLEAN = 0x0;
	
	public final static byte TC_BYTE = 0x1;
	
	public final static byte TC_CHARACTER = 0x2;
	
	public final static byte TC_CONTEXT_NAME = 0x3;
	
	public final static byte TC_DOUBLE = 0x4;
	
	public final static byte TC_FLOAT = 0x5;
	
	public final static byte TC_INTEGER = 0x6;
	
	public final static byte TC_LONG = 0x7;
	
	public final static byte TC_NULL = 0x8;
	
	public final static byte TC_SHORT = 0x9;
	
	public final static byte TC_STRING = 0xa;
}
