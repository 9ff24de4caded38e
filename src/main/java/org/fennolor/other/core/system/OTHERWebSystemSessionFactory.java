/*
 * Resolves OTHERWebSystemSession arguments for RPC calls, with getArgType naming that type.
 * resolveArg expects the servlet request and returns a session only when the request's
 * other-web-ticket header equals the static server licence.
 */
package org.fennolor.other.core.system;

import javax.servlet.http.HttpServletRequest;

import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.platform.rpc.OTHERRPCArgResolver;
import org.jabsorb.localarg.LocalArgResolveException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OTHERWebSystemSessionFactory implements OTHERRPCArgResolver{

	public static final String SESSION_HEADER_DOMAIN = "other-web-ticket";
	
	@Autowired
	private OTHERWebSystemService otherWebSystem;
	
	@Override
	public Class<?> getArgType() {
		return OTHERWebSystemSession.class;
	}

	@Override
	public Object resolveArg(Object o) throws LocalArgResolveException {
		String licenceTicket;
		HttpServletRequest request;
		if(o instanceof HttpServletRequest){
			request = (HttpServletRequest)o;
			licenceTicket = request.getHeader(SESSION_HEADER_DOMAIN);
			if(OTHERStringUtils.isEmpty(licenceTicket)){
				throw new LocalArgResolveException("invalid context");
			}else{
				try{
					if(OTHERWebSystemInstance.serverLicence.equals(licenceTicket)){
						OTHERWebSystemSession session = new OTHERWebSystemSession(request);
						return session;
					}else{
						throw new LocalArgResolveException("invalid licence");
					}
				}catch(Throwable ex){
					throw new LocalArgResolveException(ex.getMessage());
				}
			}
		}else{
			throw new LocalArgResolveException("invalid context");
		}
	}
}
