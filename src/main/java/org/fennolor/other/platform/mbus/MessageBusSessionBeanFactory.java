/*
 * Creates and ends message-bus sessions for users whose SSO token was issued by this host, and
 * tracks each account's live tokens in a static map. init records the token and, the first time an
 * account appears, counts a new user on the timeline status. exit removes the token and drops the
 * matching pending timeline session. When the last token goes, exit also removes the account and
 * counts the user out. The timeline service reads and prunes the same static map.
 */
package org.fennolor.other.platform.mbus;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.model.mbus.MessageBusSessionBean;
import org.fennolor.other.model.sso.SSOTokenObject;
import org.fennolor.other.model.user.UserAccount;
import org.fennolor.other.model.user.UserClientInfo;
import org.fennolor.other.platform.user.UserAccountSessionFactory;
import org.apache.mina.util.ConcurrentHashSet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MessageBusSessionBeanFactory implements UserAccountSessionFactory<MessageBusSessionBean> {

	/**
	 * Maps each account to its live tokens on this host; shared across classes and changed only
	 * through putIfAbsent and remove.
	 */
	public static final Map<UserAccount,Set<String>> localUserSessionPool = new ConcurrentHashMap<>();

	public static final String SESSION_DOMAIN = "org.fennolor.other.platform.mbus.session";
	
	@Override
	public String getAccountDomain() {
		return SESSION_DOMAIN;
	}

	@Autowired
	private MessageBusTimelineService webim;
	
	@Override
	public MessageBusSessionBean init(UserClientInfo client,UserAccount account, SSOTokenObject token) throws Exception {
		
		
		// A token issued for another server gets no session: the method returns null and nothing
		// is recorded.
		if (token.getServer().equals(OTHERWebSystemInstance.hostAddress)){
			
			Set<String> sessions = localUserSessionPool.get(account);
			// The first token for an account creates its set and counts the user once in the
			// status; of two logins at once, one set is kept and the user counted once.
			if (sessions==null){
				sessions = new ConcurrentHashSet<>();
				Set<String> stored = localUserSessionPool.putIfAbsent(account, sessions);
				if (stored == null){
					webim.getStatus().registerUser();
				}else{
					sessions = stored;
				}
			}
			sessions.add(token.getToken());
			
			MessageBusSessionBean session = new MessageBusSessionBean();
			session.setAccount(account);
			session.setToken(token.getToken());
			
			return session;
		}
		
		
		return null;
	}



	@Override
	public void exit(MessageBusSessionBean session) throws Exception {
		
		// An unknown account or token makes exit do nothing, so calling it twice for the same
		// session changes the counts once.
		Set<String> sset = localUserSessionPool.get(session.getAccount());
		
		if (sset!=null&&sset.contains(session.getToken())){
			sset.remove(session.getToken());
			webim.removeSession(session.getToken());
			
			// Example: with tokens {a,b}, exiting a leaves {b}; exiting b empties the set, so the
			// account entry goes and the user count drops by one.
			if(sset.isEmpty()){
				localUserSessionPool.remove(session.getAccount());
				webim.getStatus().removeUser();
			}
		}
		
		
	}



	@Override
	public Class<MessageBusSessionBean> getSessionObjectClass() {
		return MessageBusSessionBean.class;
	}

	

}
