/*
 * Supplies ServerApplicationAwareBean arguments to RPC calls: when the call context is a servlet
 * request, it builds a fresh bean holding the application that IsolatedEntityService derives from
 * that request.
 */
package org.fennolor.other.platform.server;

import javax.servlet.http.HttpServletRequest;

import org.fennolor.other.core.es.IsolatedEntityService;
import org.fennolor.other.model.server.ServerApplicationAwareBean;
import org.fennolor.other.platform.rpc.OTHERRPCArgResolver;
import org.jabsorb.localarg.LocalArgResolveException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServerApplicationAwareArgResolver implements OTHERRPCArgResolver {

	@Autowired
	private IsolatedEntityService isolatedEntityService;
	
	@Override
	public Class<?> getArgType() {
		return ServerApplicationAwareBean.class;
	}

	@Override
	public Object resolveArg(Object context) throws LocalArgResolveException {
		// The application is looked up once, when the argument is resolved; any other context is
		// refused with LocalArgResolveException.
		if (context instanceof HttpServletRequest) {
			ServerApplicationAwareBean bean = new ServerApplicationAwareBean();
			bean.setApplication(isolatedEntityService.getApplicationFromRequest(
					(HttpServletRequest) context));
			return bean;
		}
		throw new LocalArgResolveException("invalid context");
	}

}
