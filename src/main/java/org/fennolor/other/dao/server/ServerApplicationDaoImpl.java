/*
 * Registers the Spring repository bean serverApplicationDao; its ServerApplication data access is
 * inherited from DaoBase.
 */
package org.fennolor.other.dao.server;

import org.fennolor.other.core.dao.daobase.DaoBase;
import org.fennolor.other.model.server.ServerApplication;
import org.springframework.stereotype.Repository;

@Repository(value="serverApplicationDao")
public class ServerApplicationDaoImpl extends DaoBase<ServerApplication> {

}
