package org.fennolor.other.model.server;

import java.io.Serializable;

/**
 * Stored by ordinal in OTHERWebServerInfo, so add new constants only at the end.
 */
public enum OTHERWebServerType implements Serializable {

	/**
	 * Client Box
	 */
	CLIENT,

	/**
	 * OTHER Web Serivce
	 */
	WORKER,

	/**
	 * OTHER Co-Working protocol
	 */
	COWORKER,

	/**
	 * OTHER applicaton server
	 */
	APPLICATION;

}
