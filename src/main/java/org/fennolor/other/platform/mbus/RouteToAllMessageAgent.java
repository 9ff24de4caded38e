/*
 * Message agent that broadcasts outgoing text to every adapter in a given list but replies only
 * through the adapter the message came in on. Each call passes the same stored route to the
 * adapters, and getUser and getMessage read from that route.
 */
package org.fennolor.other.platform.mbus;

import java.util.List;

import org.fennolor.other.model.mbus.AbstractMessageObject;
import org.fennolor.other.model.mbus.MessageRouteInfo;
import org.fennolor.other.model.mbus.MessageUser;

public class RouteToAllMessageAgent  implements MessageAgent {
	
	
	private MessageRouteInfo  routeInfo;
	
	private MessageBusAdapter sourceAdapter;
	
	private List<MessageBusAdapter> adapters;
	
	
	public RouteToAllMessageAgent(List<MessageBusAdapter> adapters,MessageBusAdapter sourceAdapter,MessageRouteInfo routeInfo) {
		this.routeInfo = routeInfo;
		this.adapters = adapters;
		this.sourceAdapter = sourceAdapter;
	}

	/**
	 * Iterates the list in its own order; an empty list sends nothing.
	 */
	@Override
	public void send(String... text) {
		for (MessageBusAdapter adapter:adapters){
			adapter.send(routeInfo, text);
		}		
	}

	@Override
	public void emote(String... text) {
		for (MessageBusAdapter adapter:adapters){
			adapter.emote(routeInfo, text);
		}		
	}

	/**
	 * Only the source adapter receives replies; the other adapters see nothing.
	 */
	@Override
	public void reply(String... text) {
		this.sourceAdapter.reply(routeInfo, text);
	}

	@Override
	public void play(String... text) {
		for (MessageBusAdapter adapter:adapters){
			adapter.play(routeInfo, text);
		}	
		
	}

	@Override
	public void topic(String text) {
		for (MessageBusAdapter adapter:adapters){
			adapter.topic(routeInfo, text);
		}
		
	}

	@Override
	public MessageUser getUser() {
		return routeInfo.getUser();
	}

	@Override
	public <Tp extends AbstractMessageObject> Tp getMessage(Class<Tp> targetType) {
		return routeInfo.getMessage(targetType);
	}

	

}
