/*
 * Dispatches messages that adapters hand in, either to registered text responders or to a router
 * chosen by the message's class, and starts the adapter pool when the system initializes. On the
 * init event the adapter thread pool starts, then a ready event is published. receive asks a
 * configurable agent factory for an agent that wraps the adapter and route. A text message goes to
 * every responder whose regex matches its whole text, and any other message goes to one router.
 * respondText can fill the responder map while receive reads it, because the map is a
 * ConcurrentHashMap.
 */
package org.fennolor.other.platform.mbus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fennolor.other.core.system.OTHERWebSystemInitializeEvent;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.system.OTHERWebSystemService;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.model.mbus.MessageRouteInfo;
import org.fennolor.other.model.mbus.TextMessageObject;
import org.fennolor.other.model.utils.ServerEnv;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("messageBusService")
public class MessageBusServiceImpl implements MessageBusService,MessageBus,ApplicationListener<OTHERWebSystemInitializeEvent>,ApplicationContextAware{

	
	@Autowired
	private MessageBusAdpaterPoolManager messageBusAdpaterPoolManager;
	@Autowired
	private OTHERWebSystemService otherWebSystem;
	@Autowired
	private MessageAgentFactoryService messageAgentFactoryService;
	/**
	 * Class name used to look up the agent factory in receive and buildAgent(String); it comes
	 * from server settings, is marked updatable, and falls back to the default factory's class
	 * name.
	 */
	@ServerEnv(key="core.mbus.agent_factory_class",updatable=true,defaultVal="org.fennolor.other.platform.mbus.DefaultMessageAgentFactory")
	private String messageAgentClass;
	@Autowired
	private MessageBusMessageRouterManager messageBusMessageRouterManager;
	
	
	/**
	 * Responders keyed by compiled Pattern. Pattern does not override equals, so compiling the
	 * same string twice gives two keys and both callbacks fire; only putting the same Pattern
	 * object again replaces a callback.
	 */
	protected final Map<Pattern,MessageBusCallback> textResponderCallbackPool = new ConcurrentHashMap<>();	
	
	
	private ApplicationContext appContext;
	
	@Override
	public void onApplicationEvent(OTHERWebSystemInitializeEvent event) {
		
		
		// Adapters start before the ready event is published, so listeners of MessageBusReadyEvent
		// find the pool running.
		messageBusAdpaterPoolManager.startAdapterThreadPool();
		
		appContext.publishEvent(new MessageBusReadyEvent(event, this));
		
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.appContext = applicationContext;
	}

	
	@Override
	public void respondText(String pattern, MessageBusCallback callback) {
		// The string is compiled here; an invalid expression throws PatternSyntaxException and
		// nothing is registered.
		textResponderCallbackPool.put(Pattern.compile(pattern), callback);
	}

	@Override
	public void respondText(Pattern pattern, MessageBusCallback callback) {
		textResponderCallbackPool.put(pattern, callback);

	}

	/**
	 * The whole dispatch, responders and routers included, runs in one transaction, joining the
	 * caller's transaction if one exists.
	 */
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public void receive(MessageBusAdapter adapter, MessageRouteInfo msgRoute) {
		// A null factory, meaning no service under the configured name, sends control to the final
		// else, which only logs.
		MessageAgentFactory agentFactory = this.messageAgentFactoryService.getServiceFromPool(messageAgentClass);
		if (agentFactory!=null&&msgRoute.getMessage()!=null){
			MessageAgent messageAgent = agentFactory.buildMessageAgent(adapter, msgRoute);
			if (messageAgent == null) {
				OTHERWebSystemInstance.log("message agent is null");
				return;
			}
			
			
			
			if (msgRoute.getMessage() instanceof TextMessageObject){
				
				TextMessageObject textMessageObject = msgRoute.getMessage(TextMessageObject.class);
				
				String serverIdentifier = textMessageObject.getIdentifier();
				// A text message without an identifier is dropped here: no responder runs and no
				// router is tried, since the branch returns either way.
				if(OTHERStringUtils.isNotEmpty(serverIdentifier)){
					
					// The identifier is checked with wildMatches against this instance's
					// identifier; on a mismatch nothing runs and the return below still applies.
					if(OTHERStringUtils.wildMatches(serverIdentifier, otherWebSystem.getInstanceIdentifier())){
						String text = textMessageObject.getText();
						// Every pattern that matches the whole text fires, not just the first.
						// The map's iteration leaves the order between responders unspecified.
						for (Map.Entry<Pattern,MessageBusCallback> entry: textResponderCallbackPool.entrySet()){
							try{
								Matcher matcher = entry.getKey().matcher(text);
								if (matcher.matches()){
									// The matcher is stored on the shared message before each
									// callback so the responder can read capture groups; when two
									// patterns match, the second overwrites the first's matcher.
									textMessageObject.setMatcher(matcher);
									entry.getValue().onMessage(messageAgent);
								}
							} catch (Throwable ex) {
								OTHERWebSystemInstance.log(ex);
							}
						}
					}
				
				}

				
				
				
				return;
			}
			
			
			// Non-text messages are routed by their runtime class through the router manager; with
			// no router the message is logged and dropped.
			MessageBusMessageRouter router = messageBusMessageRouterManager.getRouter(msgRoute.getMessage().getClass());
			
			if (router==null){
				OTHERWebSystemInstance.log("message router is null");
				return;
			}
			
			try {
				router.onMessage(messageAgent);
			} catch (Throwable ex) {
				OTHERWebSystemInstance.log(ex);
			}
			
		}else{
			OTHERWebSystemInstance.log("message agent factory is null");
		}

		
	}

	@Override
	public MessageAgent buildAgent() {
		
		// Builds a broadcast agent with no source adapter and no route, so send, emote, play and
		// topic reach all adapters with a null route.
		return this.messageAgentFactoryService.getServiceFromPool(RouteToAllMessageAgentFactory.class.getName()).buildMessageAgent(null, null);
	}

	@Override
	public MessageAgent buildAgent(String adapterName) {
		
		// Uses the configured factory, with the adapter named adapterName taken from the pool and
		// no route.
		return this.messageAgentFactoryService.getServiceFromPool(messageAgentClass).buildMessageAgent(this.messageBusAdpaterPoolManager.getServiceFromPool(adapterName), null);
	}

	


}
