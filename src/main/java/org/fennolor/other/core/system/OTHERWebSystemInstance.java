/*
 * Holds the web server's runtime settings and runs its startup and shutdown. Spring fills the
 * settings through the setters, several of which write static fields that other classes read
 * directly, and then hands over the servlet and application contexts. On context refresh,
 * onApplicationEvent records the OS and registers this host in the server-info table or corrects
 * its type. It then derives an instance identifier, fires the before-init and initialize events,
 * and adds a shutdown hook that runs systemExit once. An hourly task regenerates the RSA pair that
 * decryptServerEncryption uses, and the init, exit and exiting flags show callers which phase the
 * system is in.
 */
package org.fennolor.other.core.system;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.servlet.ServletContext;

import org.fennolor.other.core.dao.CommonDao;
import org.fennolor.other.core.data.exception.OTHERACLException;
import org.fennolor.other.core.utils.OTHERClassloaderUtils;
import org.fennolor.other.core.utils.OTHERRSAUtils;
import org.fennolor.other.core.utils.OTHERRuntimeUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.core.utils.OTHERWebUtils;
import org.fennolor.other.model.server.OTHERWebServerInfo;
import org.fennolor.other.model.server.OTHERWebServerType;
import org.fennolor.other.platform.rpc.OTHERJSONRPCClient;
import org.fennolor.other.platform.server.ServerEnvParamService;
import org.fennolor.other.platform.server.ServerInfoService;
import org.fennolor.other.platform.server.ServerNotificationService;
import org.fennolor.other.platform.user.UserAccountRegisterService;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.ServletContextAware;

public final class OTHERWebSystemInstance implements OTHERWebSystemService,ServletContextAware,ApplicationContextAware,ApplicationListener<ContextRefreshedEvent>{
	
	/**
	 * Added to the JVM's security providers by the constructor and removed by name in systemExit.
	 */
	private final BouncyCastleProvider securityProvider = new BouncyCastleProvider();
	
	//source of randomness for generated passwords and secrets
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	
	@Autowired
	private ServerEnvParamService serverEnvParamService;
	
	public OTHERWebSystemInstance(){
		// Security.addProvider does nothing and returns -1 when a provider with that name is
		// already installed, so a second instance registers nothing new.
		Security.addProvider(securityProvider);
	}
	
	/**
	 * These are static so log and other classes can read them without the bean. The instance
	 * setters below write these statics, so the last value set applies to the whole class loader.
	 */
	public static String hostAddress = "http://vhost";
	public static String rootHostAddress = "http://vhost";
	public static String appID = "";
	public static String appSecret = "";
	public static String defaultDateFormatString = "yyyy/MM/dd";
	public static String defaultTimeFormatString = "yyyy-MM-dd'T'HH:mm:ssXXX";
	/**
	 * OTHERWebSystemSessionFactory compares request tickets against this static; it stays null
	 * until setServerLicence runs.
	 */
	public static String serverLicence;
	public static final String GATEWAY_PATH = "/gateway/api/jsonrpc.jsp";
	/**
	 * Captured when the class loads and updated by setDefaultTimezone, but getDefaultTimezone
	 * reports the JVM default instead.
	 */
	public static String defaultTimeZoneString = TimeZone.getDefault().getID();
	/**
	 * When true at init, onApplicationEvent also switches on OTHERJSONRPCClient.displayResult.
	 */
	public static boolean debugEnabled = true;
	private static Log logger = LogFactory.getLog(OTHERWebSystemInstance.class);
	public static final Date startUpTimestamp = new Date();
	
	//admin mail address
	private String adminMailAddress = "admin@vhost";
	//web server type
	private OTHERWebServerType serverType = OTHERWebServerType.COWORKER;
	//system capacity
	private int systemCapacity;
	//local server info
	private OTHERWebServerInfo localServerInfo;
	//config javascript location
	private String configJavaScriptLocation;
	//default char-set for server system
	private String defaultCharset = Charset.defaultCharset().name();
	//servlet context
	private ServletContext sc;
	//server public key
	private RSAPublicKey serverPublicKey;
	//server key pair
	private KeyPair serverKeyPair;
	//app context
	private ApplicationContext appContext;
	
	/**
	 * Set in onApplicationEvent: true for any os.name that does not contain WINDOWS, so macOS
	 * counts as true as well.
	 */
	private boolean systemLinux;
	
	/**
	 * systemExitFlag is raised on every systemExit call. systemExitComplete is set at the start of
	 * the first call's shutdown work, so it is already true while the exit event runs.
	 */
	private boolean systemExitComplete = false;
	private boolean systemInitComplete = false;
	private boolean systemExitFlag = false;
	
	/**
	 * Kept as configured when non-empty; otherwise it is generated once during init.
	 */
	private String instanceIdentifier;
	
	@Autowired
	private CommonDao<OTHERWebServerInfo> otherWebServerInfoDao;
	@Autowired
	private ServerInfoService serverInfoService;
	@Autowired
	private ServerNotificationService serverNotificationService;
	@Autowired
	private OTHERMailService otherMailService;
	@Autowired
	private UserAccountRegisterService userAccountRegisterService;
	
	private String keyForJSONRPCEncrypt;
	
	/**
	 * Only setHostedApps changes this list, and it only adds entries.
	 */
	private List<String> hostedAppIDs = new ArrayList<String>();
	
	private String hostedApps;
	
	private Map<String, String> serverEnvParameters;
	
	
	
	public Map<String, String> getServerEnvParameters() {
		return serverEnvParameters;
	}

	public void setServerEnvParameters(Map<String, String> serverEnvParameters) {
		this.serverEnvParameters = serverEnvParameters;
	}

	@Override
	public List<String> getHostedAppIDs(){
		return hostedAppIDs;
	}
	
	/**
	 * Splits a comma list and appends each ID not already present, so repeated calls accumulate:
	 * "a,b" followed by "b,c" gives [a, b, c].
	 */
	public void setHostedApps(String hostedApps){
		if(OTHERStringUtils.isNotEmpty(hostedApps)){
			for(String appId:OTHERStringUtils.split(hostedApps, ",")){
				if(!hostedAppIDs.contains(appId)){
					hostedAppIDs.add(appId);
				}
			}
		}
	}
	
	
	public void setAppID(String appID) {
		OTHERWebSystemInstance.appID = appID;
	}
	public void setAppSecret(String appSecret) {
		OTHERWebSystemInstance.appSecret = appSecret;
	}
	
	@Override
	public String getServerLicence(){
		return serverLicence;
	}
	public void setServerLicence(String serverLicence){
		OTHERWebSystemInstance.serverLicence = serverLicence;
	}

	@Override
	public String getKeyForJSONRPCEncrypt(){
		return this.keyForJSONRPCEncrypt;
	}

	public void setKeyForJSONRPCEncrypt(String keyForJSONRPCEncrypt) {
		this.keyForJSONRPCEncrypt = keyForJSONRPCEncrypt;
	}

	@Override
	public String getInstanceIdentifier() {
		return instanceIdentifier;
	}

	public void setInstanceIdentifier(String instanceIdentifier) {
		this.instanceIdentifier = instanceIdentifier;
	}

	@Override
	public boolean isSystemExiting(){
		return systemExitFlag;
	}
	
	@Override
	public String getDefaultDateFormat() {
		return defaultDateFormatString;
	}

	@Override
	public String getDefaultTimeFormat() {
		return defaultTimeFormatString;
	}
	@Override
	public String getAdminMailAddress() {
		return adminMailAddress;
	}

	public void setAdminMailAddress(String adminMailAddress) {
		this.adminMailAddress = adminMailAddress;
	}

	/**
	 * Runs every 3,600,000 ms (one hour) once Spring scheduling is active. A new pair replaces
	 * both fields, so data encrypted with an earlier public key no longer decrypts in
	 * decryptServerEncryption. If generation throws, the error is logged and the previous pair
	 * stays in use.
	 */
	@Override
	@Scheduled(fixedRate=(60 * 60 * 1000))
	public void updateServerKeyPair(){
		try {
			serverKeyPair = OTHERRSAUtils.generateKeyPair();
			serverPublicKey = (RSAPublicKey)serverKeyPair.getPublic();
		} catch (Exception ex) {
			log(ex);
		}
	}
	
	@Override
	public RSAPublicKey getServerPublicKey() {
		return serverPublicKey;
	}
	
	@Override
	public String getRootHostAddress() {
		return rootHostAddress;
	}
	public void setRootHostAddress(String rootHostAddress) {
		OTHERWebSystemInstance.rootHostAddress = rootHostAddress;
	}
	public OTHERWebServerType getServerType() {
		return serverType;
	}
	public void setServerType(OTHERWebServerType serverType) {
		this.serverType = serverType;
	}
	@Override
	public boolean isDebugEnabled() {
		return debugEnabled;
	}
	public void setDebugEnabled(boolean debugEnabled) {
		OTHERWebSystemInstance.debugEnabled = debugEnabled;
	}
	public String getConfigJavaScriptLocation() {
		return configJavaScriptLocation;
	}
	public void setConfigJavaScriptLocation(String configJavaScriptLocation) {
		this.configJavaScriptLocation = configJavaScriptLocation;
	}

	
	/**
	 * Loads the row for hostAddress on first use and caches it. While no row matches, each call
	 * queries again and returns null.
	 */
	@Override
	public OTHERWebServerInfo getLocalServerInfo() {
		setupLocalServerInfo();
		return localServerInfo;
	}
	private void setupLocalServerInfo(){
		if(localServerInfo == null){
			localServerInfo = otherWebServerInfoDao.findOne("hosturl=?", hostAddress);
		}
	}
	
	@Override
	public int getSystemCapacity() {
		return systemCapacity;
	}
	public void setSystemCapacity(int systemCapacity) {
		this.systemCapacity = systemCapacity;
	}
	
	public String getDefaultDateFormatString() {
		return defaultDateFormatString;
	}
	public void setDefaultDateFormatString(String defaultDateFormatString) {
		OTHERWebSystemInstance.defaultDateFormatString = defaultDateFormatString;
	}
	public String getDefaultTimeFormatString() {
		return defaultTimeFormatString;
	}
	public void setDefaultTimeFormatString(String defaultTimeFormatString) {
		OTHERWebSystemInstance.defaultTimeFormatString = defaultTimeFormatString;
	}
	@Override
	public String getHostAddress() {
		return hostAddress;
	}
	public void setHostAddress(String hostAddress) {
		OTHERWebSystemInstance.hostAddress = hostAddress;
	}
	@Override
	public void setServletContext(ServletContext sc) {
		// Spring calls this after the property setters, so configJavaScriptLocation, hostAddress
		// and the date format are already set when the config script is written.
		this.sc = sc;
		initContextConfigJs(sc);
	}
	
	/**
	 * Writes a small script under the web root holding the host address and the date format in
	 * script form. If a directory already sits at that path, nothing is written. A missing file
	 * first gets its parent directories created, and if mkdirs fails nothing is written. Any
	 * existing file is overwritten.
	 */
	private void initContextConfigJs(ServletContext sc){
		if(OTHERStringUtils.isNotEmpty(getConfigJavaScriptLocation())){
			File ff = new File(sc.getRealPath(getConfigJavaScriptLocation()));
			if(ff.exists()){
				if(ff.isDirectory()){
					return;
				}
			}else{
				File dir = new File(ff.getPath().substring(0,ff.getPath().lastIndexOf(File.separator)));
				if(!dir.exists()){
					if(!dir.mkdirs()){
						return;
					}
				}
			}
			try {
				FileWriter fw = new FileWriter(ff);
				PrintWriter pw = new PrintWriter(fw);
				pw.println("var burl='" + hostAddress + "';");
				// With the default yyyy/MM/dd, Date.format becomes yyyy/mm/dd and dformat becomes
				// yy/mm/dd, because capital M is lowered first and the year is shortened
				// afterwards.
				pw.println("Date.format = '" + defaultDateFormatString.replace("M", "m") + "';");
				pw.println("var dformat = '" + defaultDateFormatString.replace("M", "m").replace("YYYY", "yy").replace("yyyy", "yy") + "';");
				pw.flush();
				pw.close();
			} catch (Exception ex) {
				log(ex);
			}
		}
	}
	
	/**
	 * Only exactly one matching row counts as installed; zero rows or several rows both lead
	 * onApplicationEvent to run serverInstall.
	 */
	private boolean isServerInstalled(){
		return otherWebServerInfoDao.count("hosturl=?", hostAddress) == 1;
	}
	
	@Override
	public String getHostDomainName() {
		String caddress = null;
		if(hostAddress.startsWith("http://") || hostAddress.startsWith("https://")){
			caddress = hostAddress;
		}else if(hostAddress.startsWith("rtmp://")){
			caddress = OTHERWebUtils.rtmpToHttp(hostAddress);
		}else{
			throw new NullPointerException();
		}
		try {
			URL hurl = new URL(caddress);
			return hurl.getHost();
		} catch (MalformedURLException ex) {
			return null;
		}
	}
	
	@Override
	public boolean isSystemLinux() {
		return systemLinux;
	}
	/**
	 * A Throwable goes to stderr after its stack trace; anything else goes to stdout. Each line is
	 * tagged with a timestamp and the current hostAddress.
	 */
	public static void log(Object lobject){
		if(lobject instanceof Throwable){
			((Throwable)lobject).printStackTrace();
			System.err.println("[ERROR]" + "[" + OTHERStringUtils.getDefaultTimestampDisplay() + "]" + "[" + hostAddress + "] " + lobject.toString());
		}else{
			System.out.println("[INFO]" + "[" + OTHERStringUtils.getDefaultTimestampDisplay() + "]" + "[" + hostAddress + "] " + lobject.toString());
		}
	}
	@Override
	public String getDefaultCharset() {
		return defaultCharset;
	}
	@Override
	public synchronized void systemExit(){
		systemExitFlag = true;
		if(!systemExitComplete){
			systemExitComplete = true;
			log("--------------------------------------------------");
			log("other web system exit start");
			try{
				if(appContext != null && sc != null){
					appContext.publishEvent(new OTHERWebSystemExitEvent(sc, appContext));
				}
			}catch(Exception ex){
				log(ex);
			}
			Security.removeProvider(securityProvider.getName());
			log("other web system exit complete");
			log("--------------------------------------------------");
			System.gc();
		}
	}
	/**
	 * An unknown ID makes TimeZone.getTimeZone return GMT, so the JVM default becomes GMT while
	 * defaultTimeZoneString keeps the text that was passed in.
	 */
	public void setDefaultTimezone(String tzone) {
		try{
			TimeZone.setDefault(TimeZone.getTimeZone(tzone));
			defaultTimeZoneString = tzone;
		}catch(Throwable ex){
			log(ex);
		}
	}
	@Override
	public String getDefaultTimezone() {
		return TimeZone.getDefault().getID();
	}
	
	/**
	 * Registered as a JVM shutdown hook during init; its run method only calls the outer
	 * systemExit.
	 */
	private class OTHERWebSystemExitThread extends Thread{

		private ApplicationContext appContext;
		private ServletContext scontext;
		
		public OTHERWebSystemExitThread(ApplicationContext ac,ServletContext sc){
			this.appContext = ac;
			this.scontext = sc;
		}

		@Override
		public void run() {
			systemExit();
		}
	}
	@Override
	public boolean isSystemInitComplete() {
		return systemInitComplete;
	}
	@Override
	public boolean isSystemExitComplete() {
		return systemExitComplete;
	}
	
	/**
	 * Creates this host's server row with its type, URL, gateway API URL (hostAddress plus
	 * GATEWAY_PATH) and a secret derived from 32 random letters plus the current date. If an admin
	 * address is set and has no account, it creates one with a 16-letter password, saves the
	 * password through saveAdminPassword and mails it. A failure in registration or mailing is
	 * logged and leaves the server row in place.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	private void serverInstall(){
		localServerInfo = new OTHERWebServerInfo();
		localServerInfo.setCreatetime(new Date());
		localServerInfo.setType(serverType);
		localServerInfo.setVaildinfo(true);
		localServerInfo.setHosturl(hostAddress);
		localServerInfo.setHostapi(hostAddress + GATEWAY_PATH);
		localServerInfo.setSecret(OTHERStringUtils.getEncryptedString(RandomStringUtils.random(32, 0, 0, true, false, null, SECURE_RANDOM)+new Date().toString()));
		otherWebServerInfoDao.addObject(localServerInfo);
		if(OTHERStringUtils.isNotEmpty(adminMailAddress)){
			if(!userAccountRegisterService.userAccountExists(adminMailAddress)){
				String password = RandomStringUtils.random(16, 0, 0, true, false, null, SECURE_RANDOM);
				log("new admin account added...:");
				log("username : " + adminMailAddress);
				log("password : in " + saveAdminPassword(password));
				try {
					userAccountRegisterService.registerUserAccount(adminMailAddress, password, true, true);
					otherMailService.sendSystemMail(adminMailAddress, "server [" + hostAddress + "] installed",
							"<p>server installation complete, and your admin account is created</p><p><b>username : </b>"
							+ adminMailAddress + "</p>" + "<p><b>password : </b>" + password + "</p>");
				} catch (Throwable ex) {
					log(ex);
				}
			}
		}
	}
	
	/**
	 * Keeps a generated admin password in WEB-INF/admin-password, which its owner alone may read,
	 * so that no log holds it, and returns the file's path.
	 */
	private String saveAdminPassword(String password){
		File pfile = new File(sc.getRealPath("/WEB-INF"), "admin-password");
		try {
			// Deleting first means createNewFile starts a fresh file. Read and write are cleared
			// for everyone before being granted to the owner; reversing that order would leave no
			// one with access.
			pfile.delete();
			pfile.createNewFile();
			pfile.setReadable(false, false);
			pfile.setWritable(false, false);
			pfile.setReadable(true, true);
			pfile.setWritable(true, true);
			OTHERStringUtils.writeContentToFile(pfile, password);
		} catch (IOException ex) {
			log(ex);
		}
		// The path is returned even when writing failed, so the log line points to it either way.
		return pfile.getPath();
	}
	
	@Override
	public String resetRootAdminPassword(){
		// Works only for an existing account at adminMailAddress. A new 16-letter password is
		// saved to the file and mailed before updatePassword runs, and the caller receives
		// updatePassword's result, or ERROR when the address is empty or has no account.
		if(OTHERStringUtils.isNotEmpty(adminMailAddress)){
			if(userAccountRegisterService.userAccountExists(adminMailAddress)){
				String password = RandomStringUtils.random(16, 0, 0, true, false, null, SECURE_RANDOM);
				log("new admin account updated...:");
				log("username : " + adminMailAddress);
				log("password : in " + saveAdminPassword(password));
				otherMailService.sendSystemMail(adminMailAddress, "server [" + hostAddress + "] installed",
						"<p>server installation complete, and your admin account is created</p><p><b>username : </b>"
						+ adminMailAddress + "</p>" + "<p><b>password : </b>" + password + "</p>");
				return userAccountRegisterService.updatePassword(adminMailAddress, password, false);
			}else{
				log("admin account : " + adminMailAddress + " not exists");
				return "ERROR";
			}
		}else{
			log("admin account is empty");
			return "ERROR";
		}
	}

	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public void onApplicationEvent(ContextRefreshedEvent e) {
		System.gc();
		// ContextRefreshedEvent can arrive more than once, on each refresh and from child
		// contexts, so this flag limits initialization to the first successful pass.
		if(!systemInitComplete){
			if(System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1){
				systemLinux = false;
			}else{
				systemLinux = true;
			}
			// Checked before any database access, because every lookup here is keyed on
			// hostAddress.
			if(OTHERStringUtils.isEmpty(hostAddress)){
				throw new OTHERACLException("Host address is empty");
			}
			// An installed server only has its stored type brought in line with serverType.
			// Calling getLocalServerInfo here also loads localServerInfo, which the notification
			// text below reads.
			if(isServerInstalled()){
				if(!getLocalServerInfo().getType().equals(serverType)){
					getLocalServerInfo().setType(serverType);
					otherWebServerInfoDao.mergeObject(getLocalServerInfo());
				}
			}else{
				serverInstall();
			}
			if(OTHERStringUtils.isEmpty(instanceIdentifier)){
				if(hostAddress.substring(hostAddress.indexOf("://") + 3).contains(":")){
					instanceIdentifier = OTHERStringUtils.substringBetween(hostAddress, "://", ":").replace(".", "-") + "-" + UUID.randomUUID().toString();
				}else{
					instanceIdentifier = OTHERStringUtils.substringBetween(hostAddress + "/", "://", "/").replace(".", "-") + "-" + UUID.randomUUID().toString();
				}
			}
			if(isDebugEnabled()){
				OTHERJSONRPCClient.displayResult = true;
			}
			// Before-init listeners receive the environment parameters ahead of the initialize
			// event. The init flag is set only after both events, so an exception from either
			// leaves it false and the next refresh tries again.
			serverEnvParamService.triggerBeforeInitEvent(serverEnvParameters);
			appContext.publishEvent(new OTHERWebSystemInitializeEvent(this));
			systemInitComplete = true;
			Runtime.getRuntime().addShutdownHook(new OTHERWebSystemExitThread(appContext, sc));						
			// This text goes to the log line by line and to the notification service once as a
			// whole.
			String notifyString = 
			"other web system init complete at " + OTHERStringUtils.getDefaultTimestampDisplay(new Date())+ "\n"
			+ "--------------------------------------------------" + "\n"
			+ "web server   : " + OTHERRuntimeUtils.getServerId() + "\n"
			+ "instance     : "	+ instanceIdentifier + "\n"
		    + "core version : "	+ OTHERClassloaderUtils.getOTHERJarVersion() + "\n"
		    + "create on    : "	+ OTHERStringUtils.getDefaultTimestampDisplay(localServerInfo.getCreatetime()) + "\n"
			+ "--------------------------------------------------";
			for(String notifyStringLine:OTHERStringUtils.split(notifyString , "\n")){
				log(notifyStringLine);
			}
			serverNotificationService.notify(notifyString);
		}		
	}
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public OTHERWebServerInfo getLocalServerInfoByHostUrl(String name) {
		return otherWebServerInfoDao.findOne("hosturl=?", name);
	}
	@Override
	public boolean isRootServer() {
		// An empty root address makes this server the root; otherwise it is the root only when
		// both addresses match exactly, as the two defaults do.
		return OTHERStringUtils.isEmpty(rootHostAddress) ? true : rootHostAddress.equals(hostAddress);
	}

	@Override
	public String decryptServerEncryption(String c) throws Exception {
		// Takes hex text, decrypts it with the current private key and decodes the result with the
		// platform default charset. Before any key pair exists, serverKeyPair is null and the call
		// throws.
		byte[] en_result = OTHERStringUtils.getByteArrayFromHexString(c);
		byte[] de_result = OTHERRSAUtils.decrypt(serverKeyPair.getPrivate(), en_result);
		return new String(de_result);
	}
	@Override
	public void setApplicationContext(ApplicationContext ac)throws BeansException{
		appContext = ac;
	}

	public void setDefaultCharset(String charset){
		this.defaultCharset = charset;
	}
}
