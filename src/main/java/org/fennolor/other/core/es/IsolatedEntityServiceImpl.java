/*
 * Keeps per-thread and per-request track of which server application is active, and sends JPA work
 * to an entity manager factory built for that application. Requests name an application by ID and
 * secret headers, which are checked against serverApplicationMap. Code outside a request sets the
 * thread-local holder through enterContext/leaveContext or the runWithinContext wrappers, and
 * entry and exit must pair on the same thread. updateSchemaByApplication builds a Hibernate
 * factory for each container persistence unit, with isolated tables prefixed by the application
 * ID. It registers that factory in isolatedEntityManagers before the application itself appears in
 * serverApplicationMap.
 */
package org.fennolor.other.core.es;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Table;
import javax.servlet.http.HttpServletRequest;

import org.fennolor.other.core.dao.CommonDao;
import org.fennolor.other.core.dao.support.OTHEREhCacheProvider;
import org.fennolor.other.core.dao.support.OTHERSharedEntityManagerBundle;
import org.fennolor.other.core.dao.support.OTHERTablePrefixSupport;
import org.fennolor.other.core.dao.support.OTHERTransactionManager;
import org.fennolor.other.core.system.OTHERWebSystemInitializeEvent;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.utils.OTHERMapUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.core.utils.OTHERWebUtils;
import org.fennolor.other.model.server.ServerApplication;
import org.fennolor.other.platform.server.ServerApplicationReadyEvent;
import org.aspectj.lang.annotation.Aspect;
import org.hibernate.cfg.DefaultNamingStrategy;
import org.hibernate.ejb.Ejb3Configuration;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.orm.jpa.EntityManagerFactoryInfo;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.orm.jpa.SharedEntityManagerCreator;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Spring calls setApplicationContext at startup; updateSchemaByApplication needs that context to
 * find the EntityManagerFactoryInfo beans.
 */
@Aspect
@Service("isolatedEntityService")
public class IsolatedEntityServiceImpl implements IsolatedEntityService,
	ApplicationContextAware, ApplicationListener<OTHERWebSystemInitializeEvent>,
	InitializingBean {

	/**
	 * Registered applications keyed by app ID. An entry is put here only after
	 * updateSchemaByApplication has built every unit's factory for it, so header lookups reject an
	 * application until then.
	 */
	protected final static Map<String, ServerApplication> serverApplicationMap = new ConcurrentHashMap<String, ServerApplication>();

	/**
	 * The only settings carried from each container persistence unit into a per-application
	 * configuration, and each is copied only when non-empty.
	 */
	private final static String[] jpaPropertiesToCopy = new String[] {
		"hibernate.dialect",
		"hibernate.show_sql",
		"hibernate.cache.use_query_cache",
		"hibernate.cache.use_second_level_cache"
	};

	@Autowired
	private CommonDao<ServerApplication> serverApplicationDao;

	@Autowired
	OTHERTransactionManager otherTransactionManager;

	private ApplicationContext applicationContext;

	/**
	 * The thread's active application. A value with id 0 counts as the root context and makes
	 * lookups fall back to the request or the default factory. It holds one value, not a stack.
	 */
	public final static ThreadLocal<ServerApplication> temporateContextHolder = new ThreadLocal<ServerApplication>();
	/**
	 * Maps persistence unit name to app ID to that application's manager and factory bundle.
	 */
	public final static Map<String, Map<String, OTHERSharedEntityManagerBundle>> isolatedEntityManagers = new ConcurrentHashMap<String, Map<String, OTHERSharedEntityManagerBundle>>();

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
		throws BeansException {
		this.applicationContext = applicationContext;
	}

	/**
	 * A non-root application in the thread holder wins. Otherwise, including when the holder holds
	 * the root value, the request headers decide.
	 */
	public static ServerApplication getContextApplicationFromLocalServerRequest(
		HttpServletRequest request, boolean ignoreException) {
		ServerApplication currentApplication = temporateContextHolder.get();
		if (currentApplication != null && currentApplication.getId() != 0) {
			return currentApplication;
		} else {
			return getApplicationFromLocalServerRequest(request,
				ignoreException);
		}
	}

	/**
	 * Uses the ID and secret headers, or the system's own appID and appSecret when either header
	 * is empty, and checks them against serverApplicationMap. A null request or empty system
	 * credentials give null even when ignoreException is false. An unknown ID or mismatched secret
	 * throws unless ignoreException is set. Example: headers "a1"/"s1" with "a1" registered under
	 * secret "s2" throw "App Secret Error".
	 */
	public static ServerApplication getApplicationFromLocalServerRequest(
		HttpServletRequest request, boolean ignoreException) {
		if (request == null) {
			return null;
		}
		String appID = request
			.getHeader(ServerApplicationContextUtils.ApplicationIDRequestHeader);
		String appSecret = request
			.getHeader(ServerApplicationContextUtils.ApplicationSecretRequestHeader);
		if (OTHERStringUtils.isEmpty(appID)
			|| OTHERStringUtils.isEmpty(appSecret)) {
			// With no system credentials there is nothing to fall back on, so the caller gets no
			// application rather than an error.
			if (OTHERStringUtils.isEmpty(OTHERWebSystemInstance.appID)
				|| OTHERStringUtils.isEmpty(OTHERWebSystemInstance.appSecret)) {
				return null;
			} else {
				if (serverApplicationMap
					.containsKey(OTHERWebSystemInstance.appID)) {
					ServerApplication application = serverApplicationMap
						.get(OTHERWebSystemInstance.appID);
					if (application.getAppSecret().equals(
						OTHERWebSystemInstance.appSecret)) {
						return application;
					} else {
						if (ignoreException) {
							return null;
						} else {
							throw new RuntimeException("App Secret Error");
						}
					}
				} else {
					if (ignoreException) {
						return null;
					} else {
						throw new RuntimeException("Not A Valid Application");
					}
				}
			}
		} else {
			if (serverApplicationMap.containsKey(appID)) {
				ServerApplication application = serverApplicationMap.get(appID);
				if (application.getAppSecret().equals(appSecret)) {
					return application;
				} else {
					if (ignoreException) {
						return null;
					} else {
						throw new RuntimeException("App Secret Error");
					}
				}
			} else {
				if (ignoreException) {
					return null;
				} else {
					throw new RuntimeException("Not A Valid Application");
				}
			}
		}
	}

	@Override
	public ServerApplication getApplicationFromRequest(
		HttpServletRequest request, boolean ignoreException) {
		return getApplicationFromLocalServerRequest(request, ignoreException);
	}

	@Override
	public ServerApplication getApplicationFromRequest(
		HttpServletRequest request) {
		return getApplicationFromRequest(request, false);
	}

	/**
	 * Returns a new object on each call with only the system's appID and appSecret set. It goes to
	 * the default factory only if those credentials are empty or no bundle exists under the system
	 * appID.
	 */
	public ServerApplication getRootApplication() {
		ServerApplication rootApplication = new ServerApplication();
		rootApplication.setAppID(OTHERWebSystemInstance.appID);
		rootApplication.setAppSecret(OTHERWebSystemInstance.appSecret);
		return rootApplication;
	}

	/**
	 * A non-root holder value is logged and replaced by the root. A root value already present is
	 * kept, so repeated entry changes nothing, but a single leaveRootContext clears it.
	 */
	@Override
	public void enterRootContext() {
		ServerApplication currentApplication = temporateContextHolder.get();
		if (currentApplication != null && currentApplication.getId() != 0) {
			OTHERWebSystemInstance
				.log("YOU ENTERED ROOT CONTEXT TWICE IN ONE THREAD : "
					+ currentApplication.getId());
		}
		if (currentApplication == null || currentApplication.getId() != 0) {
			temporateContextHolder.set(getRootApplication());
		}
	}

	/**
	 * Same precedence as getContextApplicationFromLocalServerRequest, but uses the request bound
	 * to the current thread.
	 */
	@Override
	public ServerApplication getContextApplication(boolean ignoreException) {
		ServerApplication currentApplication = temporateContextHolder.get();
		if (currentApplication != null && currentApplication.getId() != 0) {
			return currentApplication;
		} else {
			return getApplicationFromRequest(
				OTHERWebUtils.getContextHttpRequest(), ignoreException);
		}
	}

	@Override
	public ServerApplication getContextApplication() {
		return getContextApplication(false);
	}

	/**
	 * Opens a new transaction on the main manager and sets the thread context. It begins a
	 * resource-local transaction on the application's manager only if none is active. Any
	 * exception from the callable, begin or commit is logged and yields null, and the context is
	 * left in the finally block.
	 */
	@Override
	public <Tp> Tp runWithinContext(final ServerApplication application,
		final Callable<Tp> callable) {
		TransactionTemplate template = new TransactionTemplate(
			otherTransactionManager);
		template
			.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
		// The unchecked cast is needed because TransactionCallback is used raw, so execute returns
		// Object.
		return (Tp) template.execute(new TransactionCallback() {
			@Override
			public Object doInTransaction(TransactionStatus status) {
				enterContext(application);
				try {
					EntityManager entityManager = getIsolatedEntityManagerByApplication(application);
					// the root's manager already runs in the transaction begun above
					boolean ownTransaction = !entityManager.getTransaction().isActive();
					if (ownTransaction) {
						entityManager.getTransaction().begin();
					}
					Object result = callable.call();
					if (ownTransaction) {
						entityManager.getTransaction().commit();
					}
					return result;
				} catch (Throwable ex) {
					OTHERWebSystemInstance.log(ex);
				} finally {
					leaveContext(application);
				}
				return null;
			}
		});
	}

	/**
	 * Falls back to the main factory's transactional manager when the application lacks an ID or
	 * secret. It also falls back when no bundle is registered for its app ID under the main
	 * persistence unit name. Otherwise it uses the bundle's factory.
	 */
	private EntityManager getIsolatedEntityManagerByApplication(
		ServerApplication application) {
		if (application == null
			|| OTHERStringUtils.isEmpty(application.getAppID())
			|| OTHERStringUtils.isEmpty(application.getAppSecret())) {
			return EntityManagerFactoryUtils
				.getTransactionalEntityManager(otherTransactionManager
					.getEntityManagerFactory());
		} else {
			OTHERSharedEntityManagerBundle sharedEntityManagerBundle = getIsolatedEntityManager(
				otherTransactionManager.getPersistenceUnitName(), application);
			if (sharedEntityManagerBundle == null) {
				return EntityManagerFactoryUtils
					.getTransactionalEntityManager(otherTransactionManager
						.getEntityManagerFactory());
			}
			return EntityManagerFactoryUtils
				.getTransactionalEntityManager(sharedEntityManagerBundle
					.getFactory());
		}
	}

	/**
	 * The resource-local transaction is opened only where the manager has none running yet.
	 * Failures are logged and not rethrown.
	 */
	@Override
	public void runWithinContext(final ServerApplication application,
		final Runnable runnable) {
		TransactionTemplate template = new TransactionTemplate(
			otherTransactionManager);
		template
			.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
		template.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(
				TransactionStatus status) {
				enterContext(application);
				try {
					EntityManager entityManager = getIsolatedEntityManagerByApplication(application);
					boolean ownTransaction = !entityManager.getTransaction().isActive();
					if (ownTransaction) {
						entityManager.getTransaction().begin();
					}
					runnable.run();
					if (ownTransaction) {
						entityManager.getTransaction().commit();
					}
				} catch (Throwable ex) {
					OTHERWebSystemInstance.log(ex);
				} finally {
					leaveContext(application);
				}
			}
		});
	}

	/**
	 * Only a holder value with id 0 may be removed here. An empty holder or a non-root application
	 * throws.
	 */
	@Override
	public void leaveRootContext() {
		// TODO: Warning! local http thread must be prevented to be enter into
		// context twice or more! countering may be introduced.
		ServerApplication currentApplication = temporateContextHolder.get();
		if (currentApplication == null) {
			throw new RuntimeException(
				"YOU MUST NOT LEAVE CONTEXT TWICE IN ONE THREAD");
		} else if (currentApplication.getId() == 0) {
			temporateContextHolder.remove();
		} else {
			throw new RuntimeException(
				"YOU MUST LEAVE ROOT CONTEXT IN CONTEXT");
		}
	}

	/**
	 * A null application means root. Re-entering the same id keeps the holder. A different id is
	 * logged and overwrites the holder, so the earlier application is replaced rather than
	 * stacked.
	 */
	@Override
	public void enterContext(ServerApplication application) {
		if (application != null) {
			ServerApplication currentApplication = temporateContextHolder.get();
			if (currentApplication != null
				&& currentApplication.getId() != application.getId()) {
				OTHERWebSystemInstance
					.log("YOU ENTERED CONTEXT TWICE IN ONE THREAD : "
						+ currentApplication.getId());
			}
			if (currentApplication == null
				|| currentApplication.getId() != application.getId()) {
				temporateContextHolder.set(application);
			}
		} else {
			enterRootContext();
		}
	}

	/**
	 * Removes the holder only when its id matches the given application; a null argument goes to
	 * leaveRootContext. Removal clears the holder, so an outer context entered earlier on the same
	 * thread is not restored.
	 */
	@Override
	public void leaveContext(ServerApplication application) {
		if (application != null) {
			// TODO: Warning! local http thread must be prevented to be enter
			// into context twice or more! countering may be introduced.
			ServerApplication currentApplication = temporateContextHolder
				.get();
			if (currentApplication == null) {
				throw new RuntimeException(
					"YOU MUST NOT LEAVE CONTEXT TWICE IN ONE THREAD");
			} else if (application == null
				|| currentApplication.getId() != application.getId()) {
				throw new RuntimeException(
					"YOU MUST NOT LEAVE THE SAME CONTEXT");
			} else {
				temporateContextHolder.remove();
			}
		} else {
			leaveRootContext();
		}
	}

	/**
	 * Synchronized lookup with no fallback. It returns null when the unit has no isolated managers
	 * or the app ID has none, which lets getIsolatedEntityManagerByApplication choose the default
	 * factory.
	 */
	public synchronized OTHERSharedEntityManagerBundle getIsolatedEntityManager(
		String persistenceUnit, ServerApplication contextApplication) {
		Map<String, OTHERSharedEntityManagerBundle> managers = isolatedEntityManagers
			.get(persistenceUnit);
		if (managers == null) {
			return null;
		}
		if (managers.containsKey(contextApplication.getAppID())) {
			return managers.get(contextApplication.getAppID());
		} else {
			return null;
		}
	}

	@Override
	public void runWithinRootContext(final Runnable runnable) {
		runWithinContext(getRootApplication(), runnable);
	}

	@Override
	public <Tp> Tp runWithinRootContext(final Callable<Tp> callable) {
		return runWithinContext(getRootApplication(), callable);
	}

	/**
	 * Checks, in order, whether the unit has isolated managers, then the thread holder, the
	 * request headers and the system credentials. Each fallback wraps the supplied manager and
	 * factory. There is no ignoreException switch: header credentials that are unknown or carry
	 * the wrong secret throw.
	 */
	@Override
	public OTHERSharedEntityManagerBundle getIsolatedEntityManager(
		String persistenceUnit, EntityManager manager,
		EntityManagerFactory factory) {
		if (isolatedEntityManagers.containsKey(persistenceUnit)) {
			Map<String, OTHERSharedEntityManagerBundle> managers = isolatedEntityManagers
				.get(persistenceUnit);

			// firstly, read application in temporateContextHolder
			ServerApplication contextApplication = temporateContextHolder.get();
			if (contextApplication != null) {
				// A root holder value has id 0 and no credentials, so the caller's own manager and
				// factory are used.
				if (contextApplication.getId() == 0
					&& OTHERStringUtils.isEmpty(contextApplication.getAppID())
					&& OTHERStringUtils.isEmpty(contextApplication
						.getAppSecret())) {
					return new OTHERSharedEntityManagerBundle(manager, factory);
				} else {
					if (managers.containsKey(contextApplication.getAppID())) {
						return managers.get(contextApplication.getAppID());
					} else {
						throw new RuntimeException("Not A Valid Application");
					}
				}
			} else {

				// use application in request
				HttpServletRequest request = OTHERWebUtils
					.getContextHttpRequest();
				if (request != null) {
					String appID = request
						.getHeader(ServerApplicationContextUtils.ApplicationIDRequestHeader);
					String appSecret = request
						.getHeader(ServerApplicationContextUtils.ApplicationSecretRequestHeader);
					// Only an empty ID header triggers the system-credential fallback. An ID sent
					// with an empty or missing secret goes on to the secret check below.
					if (OTHERStringUtils.isEmpty(appID)) {
						if (OTHERStringUtils
							.isEmpty(OTHERWebSystemInstance.appID)
							|| OTHERStringUtils
								.isEmpty(OTHERWebSystemInstance.appSecret)) {
							return new OTHERSharedEntityManagerBundle(manager,
								factory);
						} else {
							if (serverApplicationMap
								.containsKey(OTHERWebSystemInstance.appID)) {
								ServerApplication application = serverApplicationMap
									.get(OTHERWebSystemInstance.appID);
								if (application
									.getAppSecret()
									.equals(OTHERWebSystemInstance.appSecret)) {
									return managers
										.get(OTHERWebSystemInstance.appID);
								} else {
									throw new RuntimeException(
										"Not A Valid Application");
								}
							} else {
								// An unregistered system appID falls back to the supplied manager
								// instead of throwing.
								return new OTHERSharedEntityManagerBundle(
									manager, factory);
							}
						}
					} else {
						if (serverApplicationMap.containsKey(appID)) {
							ServerApplication application = serverApplicationMap
								.get(appID);
							if (application.getAppSecret().equals(appSecret)) {
								if (managers.containsKey(appID)) {
									return managers.get(appID);
								} else {
									throw new RuntimeException(
										"Not A Valid Application");
								}
							} else {
								throw new RuntimeException(
									"App Secret Error");
							}
						} else {
							throw new RuntimeException(
								"Not A Valid Application");
						}
					}
				} else {
					return new OTHERSharedEntityManagerBundle(manager,
						factory);
				}
			}
		} else {
			return new OTHERSharedEntityManagerBundle(manager, factory);
		}
	}

	@Override
	public void onApplicationEvent(OTHERWebSystemInitializeEvent event) {
	}

	@Override
	public void afterPropertiesSet() throws Exception {
	}

	/**
	 * Naming strategy for one application's configuration. Tables of entities not marked
	 * IsolatedEntity stay shared and get "other_" unless listed in
	 * OTHERTablePrefixSupport.tableExcludes; every other table gets the app prefix. Example: with
	 * prefix "a1_", shared table "user" becomes "other_user", and isolated "order" becomes "a1_"
	 * plus the default strategy's name for "order".
	 */
	@SuppressWarnings("deprecation")
	private final class IsolatedEntityTablePrefixSupport extends
		DefaultNamingStrategy {

		private String prefix;
		private List<String> noIsolatedEntityTable;

		public IsolatedEntityTablePrefixSupport(String prefix,
			List<String> noIsolatedEntityTable) {
			this.prefix = prefix;
			this.noIsolatedEntityTable = noIsolatedEntityTable;
		}

		@Override
		public String tableName(String tableName) {
			// Matching is by the exact @Table name collected in updateSchemaByApplication.
			if (noIsolatedEntityTable.contains(tableName)) {
				if (OTHERTablePrefixSupport.tableExcludes.contains(tableName)) {
					return tableName;
				} else {
					return "other_" + tableName;
				}
			} else {
				return prefix + super.tableName(tableName);
			}
		}
	}

	/**
	 * Runs asynchronously and publishes no ServerApplicationReadyEvent.
	 */
	@Override
	@Async
	public void updateSchemaByApplication(ServerApplication application) {
		updateSchemaByApplication(application, false);
	}

	/**
	 * Synchronized, so schema builds run one at a time. It does nothing unless
	 * application.isValid() is true.
	 */
	@Override
	@Async
	public synchronized void updateSchemaByApplication(
		ServerApplication application, boolean publishEvent) {
		if (application.isValid()) {
			Map<String, EntityManagerFactoryInfo> beansOfType = applicationContext
				.getBeansOfType(EntityManagerFactoryInfo.class);
			// Builds one configuration per container persistence unit and reuses that unit's data
			// source, so the per-application tables sit in the same database.
			for (EntityManagerFactoryInfo factory : beansOfType.values()) {
				Ejb3Configuration newHibernateCfg = new Ejb3Configuration();
				List<String> noIsolatedEntityTable = new ArrayList<String>();
				newHibernateCfg.setDataSource(factory.getDataSource());
				for (String propertyName : jpaPropertiesToCopy) {
					String propertyValue = factory.getPersistenceUnitInfo()
						.getProperties().getProperty(propertyName);
					if (OTHERStringUtils.isNotEmpty(propertyValue)) {
						newHibernateCfg.setProperty(propertyName,
							propertyValue);
					}
				}
				// Set unconditionally, so every per-application factory uses OTHEREhCacheProvider.
				newHibernateCfg
					.setProperty("hibernate.cache.provider_class",
						OTHEREhCacheProvider.class.getName());
				for (String managedClassName : factory
					.getPersistenceUnitInfo().getManagedClassNames()) {
					try {
						// A class that fails to load or be added is logged by name and skipped
						// while the others still go in. An @Entity without @Table makes
						// getAnnotation return null, so it is logged and left out as well.
						Class<?> clz = Class.forName(managedClassName);
						if (clz.isAnnotationPresent(Entity.class)
							&& !clz.isAnnotationPresent(IsolatedEntity.class)) {
							// Each non-isolated entity's table name is recorded so the naming
							// strategy keeps it shared instead of prefixing it.
							noIsolatedEntityTable.add(clz
								.getAnnotation(Table.class).name());
						}
						newHibernateCfg.addAnnotatedClass(clz);
					} catch (Exception ex) {
						OTHERWebSystemInstance.log(managedClassName);
						OTHERWebSystemInstance.log(ex);
					}
				}
				// The prefix is the app ID plus an underscore, so app ID "a1" gives "a1_".
				newHibernateCfg
					.setNamingStrategy(new IsolatedEntityTablePrefixSupport(
						application.getAppID() + "_", noIsolatedEntityTable));

				try {
					// the settings' connection provider closes the connection it opens
					SchemaExport export = new SchemaExport(
						newHibernateCfg.getHibernateConfiguration(),
						newHibernateCfg.buildSettings());
					SchemaUpdate update = new SchemaUpdate(
						newHibernateCfg.getHibernateConfiguration(),
						newHibernateCfg.buildSettings());
					// The update runs first, altering existing tables and printing its statements.
					// The export call then runs only the create phase, with no drop, and both
					// prints and executes it.
					update.execute(true, true);
					OTHERWebSystemInstance
						.log("executing schema update for app "
							+ application.getAppID() + " finished");
					export.execute(true, true, false, true);
					OTHERWebSystemInstance
						.log("executing schema export for app "
							+ application.getAppID() + " finished");
				} catch (Throwable ex) {
					// schema failures are only logged so the application keeps running
					OTHERWebSystemInstance.log(ex);
				}

				// The factory is built even when the schema step failed.
				EntityManagerFactory newFactory = newHibernateCfg
					.buildEntityManagerFactory();

				OTHERSharedEntityManagerBundle bundle = new OTHERSharedEntityManagerBundle(
					SharedEntityManagerCreator
						.createSharedEntityManager(newFactory), newFactory);

				// Stored under the container unit's name and the app ID, which is where both
				// isolated-manager lookups search.
				OTHERMapUtils.addObjectToMappedMapTree(isolatedEntityManagers,
					factory.getPersistenceUnitInfo().getPersistenceUnitName(),
					application.getAppID(), bundle, true);
			}
			// The event goes out before the application is put into serverApplicationMap, so
			// listeners cannot yet resolve it from request headers.
			if (publishEvent) {
				applicationContext.publishEvent(new ServerApplicationReadyEvent(
					this, application));
			}
			// TODO: Be sure that all other sub functions requiring this map
			// should wait for this process done instead of a run and be
			// finished immediately, otherwise error may appear.
			serverApplicationMap.put(application.getAppID(), application);
		}
	}
}
