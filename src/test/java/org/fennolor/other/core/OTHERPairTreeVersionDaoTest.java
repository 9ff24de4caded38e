/*
 * Drives the tree, version and pair DAOs of the test model against the shared in-memory database.
 * Each step runs in a transaction of its own through Step, so every later lookup sees committed
 * rows. The tree tests check nested-set bounds, where a parent's left and right values enclose
 * those of its whole subtree. The version tests check that an update keeps the earlier version and
 * that removing the object leaves its versions flagged.
 */
package org.fennolor.other.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.fennolor.other.OTHERTestWebSystem;
import org.fennolor.other.core.dao.CommonPairDao;
import org.fennolor.other.core.dao.NestTreeObjectDao;
import org.fennolor.other.core.dao.VersionStorageObjectDao;
import org.fennolor.other.model.test.OTHERTestDocument;
import org.fennolor.other.model.test.OTHERTestDocumentVersion;
import org.fennolor.other.model.test.OTHERTestTreeNode;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.Test;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * The DAOs come from getBean without a type, so each cast to a generic type is unchecked.
 */
@SuppressWarnings("unchecked")
public class OTHERPairTreeVersionDaoTest {

	/**
	 * Adapts a void step to TransactionCallback so it can run through inTransaction.
	 */
	private static abstract class Step implements TransactionCallback<Object> {
		@Override
		public Object doInTransaction(TransactionStatus status) {
			run();
			return null;
		}

		abstract void run();
	}

	private static NestTreeObjectDao<OTHERTestTreeNode> tree() {
		return (NestTreeObjectDao<OTHERTestTreeNode>) OTHERTestWebSystem.start().getBean("testTreeNodeDao");
	}

	private static OTHERTestTreeNode node(String name) {
		return ((org.fennolor.other.core.dao.CommonDao<OTHERTestTreeNode>) tree()).findOne("name = ?", name);
	}

	private static void add(final String name, final String parent) {
		OTHERTestWebSystem.inTransaction(new Step() {
			@Override
			void run() {
				OTHERTestTreeNode child = new OTHERTestTreeNode(name);
				// A null parent is passed as id 0.
				long parentId = parent == null ? 0 : node(parent).getId();
				tree().setParent(child, parentId);
				// New nodes pass 0 here, where the move test passes the node's own id.
				tree().saveOrUpdateObject(child, 0, parentId);
			}
		});
	}

	private static String span(String name) {
		OTHERTestTreeNode n = node(name);
		return n.getLftval() + ".." + n.getRgtval();
	}

	@Test
	public void removingANodeHandsItsChildrenToAnAncestor() {
		add("R", null);
		add("B", "R");
		add("C", "B");
		add("A", "R");
		// Four nodes need eight bounds: R encloses all of them, B encloses C, and A starts right
		// after B's right bound.
		assertEquals("1..8", span("R"));
		assertEquals("2..5", span("B"));
		assertEquals("3..4", span("C"));
		assertEquals("6..7", span("A"));
		OTHERTestWebSystem.inTransaction(new Step() {
			@Override
			void run() {
				OTHERTestTreeNode b = node("B");
				// The tree call is given R as the node that takes over B's children, and the DAO
				// call then deletes B's row.
				tree().removeObject(b, node("R"), b.getId());
				((org.fennolor.other.core.dao.CommonDao<OTHERTestTreeNode>) tree()).removeObject(b);
			}
		});
		assertNull(node("B"));
		// With B gone, C moves down one and A two, and R's right bound drops by two: R 1..6, C
		// 2..3, A 4..5.
		assertEquals("1..6", span("R"));
		assertEquals("2..3", span("C"));
		assertEquals("4..5", span("A"));
		assertEquals("R", ((OTHERTestTreeNode) node("C").getParent()).getName());
	}

	@Test
	public void aMovedNodeKeepsItsNewPlace() {
		add("P", null);
		add("Q", "P");
		add("S", "P");
		// Bounds are checked relative to P's left bound, so the test holds wherever P lies in the
		// table.
		final int p = node("P").getLftval();
		final OTHERTestTreeNode moved = node("S");
		OTHERTestWebSystem.inTransaction(new Step() {
			@Override
			void run() {
				long q = node("Q").getId();
				tree().setParent(moved, q);
				tree().saveOrUpdateObject(moved, moved.getId(), q);
			}
		});
		// Before the move P is p..p+5, Q is p+1..p+2 and S is p+3..p+4. Under Q, S becomes
		// p+2..p+3 and Q widens to p+1..p+4, while P keeps its bounds.
		assertEquals(p + ".." + (p + 5), span("P"));
		assertEquals((p + 1) + ".." + (p + 4), span("Q"));
		assertEquals((p + 2) + ".." + (p + 3), span("S"));
	}

	@Test
	public void versionsAreKeptAndFlaggedWhenTheObjectGoes() {
		final VersionStorageObjectDao<OTHERTestDocument, OTHERTestDocumentVersion> versions = (VersionStorageObjectDao<OTHERTestDocument, OTHERTestDocumentVersion>) OTHERTestWebSystem
				.start().getBean("testDocumentVersionDao");
		final CommonPairDao<OTHERTestDocument, OTHERTestDocumentVersion> pairs = (CommonPairDao<OTHERTestDocument, OTHERTestDocumentVersion>) OTHERTestWebSystem
				.start().getBean("testDocumentPairDao");
		final OTHERTestDocument document = new OTHERTestDocument("draft");
		OTHERTestWebSystem.inTransaction(new Step() {
			@Override
			void run() {
				versions.addObject(document);
			}
		});
		OTHERTestWebSystem.inTransaction(new Step() {
			@Override
			void run() {
				OTHERTestDocument stored = versions.findObject(document.getId());
				stored.setTitle("final");
				versions.mergeObject(stored);
			}
		});
		List<OTHERTestDocumentVersion> kept = versionsOf(pairs, document);
		// The first add and the merge each leave a version.
		assertEquals(2, kept.size());
		// Only one live row of the document exists, however many versions are kept.
		assertEquals(1, versions.count("id = ?", document.getId()));

		OTHERTestWebSystem.inTransaction(new Step() {
			@Override
			void run() {
				versions.removeObject(versions.findObject(document.getId()));
			}
		});
		assertEquals(0, versions.count("id = ?", document.getId()));
		// A plain EntityManager sees the version rows that the DAO count no longer shows.
		EntityManager manager = OTHERTestWebSystem.bean(EntityManagerFactory.class).createEntityManager();
		try {
			List<OTHERTestDocumentVersion> left = manager.createQuery("select v from OTHERTestDocumentVersion v where v.key.id = ?", OTHERTestDocumentVersion.class)
					.setParameter(1, document.getId()).getResultList();
			assertEquals(2, left.size());
			// Both kept versions remain, and each carries the removed flag.
			assertTrue(left.get(0).isRemoved() && left.get(1).isRemoved());
		} finally {
			manager.close();
		}
	}

	private static List<OTHERTestDocumentVersion> versionsOf(CommonPairDao<OTHERTestDocument, OTHERTestDocumentVersion> pairs, OTHERTestDocument document) {
		// Scans every pair and matches by key id; a document without pairs gives an empty list.
		for (Map.Entry<OTHERTestDocument, List<OTHERTestDocumentVersion>> pair : pairs.findAllPairs().entrySet()) {
			if (pair.getKey().getId().equals(document.getId())) {
				return pair.getValue();
			}
		}
		return java.util.Collections.emptyList();
	}

	@Test
	public void pairsAreStoredAndListedByKey() {
		final CommonPairDao<OTHERTestDocument, OTHERTestDocumentVersion> pairs = (CommonPairDao<OTHERTestDocument, OTHERTestDocumentVersion>) OTHERTestWebSystem
				.start().getBean("testDocumentPairDao");
		final OTHERTestDocument document = new OTHERTestDocument("pair");
		final OTHERTestDocumentVersion value = new OTHERTestDocumentVersion();
		// The value is tied to the document before addPair stores both in one transaction.
		value.setKey(document);
		value.setKeyid("pair-key");
		OTHERTestWebSystem.inTransaction(new Step() {
			@Override
			void run() {
				pairs.addPair(document, value);
			}
		});
		List<OTHERTestDocumentVersion> stored = versionsOf(pairs, document);
		// The single value is listed under the document with its own keyid.
		assertEquals(1, stored.size());
		assertEquals("pair-key", stored.get(0).getKeyid());
	}
}
