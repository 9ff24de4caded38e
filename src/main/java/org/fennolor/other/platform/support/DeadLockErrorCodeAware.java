/*
 * Exposes the set of integer error codes that an implementer counts as deadlocks.
 */
package org.fennolor.other.platform.support;

import java.util.Set;

public interface DeadLockErrorCodeAware {
    public Set<Integer> getDeadlockErrorCodes();
}
