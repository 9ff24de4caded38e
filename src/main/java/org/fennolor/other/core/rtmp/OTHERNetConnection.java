package org.fennolor.other.core.rtmp;

import com.smaxe.uv.client.NetConnection;
import com.smaxe.uv.client.a.d;

/**
 * The connection of the RTMP driver; a() gives the manager its shared objects go through.
 */
public class OTHERNetConnection extends NetConnection {

	public d a() {
		return sharedObjects();
	}
}
