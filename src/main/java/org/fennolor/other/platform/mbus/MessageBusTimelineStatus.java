/*
 * Keeps in-memory counters for the timeline: sessions and users registered, removed and current,
 * messages delivered, and when counting began. Callers pair each register with a remove. toJSON
 * renders the counters under dotted keys, and clearAll zeroes everything and restarts the
 * timestamp.
 */
package org.fennolor.other.platform.mbus;

import java.util.Date;

import org.fennolor.other.core.utils.OTHERStringUtils;
import org.json.JSONObject;

public class MessageBusTimelineStatus {

	
	
	/**
	 * Each current count equals registered minus removed since the last clear; for example, 5
	 * registered and 2 removed give 3.
	 */
	private long 	currentSessionNumber 		= 0;
	
	private long	sessionRegistered			= 0;
	
	private long 	sessionRemoved 				= 0;
	
	
	
	
	private long	currentUserNumber			= 0;
	
	private long	userRegistered				= 0;
	
	private long	userRemoved					= 0;
	
	
	
	
	private Date	createTimestamp				= new Date();
	
	private long	messageSent					= 0;

	
	public JSONObject toJSON(){
		
		JSONObject status = new JSONObject();
		
		// If a put throws, the exception is ignored and the object is returned with the keys added
		// so far.
		try{
		status.put("status.createTimestamp", OTHERStringUtils.getDefaultTimestampDisplay(this.createTimestamp));
		status.put("status.messageSent", messageSent);
		
		status.put("user.currentUserNumber", currentUserNumber);
		status.put("user.userRegistered", userRegistered);
		status.put("user.userRemoved", userRemoved);
		
		
		status.put("session.currentSessionNumber", currentSessionNumber);
		status.put("session.sessionRegistered", sessionRegistered);
		status.put("session.sessionRemoved", sessionRemoved);
		
		}catch(Exception e){
			
		}
		
		return status;
		
		
	}
	
	
	
	public void clearAll(){
		
		currentSessionNumber 		= 0;
		
		sessionRegistered			= 0;
		
		sessionRemoved 				= 0;
		
		
		
		
		currentUserNumber			= 0;
		
		userRegistered				= 0;
		
		userRemoved					= 0;
		
		
		
		
		// The timestamp restarts with the counters, so status.createTimestamp marks the start of
		// the current counting period.
		createTimestamp				= new Date();
		
		messageSent					= 0;
		
	}
	
	

	public void sendMessage(){
		messageSent++;
	}
	
	public void removeSession(){
		sessionRemoved++;
		currentSessionNumber--;
	}
	
	public void registerSession(){
		sessionRegistered++;
		currentSessionNumber++;
	}
	
	public void removeUser(){
		userRemoved++;
		currentUserNumber--;
	}
	
	public void registerUser(){
		userRegistered++;
		currentUserNumber++;
	}		
	
	

	
	
	
}
