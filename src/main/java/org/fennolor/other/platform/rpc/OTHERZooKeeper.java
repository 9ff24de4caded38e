/*
 * Keeps a process-wide, in-memory copy of per-service registry settings for one region, loaded
 * over an HttpKitty connection. Once Spring has set connectURL and region, afterPropertiesSet
 * connects and starts a thread that loads regionInfo and reloads it whenever the connection
 * resets. getRemoteClient reads the map by service name to override hosts, credentials and app
 * keys.
 */
package org.fennolor.other.platform.rpc;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.fennolor.other.core.events.EventEmitter;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.utils.OTHERObjectMapperUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.platform.mewchan.HttpKitty;
import org.fennolor.other.platform.mewchan.HttpKittyClient;
import org.springframework.beans.factory.InitializingBean;

public class OTHERZooKeeper implements InitializingBean {

	public static final Map<String, OTHERZooKeeperInfo> regionInfo = new HashMap<String, OTHERZooKeeperInfo>();

	private String connectURL;
	private String region;

	/**
	 * @param connectURL
	 *            the connectURL to set
	 */
	public void setConnectURL(String connectURL) {
		this.connectURL = connectURL;
	}

	/**
	 * @param region
	 *            the region to set
	 */
	public void setRegion(String region) {
		this.region = region;
	}

	private HttpKitty zookeeper;
	private Thread zookeeperThread;

	private void updateRegionInfo() throws Exception {
		// The map is cleared before refilling, so services missing from the new answer lose their
		// overrides.
		regionInfo.clear();
		regionInfo.putAll((Map<? extends String, ? extends OTHERZooKeeperInfo>) OTHERObjectMapperUtils
				.getDefaultJSONMapper()
				.readValue(
						zookeeper.call("zookeeperd.getRegionInfo", region).toString(),
						OTHERObjectMapperUtils
								.getDefaultJSONMapper()
								.getTypeFactory()
								.constructMapLikeType(HashMap.class, String.class,
										OTHERZooKeeperInfo.class)));

	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Both properties are required; a missing one fails bean initialisation.
		if (OTHERStringUtils.isEmpty(connectURL) || OTHERStringUtils.isEmpty(region)) {
			throw new IllegalArgumentException("url and region empty");
		}

		zookeeper = new HttpKittyClient(new URL(connectURL));
		zookeeper.connect();

		// The first load runs off the initialisation thread, so startup does not wait for it and
		// regionInfo may still be empty when the first calls arrive. Load errors are only logged.
		zookeeperThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					zookeeper.addListener(HttpKitty.CONNECTION_RESET, new EventEmitter.Listener<HttpKitty>() {
						@Override
						public void onEvent(HttpKitty data) throws Exception {
							updateRegionInfo();
						}
					});

					updateRegionInfo();
				} catch (Exception ex) {
					OTHERWebSystemInstance.log(ex);
				}
			}
		});

		zookeeperThread.start();
	}

}
