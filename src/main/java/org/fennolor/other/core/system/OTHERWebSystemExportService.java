/*
 * Remote interface exported under the name "other" through OTHERRemoteExport, with each method
 * described by ApiReference. It groups connectivity checks, SSO login by credential or token and
 * logout, account registration, server and session information, server application management,
 * root admin password reset and syncing applications with a root server. Login methods return an
 * SSOTokenObject, and all methods except syncApplicationWithRootServer declare
 * OTHERRemoteException.
 */
package org.fennolor.other.core.system;

import java.util.List;

import org.fennolor.other.model.server.OTHERWebServerInfo;
import org.fennolor.other.model.server.ServerApplication;
import org.fennolor.other.model.sso.SSOTokenObject;
import org.fennolor.other.model.sso.SSOTokenObjectSaveBean;
import org.fennolor.other.model.user.UserAccount;
import org.fennolor.other.model.user.UserAccountLoginCredential;
import org.fennolor.other.model.user.UserAccountLoginException;
import org.fennolor.other.platform.rpc.ApiReference;
import org.fennolor.other.platform.rpc.OTHERRPCBridge;
import org.fennolor.other.platform.rpc.OTHERRemoteException;
import org.fennolor.other.platform.rpc.OTHERRemoteExport;

@OTHERRemoteExport(name = "other")
@ApiReference(author = "other", email = "dev@other.example", usage = "other web system export service")
public interface OTHERWebSystemExportService {

	@ApiReference("PING远程服务器和所有的根节点服务器，返回SUCCESS")
	public String ping() throws OTHERRemoteException;
	
	@ApiReference("获得远程RPC服务器的桥信息")
	public OTHERRPCBridge getRPCBridge() throws OTHERRemoteException;

	@ApiReference("检测目前登录状态")
	public SSOTokenObject checkLoginStatus() throws OTHERRemoteException;

	/**
	 * Token and credential logins also declare UserAccountLoginException, so callers handle login
	 * failures apart from remote errors.
	 */
	@ApiReference("检测远程登陆Token")
	public SSOTokenObject checkLoginToken(String token)
			throws OTHERRemoteException, UserAccountLoginException;

	@ApiReference("通用用户登录")
	public SSOTokenObject login(UserAccountLoginCredential userAccountCredential)
			throws OTHERRemoteException, UserAccountLoginException;
	
	@ApiReference("跨域全局登录")
	public SSOTokenObject loginWithToken(SSOTokenObjectSaveBean ssoTokenObjectSaveBean)
			throws OTHERRemoteException, UserAccountLoginException;

	@ApiReference("通用用户登出")
	public String logout() throws OTHERRemoteException,
			UserAccountLoginException;

	/**
	 * Its ApiReference text limits it to debug mode, as it does for newServerApplication and
	 * resetRootAdminPassword.
	 */
	@ApiReference("通用用户账号注册，只有在debug模式下有效")
	public UserAccount register(String username,
			String password) throws OTHERRemoteException,
			UserAccountLoginException;

	@ApiReference("获取当前访问服务器信息")
	public OTHERWebServerInfo getServerInfo() throws OTHERRemoteException;

	@ApiReference("直接建立新的服务器应用，只有在debug模式下有效")
	public ServerApplication newServerApplication(String name,
			String appID, String appSecret) throws OTHERRemoteException;

	@ApiReference("列出所有的服务器应用列表")
	public List<ServerApplication> listValidServerApplications()
			throws OTHERRemoteException;

	@ApiReference("获得最基本的登录信息")
	public OTHERWebSystemSession getWebSystemSession()
			throws OTHERRemoteException;

	@ApiReference("重置系统管理员密码，只有在debug模式下有效")
	public String resetRootAdminPassword() throws OTHERRemoteException;
	
	
	@ApiReference("和根服务器同步应用信息")
	public List<String> syncApplicationWithRootServer();
}
