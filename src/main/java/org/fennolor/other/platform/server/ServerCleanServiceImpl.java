/*
 * Wipes an application's SSO tokens, stored message-bus messages and user accounts, but only while
 * the web system reports debug mode. The three removals run as one Runnable handed to
 * IsolatedEntityService, inside the transaction that clearData joins or starts.
 */
package org.fennolor.other.platform.server;

import org.fennolor.other.core.dao.CommonDao;
import org.fennolor.other.core.es.IsolatedEntityService;
import org.fennolor.other.core.system.OTHERWebSystemService;
import org.fennolor.other.model.mbus.MessageBusMessageStorage;
import org.fennolor.other.model.server.ServerApplication;
import org.fennolor.other.model.sso.SSOTokenObject;
import org.fennolor.other.model.user.UserAccount;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("serverCleanService")
public class ServerCleanServiceImpl implements ServerCleanService {

	@Autowired
	private IsolatedEntityService isolatedEntityService;
	
	@Autowired
	private CommonDao<UserAccount> userAccountDao;
	
	@Autowired
	private CommonDao<MessageBusMessageStorage> messageBusMessageStorageDao;
	
	@Autowired
	private CommonDao<SSOTokenObject> ssoTokenObjectDao;
	
	@Autowired
	private OTHERWebSystemService otherWebSystem;
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public void clearData(ServerApplication serverApp) {
		// Outside debug mode the call returns without error, so callers cannot tell from it
		// whether any data was removed.
		if(otherWebSystem.isDebugEnabled()){
			// The removals run inside the application's isolated context and its own transaction,
			// so they touch only that application's tokens, messages and accounts.
			isolatedEntityService.runWithinContext(serverApp, new Runnable() {
				@Override
				public void run() {
					ssoTokenObjectDao.removeAll();
					messageBusMessageStorageDao.removeAll();
					userAccountDao.removeAll();
				}
			});
		}
	}
	
}
