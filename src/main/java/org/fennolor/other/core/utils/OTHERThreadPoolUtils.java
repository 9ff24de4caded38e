/*
 * Declares an empty class with no members.
 */
package org.fennolor.other.core.utils;

public class OTHERThreadPoolUtils {
}
