/*
 * Declares three Spring repository beans for the test entities: a nested-tree DAO for tree nodes,
 * and a pair DAO and a version-storage DAO that both link documents to their versions. Each one is
 * an empty subclass that takes all its behaviour from its generic base, with the entity types
 * fixed by its type arguments. Each bean name starts with "test".
 */
package org.fennolor.other.dao.test;

import org.fennolor.other.core.dao.daobase.NestTreeObjectDaoBase;
import org.fennolor.other.core.dao.daobase.PairDaoBase;
import org.fennolor.other.core.dao.daobase.VersionStorageObjectDaoBase;
import org.fennolor.other.model.test.OTHERTestDocument;
import org.fennolor.other.model.test.OTHERTestDocumentVersion;
import org.fennolor.other.model.test.OTHERTestTreeNode;
import org.springframework.stereotype.Repository;

/**
 * The DAOs of the test entities, found by the component scan as the program's own DAOs are.
 */
public final class OTHERTestDaos {

	@Repository("testTreeNodeDao")
	public static class TreeNodeDao extends NestTreeObjectDaoBase<OTHERTestTreeNode> {
	}

	@Repository("testDocumentPairDao")
	public static class DocumentPairDao extends PairDaoBase<OTHERTestDocument, OTHERTestDocumentVersion> {
	}

	@Repository("testDocumentVersionDao")
	public static class DocumentVersionDao extends VersionStorageObjectDaoBase<OTHERTestDocument, OTHERTestDocumentVersion> {
	}
}
