/*
 * Marks the end of entity post-processing; its source is the initialize event that triggered it.
 */
package org.fennolor.other.core.dao.support;

import org.springframework.context.ApplicationEvent;

public class OTHERDatabaseEntityPostFinishEvent extends ApplicationEvent {

    public OTHERDatabaseEntityPostFinishEvent(Object source) {
        super(source);
    }
    

}
