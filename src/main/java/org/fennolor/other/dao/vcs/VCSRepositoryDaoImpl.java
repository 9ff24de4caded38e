/*
 * Registers the Spring repository bean vcsRepositoryDao; its VCSRepository data access is
 * inherited from DaoBase.
 */
package org.fennolor.other.dao.vcs;

import org.fennolor.other.core.dao.daobase.DaoBase;
import org.fennolor.other.model.vcs.VCSRepository;
import org.springframework.stereotype.Repository;

@Repository(value="vcsRepositoryDao")
public class VCSRepositoryDaoImpl extends DaoBase<VCSRepository> {

}
