/*
 * Registers the Spring repository bean serverEnvParamDao; its ServerEnvParam data access is
 * inherited from DaoBase.
 */
package org.fennolor.other.dao.server;

import org.fennolor.other.core.dao.daobase.DaoBase;
import org.fennolor.other.model.utils.ServerEnvParam;
import org.springframework.stereotype.Repository;

@Repository(value="serverEnvParamDao")
public class ServerEnvParamDaoImpl extends DaoBase<ServerEnvParam> {

}
