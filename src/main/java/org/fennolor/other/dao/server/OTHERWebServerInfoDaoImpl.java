/*
 * Registers the Spring repository bean otherWebServerInfoDao; all its OTHERWebServerInfo data
 * access is inherited from DaoBase.
 */
package org.fennolor.other.dao.server;

import org.fennolor.other.core.dao.daobase.DaoBase;
import org.fennolor.other.model.server.OTHERWebServerInfo;
import org.springframework.stereotype.Repository;

@Repository(value="otherWebServerInfoDao")
public class OTHERWebServerInfoDaoImpl extends DaoBase<OTHERWebServerInfo> {

}
