/*
 * Declares no methods, so references of this type expose no operations.
 */
package org.fennolor.other.platform.server;

public interface ServerPatchFactoryService {
	
	
}
