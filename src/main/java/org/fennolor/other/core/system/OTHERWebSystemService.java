/*
 * Contract through which other code reads the running server's configuration, identity, key
 * material and lifecycle state, and through which it triggers shutdown or an admin password reset;
 * OTHERWebSystemInstance implements it.
 */
package org.fennolor.other.core.system;

import java.security.interfaces.RSAPublicKey;
import java.util.List;

import org.fennolor.other.model.server.OTHERWebServerInfo;

public interface OTHERWebSystemService {
	public String getAdminMailAddress();
	public int getSystemCapacity();
	public OTHERWebServerInfo getLocalServerInfo();
	public OTHERWebServerInfo getLocalServerInfoByHostUrl(String name);
	public String getRootHostAddress();
	public String getHostAddress();
	public boolean isRootServer();
	public void updateServerKeyPair();
	public RSAPublicKey getServerPublicKey();
	/**
	 * Expects hex-encoded text encrypted with the key from getServerPublicKey, and that key pair
	 * is replaced whenever updateServerKeyPair runs.
	 */
	public String decryptServerEncryption(String c)throws Exception;
	public boolean isDebugEnabled();
	public String getHostDomainName();
	public boolean isSystemLinux();
	public String getDefaultCharset();
	public boolean isSystemInitComplete();
	public boolean isSystemExitComplete();
	public boolean isSystemExiting();
	public void systemExit();
	public String getDefaultDateFormat();
	public String getDefaultTimeFormat();
	public String getDefaultTimezone();
	public String getInstanceIdentifier();
	public String getKeyForJSONRPCEncrypt();
	public String resetRootAdminPassword();
	public String getServerLicence();
	public List<String> getHostedAppIDs();
}
