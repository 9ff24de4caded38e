/*
 * Registers the Spring repository bean serverSequenceDao; its ServerSequence data access is
 * inherited from DaoBase.
 */
package org.fennolor.other.dao.server;

import org.fennolor.other.core.dao.daobase.DaoBase;
import org.fennolor.other.model.utils.ServerSequence;
import org.springframework.stereotype.Repository;

@Repository(value="serverSequenceDao")
public class ServerSequenceDaoImpl extends DaoBase<ServerSequence> {

}
