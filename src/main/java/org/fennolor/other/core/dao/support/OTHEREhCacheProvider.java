package org.fennolor.other.core.dao.support;

import org.hibernate.cache.HashtableCacheProvider;

/**
 * The second-level cache provider named in the per-application configurations; it keeps the
 * cache in memory.
 */
public class OTHEREhCacheProvider extends HashtableCacheProvider {
}
