package org.fennolor.other.core.data;

import java.util.List;

/**
 * A node of a nested-set tree: properties id, parent, lftval and rgtval are persistent, the
 * sublist is filled by the DAO.
 */
public interface NestTreeObject {

	long getId();

	int getLftval();

	void setLftval(int lftval);

	int getRgtval();

	void setRgtval(int rgtval);

	NestTreeObject getParent();

	void setParent(NestTreeObject parent);

	List getSublist();

	void setSublist(List sublist);
}
