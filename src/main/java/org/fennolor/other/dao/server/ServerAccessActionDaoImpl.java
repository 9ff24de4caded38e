/*
 * Registers the Spring repository bean serverAccessActionDao; all its ServerAccessAction data
 * access is inherited from DaoBase.
 */
package org.fennolor.other.dao.server;

import org.fennolor.other.core.dao.daobase.DaoBase;
import org.fennolor.other.model.server.ServerAccessAction;
import org.springframework.stereotype.Repository;

@Repository(value="serverAccessActionDao")
public class ServerAccessActionDaoImpl extends DaoBase<ServerAccessAction> {

}
