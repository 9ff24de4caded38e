/*
 * APPLICATION is its only constant and IsolatedEntity's default level.
 */
package org.fennolor.other.core.es;

public enum IsolatedEntityLevel {

	APPLICATION

}
