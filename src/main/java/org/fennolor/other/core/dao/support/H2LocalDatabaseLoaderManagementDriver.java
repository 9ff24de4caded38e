/*
 * Keeps a process-wide map from database URL to the loader holding it and refuses a second
 * registration for the same URL. When the system exit event arrives, it closes every registered
 * loader.
 */
package org.fennolor.other.core.dao.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fennolor.other.core.system.OTHERWebSystemExitEvent;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service("h2LocalDatabaseLoaderManagementDriver")
public class H2LocalDatabaseLoaderManagementDriver implements ApplicationListener<OTHERWebSystemExitEvent> {

    private final static Map<String, H2LocalDatabaseEntityManagerLoader> loaderPool = new ConcurrentHashMap<String, H2LocalDatabaseEntityManagerLoader>();

    public static void registerLoader(String dbFile, H2LocalDatabaseEntityManagerLoader loader) {
        if (loaderPool.containsKey(dbFile)) {
            // The key is the loader's data source URL, so two loaders built on the same path
            // string collide here.
            throw new IllegalArgumentException("target db file : [" + dbFile + "] is connected");
        }
        loaderPool.put(dbFile, loader);
    }

    /**
     * Frees the URL only for the loader that holds it.
     */
    public synchronized static void releaseLoader(String dbFile, H2LocalDatabaseEntityManagerLoader loader) {
        loaderPool.remove(dbFile, loader);
    }

    @Override
    public synchronized void onApplicationEvent(OTHERWebSystemExitEvent event) {
        // Each close calls releaseLoader and removes its entry during this loop, which the
        // concurrent map's iterator tolerates. Failures are logged, so the remaining loaders still
        // close.
        for (H2LocalDatabaseEntityManagerLoader loader : loaderPool.values()) {
            try {
                loader.close();
            } catch (Exception ex) {
                OTHERWebSystemInstance.log(ex);
            }
        }
    }

}
