/*
 * Every append overload ends in append(String), which stores one list element. toString
 * concatenates the elements in order.
 */
package org.fennolor.other.core.memory;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a string from pieces that stay apart until toString(): index() counts the pieces
 * appended so far and setStringAt replaces one of them.
 */
public class OTHERStringBuilder {

	private final List<String> pieces;

	public OTHERStringBuilder() {
		pieces = new ArrayList<String>();
	}

	public OTHERStringBuilder(int capacity) {
		pieces = new ArrayList<String>(capacity);
	}

	public OTHERStringBuilder append(String str) {
		// String.valueOf turns null into the piece "null".
		pieces.add(String.valueOf(str));
		return this;
	}

	public OTHERStringBuilder append(Object obj) {
		return append(String.valueOf(obj));
	}

	public OTHERStringBuilder append(char c) {
		return append(String.valueOf(c));
	}

	public OTHERStringBuilder append(int i) {
		return append(String.valueOf(i));
	}

	public OTHERStringBuilder append(long l) {
		return append(String.valueOf(l));
	}

	/**
	 * Read index() before appending to get the slot of the next piece. For example, i = index();
	 * append("x"); setStringAt("y", i) yields "y".
	 */
	public int index() {
		return pieces.size();
	}

	public void setStringAt(String str, int index) {
		// An index outside 0 to index()-1 throws IndexOutOfBoundsException.
		pieces.set(index, String.valueOf(str));
	}

	@Override
	public String toString() {
		// Summing the lengths first sizes the buffer so that joining does not regrow it.
		int length = 0;
		for (String piece : pieces) {
			length += piece.length();
		}
		StringBuilder sb = new StringBuilder(length);
		for (String piece : pieces) {
			sb.append(piece);
		}
		return sb.toString();
	}
}
