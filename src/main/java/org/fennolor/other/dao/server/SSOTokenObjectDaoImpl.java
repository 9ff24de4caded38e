/*
 * Registers the Spring repository bean ssoTokenObjectDao; its SSOTokenObject data access is
 * inherited from DaoBase.
 */
package org.fennolor.other.dao.server;

import org.fennolor.other.core.dao.daobase.DaoBase;
import org.fennolor.other.model.sso.SSOTokenObject;
import org.springframework.stereotype.Repository;

@Repository(value="ssoTokenObjectDao")
public class SSOTokenObjectDaoImpl extends DaoBase<SSOTokenObject> {

}
