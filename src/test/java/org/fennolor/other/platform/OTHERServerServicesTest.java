/*
 * Exercises the server services that tests reach through OTHERTestWebSystem: application isolation
 * picked by request headers, data cleanup, sequences, environment parameters pushed into live bean
 * fields, access counting, load indicators, and patches. Two nested Spring components stand for an
 * application's load indicator and its init patch. Per-application calls bind a mock request
 * carrying the app-id and app-secret headers, or run a lookup inside an IsolatedEntityService
 * context. Some asserts expect a fresh database, such as a first sequence of 1.
 */
package org.fennolor.other.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

import org.fennolor.other.OTHERTestWebSystem;
import org.fennolor.other.core.es.IsolatedEntityService;
import org.fennolor.other.model.server.ServerApplication;
import org.fennolor.other.model.user.UserAccount;
import org.fennolor.other.platform.server.ServerAccessService;
import org.fennolor.other.platform.server.ServerApplicationService;
import org.fennolor.other.platform.server.ServerCleanService;
import org.fennolor.other.platform.server.ServerEnvParamService;
import org.fennolor.other.platform.server.ServerLoadService;
import org.fennolor.other.platform.server.ServerPatchProcessor;
import org.fennolor.other.platform.server.ServerSequenceService;
import org.fennolor.other.platform.server.ServiceLoadIndicator;
import org.fennolor.other.platform.user.UserAccountRegisterService;
import org.fennolor.other.platform.user.UserAccountService;
import org.fennolor.other.platform.user.UserAccountServiceGateway;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class OTHERServerServicesTest {

	/**
	 * An application's bean that reports the load of its service.
	 */
	@Component
	public static class QueueLoad implements ServiceLoadIndicator {
		public String getDomain() {
			return "test-queue";
		}

		public int getLoad() {
			return 3;
		}

		public float getFactor() {
			return 2f;
		}

		public int getCapacity() {
			return 10;
		}
	}

	/**
	 * An application's patch, run on the init event.
	 */
	@Component
	public static class SchemaPatch implements ServerPatchProcessor {
		/**
		 * The fields are static and volatile so the test thread sees what the init run wrote.
		 */
		static volatile Date lastUpdate;
		static volatile boolean ran;

		public int makePatch(Date lastUpdateTime) {
			lastUpdate = lastUpdateTime;
			ran = true;
			return 1;
		}
	}

	/**
	 * The app-id and app-secret headers pick the application whose data the registered account
	 * goes into.
	 */
	private static JSONObject register(String account, String appID, String appSecret) throws Exception {
		MockHttpServletRequest request = OTHERTestWebSystem.request("POST", "/api/jsonrpc.jsp");
		request.addHeader("other-app-id", appID);
		request.addHeader("other-app-secret", appSecret);
		request.addParameter("query", "{\"id\":1,\"method\":\"other.register\",\"params\":[\"" + account + "\",\"secret1\"]}");
		return new JSONObject(OTHERTestWebSystem.serve(request).getContentAsString());
	}

	/**
	 * A null application runs the lookup in the root context; otherwise it runs inside that
	 * application's context.
	 */
	private static boolean exists(ServerApplication application, final String account) {
		final UserAccountRegisterService accounts = OTHERTestWebSystem.bean(UserAccountRegisterService.class);
		Callable<Boolean> lookup = new Callable<Boolean>() {
			public Boolean call() {
				return accounts.userAccountExists(account);
			}
		};
		IsolatedEntityService isolated = OTHERTestWebSystem.bean(IsolatedEntityService.class);
		return application == null ? isolated.runWithinRootContext(lookup) : isolated.runWithinContext(application, lookup);
	}

	@Test
	public void applicationsArePickedByHeadersAndCleaned() throws Exception {
		ServerApplication two = OTHERTestWebSystem.bean(ServerApplicationService.class).newServerApplication("App Two", "apptwo", "secret2");
		ServerApplication three = OTHERTestWebSystem.bean(ServerApplicationService.class).newServerApplication("App Three", "appthree", "secret3");
		JSONObject registered = register("tenantuser1", "apptwo", "secret2");
		assertFalse(registered.toString(), registered.has("error"));
		// The account exists only for apptwo, not for appthree or the root.
		assertTrue(exists(two, "tenantuser1"));
		assertFalse(exists(three, "tenantuser1"));
		assertFalse(exists(null, "tenantuser1"));
		// A wrong secret returns an error, and no account is created for apptwo.
		assertTrue(register("tenantuser2", "apptwo", "wrong").has("error"));
		assertFalse(exists(two, "tenantuser2"));

		// clearData wipes apptwo's accounts, so tenantuser1 is gone afterwards.
		OTHERTestWebSystem.bean(ServerCleanService.class).clearData(two);
		assertFalse(exists(two, "tenantuser1"));

		// made by name: the id begins with a letter, as it prefixes the application's tables
		for (int i = 0; i < 30; i++) {
			String appID = OTHERTestWebSystem.bean(ServerApplicationService.class).newServerApplication("Named " + i).getAppID();
			assertTrue(appID, appID.length() == 8 && Character.isLetter(appID.charAt(0)));
		}
	}

	@Test
	public void accountStatusIsSetInTheGatewaysOrder() throws Exception {
		final UserAccountServiceGateway gateway = OTHERTestWebSystem.bean(UserAccountServiceGateway.class);
		OTHERTestWebSystem.inTransaction(new TransactionCallback<Object>() {
			public Object doInTransaction(TransactionStatus status) {
				try {
					return gateway.registerUserAccount("statususer", "secret1", false, false);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		// The flags are positional, and the third one sets the account as expired while the
		// password stays unexpired; a swapped order would flip the two asserts.
		gateway.setUserAccountStatus("statususer", false, false, true, false, false);
		UserAccount account = gateway.getAccountInfo("statususer");
		assertTrue(account.isExpired());
		assertFalse(account.isPasswordExpired());
	}

	@Test
	public void sequencesRisePerApplication() throws Exception {
		final ServerSequenceService sequences = OTHERTestWebSystem.bean(ServerSequenceService.class);
		// Outside any application's request, "orders" starts at 1 and then rises.
		long first = sequences.getNextSequence("orders");
		assertEquals(1, first);
		assertTrue(sequences.getNextSequence("orders") > first);
		ServerApplication four = OTHERTestWebSystem.bean(ServerApplicationService.class).newServerApplication("App Four", "appfour", "secret4");
		// a request of the application, as its calls arrive
		MockHttpServletRequest request = OTHERTestWebSystem.request("POST", "/api/jsonrpc.jsp");
		request.addHeader("other-app-id", four.getAppID());
		request.addHeader("other-app-secret", four.getAppSecret());
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		long inApplication;
		try {
			inApplication = sequences.getNextSequence("orders");
		} finally {
			RequestContextHolder.resetRequestAttributes();
		}
		assertEquals(1, inApplication);
		// After the calls above, two sequences are listed.
		assertEquals(2, sequences.listAllSequence().size());

		// callers at the same time never share a number
		final java.util.Set<Long> taken = java.util.Collections.synchronizedSet(new java.util.HashSet<Long>());
		Thread[] callers = new Thread[2];
		for (int t = 0; t < callers.length; t++) {
			callers[t] = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < 25; i++) {
						taken.add(sequences.getNextSequence("tickets"));
					}
				}
			});
			callers[t].start();
		}
		for (Thread caller : callers) {
			caller.join();
		}
		assertEquals(50, taken.size());
	}

	@Test
	public void serverEnvironmentReachesTheLiveFields() throws Exception {
		ServerEnvParamService environment = OTHERTestWebSystem.bean(ServerEnvParamService.class);
		assertEquals("7200000", environment.getEnvParamValue("other.core.user.login_expire_limit"));
		// The service bean is a Spring proxy, so the target is unwrapped and loginExpireLimit is
		// read by reflection to see the live value.
		Object accounts = ((Advised) OTHERTestWebSystem.bean(UserAccountService.class)).getTargetSource().getTarget();
		Field limit = accounts.getClass().getDeclaredField("loginExpireLimit");
		limit.setAccessible(true);
		assertEquals(7200000L, limit.get(accounts));
		final ServerEnvParamService env = environment;
		OTHERTestWebSystem.inTransaction(new TransactionCallback<Object>() {
			public Object doInTransaction(TransactionStatus status) {
				// Setting the parameter in a transaction updates the bean's field at once, from
				// 7200000 to 3600000.
				return env.setEnvParam("other.core.user.login_expire_limit", "3600000");
			}
		});
		assertEquals(3600000L, limit.get(accounts));
		assertEquals("3600000", environment.getEnvParamValue("other.core.user.login_expire_limit"));
		OTHERTestWebSystem.inTransaction(new TransactionCallback<Object>() {
			public Object doInTransaction(TransactionStatus status) {
				// The before-init event with a map of values puts 7200000 back into the field.
				env.triggerBeforeInitEvent(Collections.singletonMap("other.core.user.login_expire_limit", "7200000"));
				return null;
			}
		});
		assertEquals(7200000L, limit.get(accounts));
	}

	@Test
	public void accessesAreCountedAndCleared() {
		ServerAccessService access = OTHERTestWebSystem.bean(ServerAccessService.class);
		MockHttpServletRequest request = OTHERTestWebSystem.request("GET", "/");
		// Accesses are counted per client address, so the test fixes one through the forwarded
		// header.
		request.addHeader("X-Forwarded-For", "198.51.100.4");
		for (int i = 0; i < 3; i++) {
			access.access(request, "test.service");
		}
		// Three accesses exceed a limit of 2 but not a limit of 3, so the check is strictly
		// greater than.
		assertTrue(access.checkAccessExceeds(request, "test.service", 2));
		assertFalse(access.checkAccessExceeds(request, "test.service", 3));
		access.clearAccess(request, "test.service");
		// After clearAccess the count is zero, which does not exceed even a limit of 0.
		assertFalse(access.checkAccessExceeds(request, "test.service", 0));
	}

	@Test
	public void loadIndicatorsAndPatchesOfTheApplicationsRun() {
		// start makes sure the system, with its init event, has run before the load and patch
		// results are read.
		OTHERTestWebSystem.start();
		ServerLoadService load = OTHERTestWebSystem.bean(ServerLoadService.class);
		assertEquals(3, load.getServiceLoad("test-queue"));
		assertEquals(10, load.getServiceCapacity("test-queue"));
		assertTrue(load.getServiceDomainSet().contains("test-queue"));
		assertTrue(SchemaPatch.ran);
	}
}
