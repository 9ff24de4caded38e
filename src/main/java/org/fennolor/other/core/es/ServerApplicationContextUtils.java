/*
 * Resolves the calling application from the current thread's HTTP request headers against the
 * registry filled by IsolatedEntityServiceImpl. It has no thread-holder or system-credential
 * fallback.
 */
package org.fennolor.other.core.es;

import javax.servlet.http.HttpServletRequest;

import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.core.utils.OTHERWebUtils;
import org.fennolor.other.model.server.ServerApplication;

public class ServerApplicationContextUtils {

	/**
	 * Header names read here and by IsolatedEntityServiceImpl; both must be non-empty for a lookup
	 * to happen.
	 */
	public final static String ApplicationIDRequestHeader = "other-app-id";
	public final static String ApplicationSecretRequestHeader = "other-app-secret";

	/**
	 * Returns null when there is no request or either header is empty. An unknown ID throws "Not A
	 * Valid Application" and a wrong secret throws "App Secret Error", with no way to suppress
	 * either.
	 */
	public static ServerApplication getCurrentContext() {
		HttpServletRequest request = OTHERWebUtils.getContextHttpRequest();
		if (request == null) {
			return null;
		}
		String appID = request.getHeader(ApplicationIDRequestHeader);
		String appSecret = request.getHeader(ApplicationSecretRequestHeader);
		if (OTHERStringUtils.isEmpty(appID)
			|| OTHERStringUtils.isEmpty(appSecret)) {
			return null;
		} else {
			if (IsolatedEntityServiceImpl.serverApplicationMap
				.containsKey(appID)) {
				ServerApplication application = IsolatedEntityServiceImpl.serverApplicationMap
					.get(appID);
				if (application.getAppSecret().equals(appSecret)) {
					return application;
				} else {
					throw new RuntimeException("App Secret Error");
				}
			} else {
				throw new RuntimeException("Not A Valid Application");
			}
		}
	}

}
