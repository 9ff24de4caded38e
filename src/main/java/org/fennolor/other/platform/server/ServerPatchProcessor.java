/*
 * Patches changes made since lastUpdateTime; a positive count makes the factory stamp the update
 * time.
 */
package org.fennolor.other.platform.server;

import java.util.Date;

public interface ServerPatchProcessor {
	
	public int makePatch(Date lastUpdateTime);
	
}
