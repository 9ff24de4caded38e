/*
 * Spring application event carrying a ServerApplication alongside the usual event source; the
 * application is fixed at construction and only read afterwards.
 */
package org.fennolor.other.platform.server;

import org.fennolor.other.model.server.ServerApplication;
import org.springframework.context.ApplicationEvent;

public class ServerApplicationReadyEvent extends ApplicationEvent {

	private final ServerApplication application;
	
	public ServerApplicationReadyEvent(Object source, ServerApplication application) {
		super(source);
		this.application = application;
	}

	public ServerApplication getApplication() {
		return this.application;
	}

}
