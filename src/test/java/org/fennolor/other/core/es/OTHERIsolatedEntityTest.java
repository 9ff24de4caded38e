/*
 * Checks that creating a server application gives it its own tables. It also checks that a user
 * account registered inside that application's context is visible there and not in the root
 * context. tableExists asks JDBC metadata for the upper-cased name, because H2 stores unquoted
 * identifiers in upper case.
 */
package org.fennolor.other.core.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.fennolor.other.OTHERTestWebSystem;
import org.fennolor.other.model.server.ServerApplication;
import org.fennolor.other.platform.server.ServerApplicationService;
import org.fennolor.other.platform.user.UserAccountRegisterService;
import org.junit.Test;

public class OTHERIsolatedEntityTest {

	private static boolean tableExists(String name) throws Exception {
		Connection connection = OTHERTestWebSystem.start().getBean("dataSource", DataSource.class).getConnection();
		try {
			// The three nulls leave catalog, schema pattern and table types open, so any table of
			// that name counts.
			ResultSet tables = connection.getMetaData().getTables(null, null, name.toUpperCase(), null);
			return tables.next();
		} finally {
			connection.close();
		}
	}

	@Test
	public void anApplicationWritesIntoItsOwnTables() throws Exception {
		final ServerApplication application = OTHERTestWebSystem.bean(ServerApplicationService.class).newServerApplication("App One", "appone", "appsecret1");
		assertTrue(application.isValid());
		// The appID "appone" shows up as the table-name prefix in appone_user_account.
		assertTrue(tableExists("appone_user_account"));

		final IsolatedEntityService isolated = OTHERTestWebSystem.bean(IsolatedEntityService.class);
		final UserAccountRegisterService register = OTHERTestWebSystem.bean(UserAccountRegisterService.class);
		String uuid = isolated.runWithinContext(application, new Callable<String>() {
			@Override
			public String call() throws Exception {
				return register.registerUserAccount("isolated1", "secret1", false, false).getUuid();
			}
		});
		// 36 characters is the length of a UUID in its usual hyphenated text form.
		assertEquals(36, uuid.length());
		assertTrue(isolated.runWithinContext(application, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return register.userAccountExists("isolated1");
			}
		}));
		// The same lookup, run in the root context, must not see the account registered inside the
		// application.
		assertFalse(isolated.runWithinRootContext(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return register.userAccountExists("isolated1");
			}
		}));
	}
}
