package org.fennolor.other.core.data;

import java.util.Date;

/**
 * A stored version of a key object: its Base64 snapshot, the id of the key, the time of the
 * version and whether the key was removed.
 */
public interface VersionStorageObject<K> extends PairAccessor<K> {

	void setData(String data);

	void setKeyid(String keyid);

	void setVersion(Date version);

	void setRemoved(boolean removed);
}
