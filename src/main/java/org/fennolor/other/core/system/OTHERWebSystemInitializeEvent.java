/*
 * Spring ApplicationEvent carrying no data beyond the source object given at construction.
 */
package org.fennolor.other.core.system;

import org.springframework.context.ApplicationEvent;

public class OTHERWebSystemInitializeEvent extends ApplicationEvent {

	public OTHERWebSystemInitializeEvent(Object source) {
		super(source);
	}

}
