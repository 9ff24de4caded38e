/*
 * Registers the Spring repository bean userAccountDao; its UserAccount data access is inherited
 * from DaoBase.
 */
package org.fennolor.other.dao.user;

import org.fennolor.other.core.dao.daobase.DaoBase;
import org.fennolor.other.model.user.UserAccount;
import org.springframework.stereotype.Repository;

@Repository(value="userAccountDao")
public class UserAccountDaoImpl extends DaoBase<UserAccount> {

}
