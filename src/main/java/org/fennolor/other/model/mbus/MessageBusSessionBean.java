/*
 * Extends UserSessionSupport with a list of AbstractMessageObject messages; the setter stores the
 * given list reference as is, without copying.
 */
package org.fennolor.other.model.mbus;

import java.util.List;

import org.fennolor.other.model.user.UserSessionSupport;

public class MessageBusSessionBean extends UserSessionSupport {
	
	private List<AbstractMessageObject>	lmessage;

	public List<AbstractMessageObject> getLmessage() {
		return lmessage;
	}

	public void setLmessage(List<AbstractMessageObject> lmessage) {
		this.lmessage	= lmessage;
	}

}
