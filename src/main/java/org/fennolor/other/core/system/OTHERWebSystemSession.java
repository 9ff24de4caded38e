/*
 * Wraps an HTTP request; OTHERWebSystemSessionFactory builds one only for a request whose ticket
 * header equals the server licence.
 */
package org.fennolor.other.core.system;

import javax.servlet.http.HttpServletRequest;

public class OTHERWebSystemSession{

	private HttpServletRequest request;
	
	public OTHERWebSystemSession(HttpServletRequest request){
		this.request = request;
	}

	public HttpServletRequest getRequest() {
		return request;
	}
}
