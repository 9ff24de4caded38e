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
		H2LocalDatabaseEntityManagerLoader loader = new H2LocalDatabaseEntityManagerLoader(new File(folder.getRoot(), "dao"), "org.fennolor.other.model.test");
		loader.connect();
		EntityManager em = loader.getEntityManager();
		try {
			em.getTransaction().begin();
			OTHERCommonDaoUtils.addObject(em, "OTHERTestDocument", Arrays.asList(new OTHERTestDocument("a"), new OTHERTestDocument("b"), new OTHERTestDocument("c")));
			em.getTransaction().commit();
			assertEquals(3, OTHERCommonDaoUtils.count(em, OTHERTestDocument.class));
			assertEquals("b", OTHERCommonDaoUtils.findOne(em, OTHERTestDocument.class, "title = ?", "b").getTitle());
			assertEquals(2, OTHERCommonDaoUtils.findAll(em, OTHERTestDocument.class, 1, 2, "title <> ?", "z").size());
			assertEquals(2, OTHERCommonDaoUtils.count(em, OTHERTestDocument.class, "title > ?", "a"));

			em.getTransaction().begin();
			assertEquals(1, OTHERCommonDaoUtils.removeAll(em, "OTHERTestDocument", "title = ?", "a"));
			em.getTransaction().commit();
			assertNull(OTHERCommonDaoUtils.findOne(em, OTHERTestDocument.class, "title = ?", "a"));
		} finally {
			em.close();
			loader.close();
		}
	}
}
