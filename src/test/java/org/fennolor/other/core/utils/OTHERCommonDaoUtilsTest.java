/*
 * Exercises OTHERCommonDaoUtils against an H2 database kept in a temporary folder. Three test
 * documents are stored, then counted, found, paged and removed through one EntityManager, and
 * finally a detached document is merged and renamed. Each write runs inside a transaction begun
 * and committed around it, while the reads run outside any transaction. The finally block closes
 * the EntityManager before the loader, so the database is released even when an assertion fails.
 */
package org.fennolor.other.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;

import javax.persistence.EntityManager;

import org.fennolor.other.core.dao.support.H2LocalDatabaseEntityManagerLoader;
import org.fennolor.other.model.test.OTHERTestDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OTHERCommonDaoUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void entityManagersStoreFindPageAndRemove() {
		// The database sits in a "dao" subfolder of the JUnit temporary folder, which is deleted
		// after the test, so no run sees rows left by an earlier one.
		H2LocalDatabaseEntityManagerLoader loader = new H2LocalDatabaseEntityManagerLoader(new File(folder.getRoot(), "dao"), "org.fennolor.other.model.test");
		loader.connect();
		EntityManager em = loader.getEntityManager();
		try {
			em.getTransaction().begin();
			OTHERCommonDaoUtils.addObject(em, "OTHERTestDocument", Arrays.asList(new OTHERTestDocument("a"), new OTHERTestDocument("b"), new OTHERTestDocument("c")));
			em.getTransaction().commit();
			assertEquals(3, OTHERCommonDaoUtils.count(em, OTHERTestDocument.class));
			assertEquals("b", OTHERCommonDaoUtils.findOne(em, OTHERTestDocument.class, "title = ?", "b").getTitle());
			// The filter "title <> 'z'" matches all three rows, so a size of 2 shows that the two
			// numeric arguments cut the result down.
			assertEquals(2, OTHERCommonDaoUtils.findAll(em, OTHERTestDocument.class, 1, 2, "title <> ?", "z").size());
			// Titles compare as strings, so "b" and "c" are greater than "a" and the count is 2.
			assertEquals(2, OTHERCommonDaoUtils.count(em, OTHERTestDocument.class, "title > ?", "a"));

			em.getTransaction().begin();
			// The returned value is the number of rows deleted: one, the document titled "a".
			assertEquals(1, OTHERCommonDaoUtils.removeAll(em, "OTHERTestDocument", "title = ?", "a"));
			em.getTransaction().commit();
			assertNull(OTHERCommonDaoUtils.findOne(em, OTHERTestDocument.class, "title = ?", "a"));

			// a detached object is merged, and later changes go through the managed copy returned
			OTHERTestDocument detached = OTHERCommonDaoUtils.findOne(em, OTHERTestDocument.class, "title = ?", "b");
			// Clearing detaches every managed entity, so the document found just before is
			// detached when it is merged.
			em.clear();
			em.getTransaction().begin();
			OTHERTestDocument merged = OTHERCommonDaoUtils.forceMergeObject(em, OTHERTestDocument.class, detached);
			merged.setTitle("b2");
			em.getTransaction().commit();
			// Clearing again drops the managed copy, so the count below reads what the commit
			// wrote.
			em.clear();
			assertEquals(1, OTHERCommonDaoUtils.count(em, OTHERTestDocument.class, "title = ?", "b2"));
		} finally {
			em.close();
			loader.close();
		}
	}
}
