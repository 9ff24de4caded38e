/*
 * Holds shared string constants, such as the text of an empty JSON object.
 */
package org.fennolor.other.core.utils;

public final class OTHERStringPool {

	public static final String BLANK_JSON = "{}";
}
