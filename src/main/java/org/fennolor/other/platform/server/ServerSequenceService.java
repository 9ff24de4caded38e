/*
 * Hands out increasing numbers per key and lists the local server's stored sequence records.
 */
package org.fennolor.other.platform.server;

import java.util.List;

import org.fennolor.other.model.utils.ServerSequence;

public interface ServerSequenceService {

	public long getNextSequence(String key);

	public List<ServerSequence> listAllSequence();
	
}
