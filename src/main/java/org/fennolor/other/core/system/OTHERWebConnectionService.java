/*
 * Empty class: it declares no fields or methods and holds no state.
 */
package org.fennolor.other.core.system;

public class OTHERWebConnectionService {
}
