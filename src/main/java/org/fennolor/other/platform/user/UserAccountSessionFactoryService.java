/*
 * Gives access to the registered session factories, keyed by account domain.
 */
package org.fennolor.other.platform.user;

import java.util.Map;

public interface UserAccountSessionFactoryService {
    Map<String, UserAccountSessionFactory> getSessionFactoryMap();
}
