/*
 * Manages registered ServerApplication records and keeps them in step with a root server.
 * Applications are created with random or supplied credentials, then validated, and their isolated
 * schema is updated only when this server hosts them, where a null or empty hosted-ID set means
 * all are hosted. On startup the initialize event first copies missing valid applications from the
 * root, then updates the schema of every other valid hosted application. The class also resolves
 * ServerApplicationContext RPC arguments from the current servlet request.
 */
package org.fennolor.other.platform.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.fennolor.other.core.dao.CommonDao;
import org.fennolor.other.core.data.collection.UniqueList;
import org.fennolor.other.core.es.IsolatedEntityService;
import org.fennolor.other.core.system.OTHERWebSystemExportService;
import org.fennolor.other.core.system.OTHERWebSystemInitializeEvent;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.system.OTHERWebSystemService;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.model.server.ServerApplication;
import org.fennolor.other.platform.rpc.OTHERAutowired;
import org.fennolor.other.platform.rpc.OTHERRPCArgResolver;
import org.apache.commons.lang.RandomStringUtils;
import org.jabsorb.localarg.LocalArgResolveException;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("serverApplicationService")
public class ServerApplicationServiceImpl implements ServerApplicationService,
		ApplicationContextAware, OTHERRPCArgResolver, ApplicationListener<OTHERWebSystemInitializeEvent> {

	// source of randomness for generated application secrets
	private static final SecureRandom SECRET_RANDOM = new SecureRandom();

	@Autowired
	private CommonDao<ServerApplication> serverApplicationDao;
	
	@Autowired
	private IsolatedEntityService isolatedEntityService;
	
	private ApplicationContext applicationContext;
	
	@Autowired
	private OTHERWebSystemService otherWebSystem;

	@OTHERAutowired
	private OTHERWebSystemExportService rootOtherWebSystem;
	
	@Override
	public ServerApplication getServerApplication(String appID, String appSecret) {
		// Matches on both ID and secret, so a wrong secret gives the same result as an unknown ID.
		return serverApplicationDao.findOne("appID = ? and appSecret = ?", appID,
				appSecret);
	}
	
	@Override
	public ServerApplication getServerApplication(String appID) {
		return serverApplicationDao.findOne("appID = ?", appID);
	}

	@Override
	public List<ServerApplication> listValidApplications() {
		List<ServerApplication> applications = new ArrayList<ServerApplication>();
		// Only valid rows are listed, further narrowed to the hosted IDs when that set is
		// non-empty.
		for(ServerApplication application : serverApplicationDao.findAll("valid = ?", new Object[]{true})){
			if(otherWebSystem.getHostedAppIDs() == null || otherWebSystem.getHostedAppIDs().isEmpty() || otherWebSystem.getHostedAppIDs().contains(application.getAppID())){
				applications.add(application);	
			}
		}
		return applications;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServerApplication newServerApplication(String name) {
		if(OTHERStringUtils.isEmpty(name)){
			throw new RuntimeException("Application Name Empty");
		}
		// Names are unique: an existing row with the same name makes creation throw rather than
		// return it.
		ServerApplication application = serverApplicationDao.findOne("name = ?", name);
		if(application == null){
			application = new ServerApplication();
			application.setName(name);
			// The ID is 8 random alphanumerics beginning with a letter, as it prefixes the
			// application's table names, and the secret 16 letters and digits drawn from
			// SecureRandom. New applications start invalid until validated.
			application.setAppID(RandomStringUtils.randomAlphabetic(1) + RandomStringUtils.randomAlphanumeric(7));
			application.setAppSecret(RandomStringUtils.random(16, 0, 0, true, true, null, SECRET_RANDOM));
			application.setValid(false);
			serverApplicationDao.addObject(application);
			return application;
		}else{
			throw new RuntimeException("Application Already Exists");
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public synchronized ServerApplication newServerApplication(String name, String appID,
			String appSecret) {
		if(OTHERStringUtils.isEmpty(appID) || OTHERStringUtils.isEmpty(appSecret)){
			throw new RuntimeException("Application ID Sec Empty");
		}
		
		OTHERWebSystemInstance.log("new application [" + name + "] with appid " + appID);
		// Creates with a random ID and secret first, which also rejects an empty or duplicate
		// name, then overwrites them with the supplied pair and merges before validation looks the
		// row up by the new ID.
		ServerApplication application = newServerApplication(name);
		application.setAppID(appID);
		application.setAppSecret(appSecret);
		serverApplicationDao.mergeObject(application);
		// The result is the validated row, so a copied application comes back valid, with its
		// schema updated if hosted.
		return validateServerApplication(appID);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public synchronized ServerApplication validateServerApplication(String appID) {
		// An unknown ID throws; already valid applications are validated again, so their schema
		// update runs once more if hosted.
		ServerApplication application = serverApplicationDao.findOne("appID = ?", appID);
		if(application == null){
			throw new RuntimeException("Application Not Exists");
		}
		application.setValid(true);
		if(otherWebSystem.getHostedAppIDs() == null || otherWebSystem.getHostedAppIDs().isEmpty() || otherWebSystem.getHostedAppIDs().contains(application.getAppID())){
			// The true flag is passed here, while startup passes false for applications already
			// present.
			isolatedEntityService.updateSchemaByApplication(application, true);
		}
		return application;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}
	
	private class ServerApplicationContextImpl implements
			ServerApplicationContext {

		private HttpServletRequest request;

		public ServerApplicationContextImpl(HttpServletRequest request) {
			this.request = request;
		}

		@Override
		public ServerApplication getApplication() {
			// Looks the application up on every call, against the request captured when the
			// argument was resolved.
			return isolatedEntityService.getApplicationFromRequest(request);
		}

	}

	@Override
	public Class<?> getArgType() {
		return ServerApplicationContext.class;
	}

	@Override
	public Object resolveArg(Object context) throws LocalArgResolveException {
		if (context instanceof HttpServletRequest) {
			return new ServerApplicationContextImpl(
					(HttpServletRequest) context);
		}
		throw new LocalArgResolveException("invalid context");
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public List<String> syncApplicationWithRemote() {
		List<String> newApplications = new UniqueList<String>();
		// Only a non-root server copies; a root server gets an empty list.
		if(!otherWebSystem.isRootServer()){
			try{
				List<ServerApplication> remoteApplications = rootOtherWebSystem.listValidServerApplications();
				for(ServerApplication remoteApp: remoteApplications){
					// Remote entries without an ID are skipped, and applications already present
					// locally keep their local name and secret.
					if(OTHERStringUtils.isNotEmpty(remoteApp.getAppID())){
						ServerApplication localRemoteAppInfo = getServerApplication(remoteApp.getAppID());
						if(localRemoteAppInfo == null){
							// one application that cannot be copied leaves the others to be copied
							try{
								localRemoteAppInfo = newServerApplication(remoteApp.getName(), remoteApp.getAppID(), remoteApp.getAppSecret());
								newApplications.add(localRemoteAppInfo.getAppID());
							}catch(Throwable ex){
								OTHERWebSystemInstance.log(ex);
							}
						}
					}
				}
			}catch(Throwable ex){
				// A failure listing remote applications is logged, and the IDs created so far are
				// still returned.
				OTHERWebSystemInstance.log(ex);
			}
		}
		return newApplications;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void onApplicationEvent(OTHERWebSystemInitializeEvent event) {
		List<String> newApplication = syncApplicationWithRemote();
		for(ServerApplication application : serverApplicationDao.findAll("valid = ?", new Object[]{true})){
			// Applications just copied by the sync are skipped, since validateServerApplication
			// already updated their schema with the true flag.
			if((!newApplication.contains(application.getAppID())) && (otherWebSystem.getHostedAppIDs() == null || otherWebSystem.getHostedAppIDs().isEmpty() || otherWebSystem.getHostedAppIDs().contains(application.getAppID()))){
				isolatedEntityService.updateSchemaByApplication(application, false);
			}
		}
	}
	

}
