/*
 * Exercises the DAO for ServerApplication rows taken from the started test system. Writes go
 * through OTHERTestWebSystem.inTransaction callbacks, and most reads happen outside them once the
 * callback has returned. The tests cover storing, lookup by a where-clause with ? parameters,
 * counting, paging, sorted search and removal, then updates to objects loaded before the changing
 * transaction. They also point the master-slave router at a separate in-memory copy, showing reads
 * outside a transaction hitting the slave while reads inside one see the master. Each test uses
 * its own appID values, since all of them write into the database the system holds.
 */
package org.fennolor.other.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.fennolor.other.OTHERTestWebSystem;
import org.fennolor.other.core.dao.CommonDao;
import org.fennolor.other.core.dao.support.CommonEntitySearchBean;
import org.fennolor.other.core.dao.support.CommonEntitySearchSortType;
import org.fennolor.other.core.dao.support.OTHERMasterSlaveDataSource;
import org.fennolor.other.core.data.collection.ListData;
import org.fennolor.other.model.server.ServerApplication;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class OTHERPersistenceTest {

	@SuppressWarnings("unchecked")
	private static CommonDao<ServerApplication> dao() {
		return (CommonDao<ServerApplication>) OTHERTestWebSystem.start().getBean("serverApplicationDao");
	}

	@Test
	public void commonDaoStoresFindsPagesAndSorts() {
		OTHERTestWebSystem.inTransaction(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				for (int i = 0; i < 5; i++) {
					ServerApplication application = new ServerApplication();
					application.setName("dao-app-" + i);
					application.setAppID("dao-id-" + i);
					// Even i are valid (0, 2, 4) and odd i are not (1, 3), which gives the count
					// of 3 and the findAll size of 2 asserted below.
					application.setValid(i % 2 == 0);
					dao().addObject(application);
				}
				return null;
			}
		});
		ServerApplication found = dao().findOne("appID = ?", "dao-id-3");
		assertEquals("dao-app-3", found.getName());
		// A stored row must have received a generated id, so 0 here would mean the id was never
		// assigned.
		assertNotEquals(0, found.getId());
		assertEquals(3, dao().count("name like ? and valid = ?", "dao-app-%", true));
		assertEquals(2, dao().findAll("name like ? and valid = ?", "dao-app-%", false).size());

		// Five rows match, so getTotal is 5 regardless of paging. The asserts below then require
		// list(2, 2, ...) to report page 1 of 2 and return two rows.
		ListData<ServerApplication> page = dao().list(2, 2, "name like ?", "dao-app-%");
		assertEquals(5, page.getTotal());
		assertEquals(1, page.getPage());
		assertEquals(2, page.getTotalPage());
		assertEquals(2, page.getList().size());

		CommonEntitySearchBean search = new CommonEntitySearchBean();
		search.setSortKey("name");
		search.setSortType(CommonEntitySearchSortType.DESC);
		search.setStart(0);
		search.setLimit(2);
		// The names differ only in one trailing digit, so descending string order puts dao-app-4
		// then dao-app-3 first. The limit of 2 cuts the list, but getTotal still counts all five
		// matches.
		ListData<ServerApplication> sorted = dao().findBySearchBean(search, "name like ?", "dao-app-%");
		assertEquals(5, sorted.getTotal());
		List<ServerApplication> first = sorted.getList();
		assertEquals("dao-app-4", first.get(0).getName());
		assertEquals("dao-app-3", first.get(1).getName());

		OTHERTestWebSystem.inTransaction(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				// The row is looked up inside the same transaction that removes it, so
				// removeObject gets an instance read in that transaction.
				dao().removeObject(dao().findOne("appID = ?", "dao-id-0"));
				return null;
			}
		});
		// findOne answers null, not an exception, once no row matches.
		assertNull(dao().findOne("appID = ?", "dao-id-0"));
	}

	@Test
	public void detachedObjectsUpdateTheirRows() {
		addApplication("detached");
		// The object is read after the adding transaction has ended and outside the two
		// transactions below, so each of them must hand it to the DAO to reach its row.
		final ServerApplication detached = dao().findOne("appID = ?", "detached");
		OTHERTestWebSystem.inTransaction(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				detached.setName("saved");
				return dao().saveOrUpdateObject(detached);
			}
		});
		assertEquals("saved", dao().findOne("appID = ?", "detached").getName());
		OTHERTestWebSystem.inTransaction(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				// Only the object returned by forceMergeObject is renamed, while detached keeps
				// the name "saved". The stored "merged" therefore shows that changes to the
				// returned instance are what get written.
				dao().forceMergeObject(detached).setName("merged");
				return null;
			}
		});
		assertEquals("merged", dao().findOne("appID = ?", "detached").getName());
	}

	@Test
	public void readsGoToTheSlaveAndATransactionWritesToTheMaster() {
		OTHERMasterSlaveDataSource router = OTHERTestWebSystem.bean(OTHERMasterSlaveDataSource.class);
		// the slave: a replica of the master holding a row that the master has since removed
		addApplication("slave-only");
		// DB_CLOSE_DELAY=-1 keeps this named in-memory H2 database alive after its connections
		// close, so the router can still use it later in the test.
		JdbcTemplate slave = new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:other-slave;DB_CLOSE_DELAY=-1;MODE=MySQL", "sa", ""));
		// H2's SCRIPT query returns the statements that rebuild the master's tables and rows.
		// Running each one on the slave copies the master as it is now, including the slave-only
		// row.
		for (String statement : new JdbcTemplate(router.getMaster()).queryForList("SCRIPT", String.class)) {
			slave.execute(statement);
		}
		OTHERTestWebSystem.inTransaction(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				// The row is deleted from the master only after the copy, so from here on it
				// exists just on the slave.
				return dao().removeAll("appID = ?", "slave-only");
			}
		});
		router.setSlave(slave.getDataSource());
		// afterPropertiesSet is run after setSlave, both here and in the finally block, so the
		// next query goes through the changed setup.
		router.afterPropertiesSet();
		try {
			// This read runs outside any transaction and still finds the row the master no longer
			// has, so it was served by the slave.
			assertEquals("slave-only", dao().findOne("appID = ?", "slave-only").getName());
			addApplication("after-read");
			// The new row was written to the master after the copy was made, so a read that goes
			// to the slave misses it.
			assertNull(dao().findOne("appID = ?", "after-read"));
			assertEquals("after-read", OTHERTestWebSystem.inTransaction(new TransactionCallback<String>() {
				@Override
				public String doInTransaction(TransactionStatus status) {
					return dao().findOne("appID = ?", "after-read").getName();
				}
			}));
		} finally {
			// Removes the slave again so later tests read from the master, even when an assert
			// above has failed.
			router.setSlave(null);
			router.afterPropertiesSet();
		}
	}

	/**
	 * Stores one application in its own transaction, with name and appID both set to the given
	 * value and valid left unset.
	 */
	private static void addApplication(final String appID) {
		OTHERTestWebSystem.inTransaction(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				ServerApplication application = new ServerApplication();
				application.setName(appID);
				application.setAppID(appID);
				return dao().addObject(application);
			}
		});
	}
}
