/*
 * Delivers messages to browser clients by long polling. A waiting request registers a session
 * under its token. A delivery or removal then takes that session out of the pool, fills it or
 * marks it timed out, and wakes the thread waiting on the request. Account-level sends fan out
 * over the tokens kept by MessageBusSessionBeanFactory, and the message is stored when the account
 * has none on this host. The class also acts as the timeline bus adapter, turning outgoing bus
 * text into deliveries, and exposes receiveText over RPC so clients can feed text into the bus.
 */
package org.fennolor.other.platform.mbus;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.fennolor.other.core.dao.CommonDao;
import org.fennolor.other.core.data.exception.OTHERACLException;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.utils.OTHERObjectMapperUtils;
import org.fennolor.other.model.mbus.AbstractMessageObject;
import org.fennolor.other.model.mbus.AbstractMessageObjectWrapper;
import org.fennolor.other.model.mbus.MessageBusMessageStorage;
import org.fennolor.other.model.mbus.MessageBusSessionBean;
import org.fennolor.other.model.mbus.MessageBusTimelineSession;
import org.fennolor.other.model.mbus.MessageRouteInfo;
import org.fennolor.other.model.mbus.MessageUser;
import org.fennolor.other.model.mbus.TextMessageObject;
import org.fennolor.other.model.user.UserAccount;
import org.fennolor.other.model.user.UserSessionSupport;
import org.fennolor.other.platform.rpc.OTHERRPCController;
import org.fennolor.other.platform.sso.SSOService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("messageBusTimelineService")
@OTHERRPCController(name="mbus",iface=MessageBusTimelineServiceGateway.class)
public class MessageBusTimelineServiceImpl extends MessageBusAdapter implements MessageBusTimelineService,MessageBusTimelineServiceGateway {


	/**
	 * Maps each token to the one pending session waiting for output; static, so every instance of
	 * this class shares it.
	 */
	private final static Map<String,MessageBusTimelineSession> webimSessionPool = new ConcurrentHashMap<>();
	
	@Autowired
	private SSOService ssoService;
	
	
	/**
	 * mapper writes JSON for session output and for stored messages; xmlmapper writes only the XML
	 * output of getSessionOutput.
	 */
	private final ObjectMapper mapper = OTHERObjectMapperUtils.newObjectMapper();
	private final ObjectMapper xmlmapper = OTHERObjectMapperUtils.newXMLMapper();
	
	@Autowired
	private CommonDao<MessageBusMessageStorage> messageBusMessageStorageDao;
	
	

	@Override
	public MessageBusTimelineSession getSession(String token) {
		// Returns a session only while it is pending; once it is delivered or removed, the token
		// maps to null.
		return webimSessionPool.get(token);
	}

	


	@Override
	public void receiveText(MessageBusSessionBean session, String... text) {
		// Each text becomes its own TextMessageObject, routed through the inherited receive with
		// the caller's token and host as the route user.
		for (String t : text){
			MessageRouteInfo route = new MessageRouteInfo();
			route.setMessage(new TextMessageObject(t));
			route.setUser(new MessageUser(session.getToken(),session.getHost()));
			this.receive(route);			
		}
	}
	
	



	

	/**
	 * Runs hourly at a fixed rate of 3600000 ms and drops tokens the SSO service rejects; an
	 * account whose set empties is removed from the shared map, and iterating a ConcurrentHashMap
	 * while removing from it does not throw.
	 */
	@Override
	@Scheduled(fixedRate=3600000)
	public void updateWebIMUserSession(){
		for (Map.Entry<UserAccount,Set<String>> e : MessageBusSessionBeanFactory.localUserSessionPool.entrySet()){
			Set<String> value = e.getValue();	
			for (String val:value){
				
				if (!ssoService.isTokenValid(val)){
					value.remove(val);
				}
			}
			if (value.isEmpty()){
				MessageBusSessionBeanFactory.localUserSessionPool.remove(e.getKey());
			}
		}
	}	
	
	// Stores messages for receivers with no local entry. The storage class comes from
	// Class.toString, e.g. "class org.fennolor.other.model.mbus.TextMessageObject". Errors are
	// logged and swallowed.
	@Transactional(propagation=Propagation.REQUIRED)
	private void saveAbstractMessage(UserAccount receiver,AbstractMessageObject message){
		try{
			MessageBusMessageStorage storage = new MessageBusMessageStorage();
			storage.setStorageClass(message.getClass().toString());
			storage.setReceiver(receiver);
			storage.setStorage(mapper.writeValueAsString(message));
			this.messageBusMessageStorageDao.addObject(storage);
		}catch(Throwable ex){
			OTHERWebSystemInstance.log(ex);
		}	
	}
	

	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public void sendMessage(UserAccount receiver, AbstractMessageObject message) {
		// An account that has a token set on this host never has the message stored, even if none
		// of its tokens has a pending request; only an absent account is stored.
		Set<String> lsession = MessageBusSessionBeanFactory.localUserSessionPool.get(receiver);
		if (lsession!=null){
			for (String t : lsession){
				this.sendMessage(t, message);	
			}
		}else{
			this.saveAbstractMessage(receiver, message);
		}
	}
	
	@Override
	public UserSessionSupport getWebIMSession(HttpServletRequest request) {
		// getSession() creates an HTTP session if the request has none; an absent attribute, or
		// one of another type, yields null.
		Object session = request.getSession().getAttribute(MessageBusSessionBeanFactory.SESSION_DOMAIN);
		if(session instanceof UserSessionSupport){
			return (UserSessionSupport)session;
		}else{
			return null;
		}
	}
	
	
	
	
	/**
	 * Counters shared by the session and delivery paths here and by MessageBusSessionBeanFactory
	 * through getStatus.
	 */
	private final MessageBusTimelineStatus status = new MessageBusTimelineStatus();
	
	
	
	
	@Override
	public MessageBusTimelineStatus getStatus() {
		return status;
	}
	
	
	@Override
	public void clearStatus() {
		this.status.clearAll();
	}
	

	@Autowired
	private MessageBusService messageBusService;

	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public void sendMessage(UserAccount receiver, String currentToken, AbstractMessageObject message) {
		Set<String> lsession = MessageBusSessionBeanFactory.localUserSessionPool.get(receiver);
		if (lsession!=null){
			for (String t : lsession){
				// Skips the sender's own token: with tokens {a,b} and currentToken a, only b is
				// sent to; a null currentToken skips nothing.
				if (!t.equals(currentToken)){
					this.sendMessage(t, message);
				}
			}
		}else{
			this.saveAbstractMessage(receiver, message);
		}
	}



	
	@Override
	public boolean registerSession(String token,MessageBusTimelineSession session){
		// Locking the pool makes the containsKey check and the put atomic with respect to
		// removeSession; sendMessage does not lock but takes the session with an atomic remove.
		synchronized (webimSessionPool) {
			
			// A null session throws before the pool or the counters change.
			if (session==null){
				throw new OTHERACLException("NULL_POINTER");
			}
			
			// A duplicate token times out and wakes the earlier request, returns false and leaves
			// the new session unstored, so the caller gets no pending slot this time.
			if (webimSessionPool.containsKey(token)){
				this.removeSession(token);
				return false;
			}else{
				
				status.registerSession();
				webimSessionPool.put(token, session);
				return true;
			}
		}
	}

	@Override
	public void removeSession(String token) {
		synchronized (webimSessionPool) {
			MessageBusTimelineSession session = webimSessionPool.remove(token);
			if (session!=null){
				status.removeSession();
				// The timeout flag is set before notifyAll so the woken thread sees it; notifyAll
				// needs the request's monitor, hence the inner synchronized block.
				session.setTimeout(true);
				HttpServletRequest request = session.getRequest();
				synchronized (request) {
					request.notifyAll();
				}
			}
		}
		
	}

	@Override
	public String getSessionOutput(MessageBusTimelineSession session,String format) throws Exception {
		AbstractMessageObjectWrapper wrapper = new AbstractMessageObjectWrapper();
		wrapper.setBody(session.getMessage());
		
		// The format is compared case-insensitively, so "JSON" and "json" both give JSON; any
		// other value returns the literal INVALID_FORMAT instead of throwing.
		if(format.toLowerCase().equals("xml")){
			return xmlmapper.writeValueAsString(wrapper);
		}else if(format.toLowerCase().equals("json")){
			return mapper.writeValueAsString(wrapper);
		}else{
			return "INVALID_FORMAT";
		}
		
	}

	@Override
	public void sendMessage(String token, AbstractMessageObject message) {
		// The message and processed flag are set before notify, so the woken thread reads them.
		// With no pending session, the message is dropped and not stored. The session is taken
		// by its removal, so a timeout or another delivery in between leaves nothing to take.
		MessageBusTimelineSession session = webimSessionPool.remove(token);
		if (session!=null){
			status.sendMessage();
			HttpServletRequest request = session.getRequest();
			session.setMessage(message);
			session.setProcessed(true);
			synchronized (request) {
				request.notifyAll();
			}
		}
	}




	@Override
	public String getAdapterName() {
		return "timeline";
	}




	/**
	 * close and run do nothing, and ready and enabled always return true; delivery happens on the
	 * caller's thread in sendMessage.
	 */
	@Override
	public void close() {
		
	}




	@Override
	public void run() {
		
	}




	@Override
	public boolean ready() {
		return true;
	}




	@Override
	public boolean enabled() {
		return true;
	}




	/**
	 * play, reply, emote and topic all behave exactly like send.
	 */
	@Override
	public void play(MessageRouteInfo routeInfo, String... text) {
		this.send(routeInfo, text);
	}




	@Override
	public void send(MessageRouteInfo routeInfo, String... text) {
		// Each text is sent as its own TextMessageObject to the token taken from the route user's
		// ID.
		for (String t : text){
			this.sendMessage(routeInfo.getUser().getUserID(),new TextMessageObject(t,false));	
		}
	}




	@Override
	public void reply(MessageRouteInfo routeInfo, String... text) {
		this.send(routeInfo, text);
	}




	@Override
	public void emote(MessageRouteInfo routeInfo, String... text) {
		this.send(routeInfo, text);
	}




	@Override
	public void topic(MessageRouteInfo routeInfo, String text) {
		this.send(routeInfo, text);
	}

}
