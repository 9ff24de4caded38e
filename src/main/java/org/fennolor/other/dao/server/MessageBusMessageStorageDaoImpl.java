/*
 * Registers the Spring repository bean messageBusMessageStorageDao; all its
 * MessageBusMessageStorage data access is inherited from DaoBase.
 */
package org.fennolor.other.dao.server;

import org.fennolor.other.core.dao.daobase.DaoBase;
import org.fennolor.other.model.mbus.MessageBusMessageStorage;
import org.springframework.stereotype.Repository;

@Repository(value="messageBusMessageStorageDao")
public class MessageBusMessageStorageDaoImpl extends DaoBase<MessageBusMessageStorage> {

}
