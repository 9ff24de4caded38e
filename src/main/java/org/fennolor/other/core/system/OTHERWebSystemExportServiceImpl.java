/*
 * Exposes system operations over the RPC layer under the controller name "other": session lookup,
 * login, logout and token checks, a root-server ping, server info and the application registry.
 * Most methods fetch the current HttpServletRequest from OTHERWebUtils and read or write its HTTP
 * session, so they act on the caller's request thread. Account work goes to UserAccountService,
 * application work to ServerApplicationService, and debug and root flags come from
 * OTHERWebSystemService. The application list always requires the "other-web-ticket" header to
 * equal OTHERWebSystemInstance.serverLicence, and the RPC bridge requires it outside debug mode.
 * Registration, application creation and root password reset throw an Error unless debug is
 * enabled.
 */
package org.fennolor.other.core.system;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.fennolor.other.core.data.exception.OTHERACLException;
import org.fennolor.other.core.es.IsolatedEntityService;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.core.utils.OTHERWebUtils;
import org.fennolor.other.model.server.OTHERWebServerInfo;
import org.fennolor.other.model.server.ServerApplication;
import org.fennolor.other.model.sso.SSOTokenObject;
import org.fennolor.other.model.sso.SSOTokenObjectSaveBean;
import org.fennolor.other.model.user.UserAccount;
import org.fennolor.other.model.user.UserAccountLoginCredential;
import org.fennolor.other.model.user.UserAccountLoginException;
import org.fennolor.other.platform.rpc.OTHERAutowired;
import org.fennolor.other.platform.rpc.OTHERRPCBridge;
import org.fennolor.other.platform.rpc.OTHERRPCController;
import org.fennolor.other.platform.rpc.OTHERRPCService;
import org.fennolor.other.platform.rpc.OTHERRemoteException;
import org.fennolor.other.platform.server.ServerApplicationService;
import org.fennolor.other.platform.user.UserAccountService;
import org.fennolor.other.platform.user.UserAccountServiceImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("otherWebSystemExportService")
@OTHERRPCController(name = "other", iface = OTHERWebSystemExportService.class)
public class OTHERWebSystemExportServiceImpl implements
		OTHERWebSystemExportService {

	@Autowired
	private OTHERRPCService otherRPCDriver;
	@Autowired
	private UserAccountService userAccountService;
	@Autowired
	private OTHERWebSystemService otherWebSystem;
	@Autowired
	private ServerApplicationService serverApplicationService;
	/**
	 * Resolved by the RPC name "other", the same name this class is exported under; ping forwards
	 * to it when this server is not the root.
	 */
	@OTHERAutowired(name = "other")
	private OTHERWebSystemExportService rootServerAPI;
	@Autowired
	private IsolatedEntityService isolatedEntityService;

	@Override
	public OTHERWebSystemSession getWebSystemSession()
			throws OTHERRemoteException {
		HttpServletRequest request = OTHERWebUtils.getContextHttpRequest();
		if (request == null) {
			throw new OTHERRemoteException("Request Not Found",
					OTHERRemoteException.SERVER_ERROR);
		}
		// getSession() creates a session when none exists, so a caller with no stored attribute
		// gets null here rather than an exception.
		return (OTHERWebSystemSession) request.getSession().getAttribute(
				"other.web.system.session");
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public SSOTokenObject loginWithToken(SSOTokenObjectSaveBean saveBean)
			throws OTHERRemoteException, UserAccountLoginException {
		HttpServletRequest request = OTHERWebUtils.getContextHttpRequest();
		if (request == null) {
			throw new OTHERRemoteException("Request Not Found",
					OTHERRemoteException.SERVER_ERROR);
		}
		return this.userAccountService.login(request, saveBean);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public List<String> syncApplicationWithRootServer() {
		return this.serverApplicationService.syncApplicationWithRemote();
	}

	@Override
	public String ping() throws OTHERRemoteException {
		// The root answers directly; any other server returns whatever the forwarded call returns
		// or throws.
		if (otherWebSystem.isRootServer()) {
			return "SUCCESS";
		}
		return rootServerAPI.ping();
	}

	@Override
	public SSOTokenObject checkLoginStatus() {
		HttpServletRequest request = OTHERWebUtils.getContextHttpRequest();
		if (request == null) {
			return null;
		}
		// Returns the token stored under UserAccountService.ssoTokenDomain, or null when there is
		// no request or nothing is stored.
		return (SSOTokenObject) request.getSession().getAttribute(
				UserAccountService.ssoTokenDomain);
	}

	@Override
	public OTHERRPCBridge getRPCBridge() throws OTHERRemoteException {
		// Debug mode hands out bridge info with no header check; otherwise the ticket must match
		// and getRPCBridgeInfo(false) is used.
		if (otherWebSystem.isDebugEnabled()) {
			return otherRPCDriver.getRPCBridgeInfo();
		} else {
			HttpServletRequest request = OTHERWebUtils.getContextHttpRequest();
			String licenceTicket = request
					.getHeader("other-web-ticket");
			// A missing or empty header throws OTHERACLException before the try block, so it
			// reaches the caller unwrapped.
			if (OTHERStringUtils.isEmpty(licenceTicket)) {
				throw new OTHERACLException("NOT_EXPORTABLE");
			}
			// Inside the try, both a ticket mismatch and any failure from the driver are caught
			// and rethrown as OTHERRemoteException with SERVER_ERROR.
			try {
				if (OTHERWebSystemInstance.serverLicence
						.equals(licenceTicket)) {
					return otherRPCDriver.getRPCBridgeInfo(false);
				} else {
					throw new OTHERACLException("NOT_EXPORTABLE");
				}
			} catch (Throwable ex) {
				throw new OTHERRemoteException(ex,
						OTHERRemoteException.SERVER_ERROR);
			}
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public SSOTokenObject login(UserAccountLoginCredential bean)
			throws UserAccountLoginException {
		// UserAccountLoginException passes through unchanged; any other Throwable is logged and
		// wrapped with code 30090, so callers only see login exceptions.
		try {
			return this.userAccountService.login(
					OTHERWebUtils.getContextHttpRequest(), bean);
		} catch (UserAccountLoginException ex1) {
			throw ex1;
		} catch (Throwable ex) {
			OTHERWebSystemInstance.log(ex);
			throw new UserAccountLoginException(ex, 30090);
		}
	}

	@Override
	public OTHERWebServerInfo getServerInfo() {
		return this.otherWebSystem.getLocalServerInfo();
	}

	@Override
	public List<ServerApplication> listValidServerApplications()
			throws OTHERRemoteException {
		HttpServletRequest request = OTHERWebUtils.getContextHttpRequest();
		// A null request gives OTHERACLException, while a missing or mismatched ticket gives
		// OTHERRemoteException with SERVER_ERROR.
		if (request == null) {
			throw new OTHERACLException("Error Request");
		}
		String licenceTicket = request
				.getHeader("other-web-ticket");
		if (OTHERStringUtils.isEmpty(licenceTicket)) {
			throw new OTHERRemoteException("invalid context",
					OTHERRemoteException.SERVER_ERROR);
		}
		try {
			// The mismatch exception thrown here is caught just below and wrapped a second time.
			if (OTHERWebSystemInstance.serverLicence.equals(licenceTicket)) {
				return serverApplicationService.listValidApplications();
			} else {
				throw new OTHERRemoteException("invalid context",
						OTHERRemoteException.SERVER_ERROR);
			}
		} catch (Throwable ex) {
			throw new OTHERRemoteException(ex,
					OTHERRemoteException.SERVER_ERROR);
		}
	}

	@Override
	public ServerApplication newServerApplication(String name, String appID,
			String appSecret) {
		// Outside debug mode this throws Error rather than an exception type declared by the
		// interface.
		if (otherWebSystem.isDebugEnabled()) {
			return serverApplicationService.newServerApplication(name, appID,
					appSecret);
		} else {
			throw new Error("This API is Only Avaliable in Debug Mode");
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public UserAccount register(String account, String password)
			throws UserAccountLoginException {
		if (otherWebSystem.isDebugEnabled()) {
			// The two false flags are passed through to registerUserAccount unchanged.
			return userAccountService.registerUserAccount(account, password,
					false, false);
		} else {
			throw new Error("This API is Only Avaliable in Debug Mode");
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public String resetRootAdminPassword() {
		if (otherWebSystem.isDebugEnabled()) {
			return otherWebSystem.resetRootAdminPassword();
		} else {
			throw new Error("This API is Only Avaliable in Debug Mode");
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public SSOTokenObject checkLoginToken(String token)
			throws UserAccountLoginException {
		HttpServletRequest request = OTHERWebUtils.getContextHttpRequest();
		// Either a missing request or an empty token returns null, and each missing input is
		// logged separately.
		if (request == null || OTHERStringUtils.isEmpty(token)) {
			if (request == null) {
				OTHERWebSystemInstance.log("request is empty");
			}
			if (OTHERStringUtils.isEmpty(token)) {
				OTHERWebSystemInstance.log("token is empty");
			}
			return null;
		} else {
			// A token already in the session wins, and the token argument is then not compared to
			// it; relogin is used only when the session holds none.
			SSOTokenObject ssoToken = UserAccountServiceImpl
					.getSSOSessionFromRequest(request);
			if (ssoToken == null) {
				return userAccountService.relogin(request, token);
			} else {
				return ssoToken;
			}
		}
	}


	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public String logout() throws UserAccountLoginException {
		HttpServletRequest request = OTHERWebUtils.getContextHttpRequest();
		// Reports failure as the string "ERROR" instead of throwing; otherwise the session is
		// logged out and "SUCCESS" returned.
		if (request == null) {
			return "ERROR";
		}
		userAccountService.logout(request);
		return "SUCCESS";
	}

}
