/*
 * Declares one callback that receives an ESConfiguration to add.
 */
package org.fennolor.other.core.es;

public interface ESLocalSessionDriver {

	void addNewConfig(ESConfiguration configuration);

}
