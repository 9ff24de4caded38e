/*
 * Spring application event carrying an ApplicationContext, set at construction, and an
 * alreadyExited flag that starts false and can be set and read by whoever handles the event.
 */
package org.fennolor.other.core.system;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;

public class OTHERWebSystemExitEvent extends ApplicationEvent {

	private ApplicationContext appContext;
	
	private boolean alreadyExited;

	public boolean isAlreadyExited() {
		return alreadyExited;
	}

	public void setAlreadyExited(boolean alreadyExited) {
		this.alreadyExited = alreadyExited;
	}

	public ApplicationContext getAppContext() {
		return appContext;
	}

	public void setAppContext(ApplicationContext appContext) {
		this.appContext = appContext;
	}

	public OTHERWebSystemExitEvent(Object source,ApplicationContext ac) {
		super(source);
		this.appContext=ac;
	}
}
