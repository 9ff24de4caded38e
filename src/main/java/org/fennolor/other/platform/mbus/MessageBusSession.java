/*
 * Declares an empty public class with no fields or methods.
 */
package org.fennolor.other.platform.mbus;

public class MessageBusSession{
	
}
