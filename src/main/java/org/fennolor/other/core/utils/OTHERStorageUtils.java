/*
 * Keeps a process-wide map from key to CloudFSService. Registering under an existing key replaces
 * the earlier service, and lookup returns null for unknown keys.
 */
package org.fennolor.other.core.utils;

import java.util.HashMap;
import java.util.Map;

import org.fennolor.other.platform.cloud.CloudFSService;

public class OTHERStorageUtils {
    private static final Map<String,CloudFSService> allCloudServices=new HashMap<String,CloudFSService>();

    public static void registerCloudFSService(String key,CloudFSService service){
        allCloudServices.put(key, service);
    }
    public static CloudFSService getCloudFSService(String key){
        return allCloudServices.get(key);
    }
}
