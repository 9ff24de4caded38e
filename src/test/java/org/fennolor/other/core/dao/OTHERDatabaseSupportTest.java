/*
 * Covers three parts of database support. The first is entity post-processors, which the started
 * system finds as Spring components. The second is ESConfiguration, whose mappings can be looked
 * up after buildMappings. The third is an H2-backed local database loader that is shut by the
 * system exit event. The recording processor is created by the system's context, not by the test,
 * so it passes what it sees through a static list.
 */
package org.fennolor.other.core.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.persistence.EntityManager;

import org.fennolor.other.OTHERTestWebSystem;
import org.fennolor.other.core.dao.support.H2LocalDatabaseEntityManagerLoader;
import org.fennolor.other.core.dao.support.H2LocalDatabaseLoaderManagementDriver;
import org.fennolor.other.core.dao.support.OTHERDatabaseEntityPostProcessor;
import org.fennolor.other.core.es.ESConfiguration;
import org.fennolor.other.core.system.OTHERWebSystemExitEvent;
import org.fennolor.other.model.test.OTHERTestDocument;
import org.fennolor.other.model.user.UserAccount;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.orm.jpa.EntityManagerFactoryInfo;
import org.springframework.stereotype.Component;

public class OTHERDatabaseSupportTest {

	/**
	 * A processor of the tests' own: the started system hands it every managed entity class.
	 */
	@Component
	public static class RecordingEntityPostProcessor implements OTHERDatabaseEntityPostProcessor {

		/**
		 * Static so the test can read what the context-created instance recorded. Nothing shown
		 * clears it, so entries from earlier starts stay in it.
		 */
		static final List<Class<?>> SEEN = new CopyOnWriteArrayList<Class<?>>();

		@Override
		public void postProcessRegisteredEntityClass(EntityManagerFactoryInfo info, String persistenceUnitName, Class<?> entityClass) {
			// Only classes of the unit named "punit-other" are kept, and classes of other units
			// pass unrecorded.
			if ("punit-other".equals(persistenceUnitName)) {
				SEEN.add(entityClass);
			}
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void everyManagedEntityReachesThePostProcessors() {
		// The processors run while the system starts. The asserts only require these two classes
		// to be among the recorded ones, not an exact list.
		OTHERTestWebSystem.start();
		assertTrue(RecordingEntityPostProcessor.SEEN.contains(UserAccount.class));
		assertTrue(RecordingEntityPostProcessor.SEEN.contains(OTHERTestDocument.class));
	}

	@Test
	public void configurationExposesItsMappings() {
		ESConfiguration configuration = new ESConfiguration();
		configuration.addAnnotatedClass(OTHERTestDocument.class);
		// buildMappings must run before the lookups below. getClassMap is keyed by the class name,
		// not the Class object.
		configuration.buildMappings();
		assertTrue(configuration.getClassMap().containsKey(OTHERTestDocument.class.getName()));
		assertNotNull(configuration.getMapping());
		assertEquals("id", configuration.getMapping().getIdentifierPropertyName(OTHERTestDocument.class.getName()));
		assertNotNull(configuration.getCollectionMap());
	}

	@Test
	public void localDatabaseLoadsStoresAndClosesAtExit() {
		H2LocalDatabaseEntityManagerLoader loader = new H2LocalDatabaseEntityManagerLoader(new File(folder.getRoot(), "local"), "org.fennolor.other.model.test");
		// There is no EntityManager until connect has been called.
		assertNull(loader.getEntityManager());
		loader.connect();
		EntityManager manager = loader.getEntityManager();
		// The transaction is begun and committed by hand on this manager, with no Spring
		// transaction around it.
		manager.getTransaction().begin();
		manager.persist(new OTHERTestDocument("local"));
		manager.getTransaction().commit();
		// A JPQL count yields a Long, so the expected value is written 1L; an int 1 would not
		// equal it.
		assertEquals(1L, manager.createQuery("select count(d) from OTHERTestDocument d").getSingleResult());
		manager.close();

		// A new driver instance, not linked to the loader in the test, handles the exit event and
		// still leaves the loader without an EntityManager.
		new H2LocalDatabaseLoaderManagementDriver().onApplicationEvent(new OTHERWebSystemExitEvent(this, null));
		assertNull(loader.getEntityManager());
	}
}
