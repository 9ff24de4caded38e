/*
 * Stand-in for the "zookeeperd" service registry of the Mew hub; no registry serves it. It is a
 * Mew client itself and answers zookeeperd.getRegionInfo(region) with the entries of that region
 * in a JSON file: {"<region>": {"<service>": {"appHost": ..., "rootHost": ..., ...}}}. The file
 * is read on each call.
 */
package mewhub;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.fennolor.other.platform.mewchan.HttpKittyClient;
import org.fennolor.other.platform.rpc.OTHERRPCController;

import com.fasterxml.jackson.databind.ObjectMapper;

@OTHERRPCController(name = "zookeeperd")
public class ZooKeeperd {

	private final File regions;

	public ZooKeeperd(File regions) {
		this.regions = regions;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getRegionInfo(String region) throws Exception {
		Map<String, Object> all = new ObjectMapper().readValue(regions, Map.class);
		Map<String, Object> entries = (Map<String, Object>) all.get(region);
		return entries == null ? Collections.<String, Object> emptyMap() : entries;
	}

	/**
	 * Connects a zookeeperd client to the hub and lets it answer calls from any client.
	 */
	public static HttpKittyClient start(URL hub, File regions) {
		HttpKittyClient kitty = new HttpKittyClient(hub);
		kitty.connect();
		kitty.invoke("*", new ZooKeeperd(regions));
		return kitty;
	}
}
