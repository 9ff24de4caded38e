/*
 * Declares application lookup from a request or the current context, schema updates per
 * application, creation of isolated entity manager bundles, and entering, leaving or running
 * actions within an application context or the root context.
 */
package org.fennolor.other.core.es;

import java.util.concurrent.Callable;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpServletRequest;

import org.fennolor.other.core.dao.support.OTHERSharedEntityManagerBundle;
import org.fennolor.other.model.server.ServerApplication;
import org.springframework.scheduling.annotation.Async;

/**
 * <p>
 * Service that manages the entity isolation
 */
public interface IsolatedEntityService {

	ServerApplication getApplicationFromRequest(HttpServletRequest request);

	ServerApplication getApplicationFromRequest(HttpServletRequest request, boolean ignoreException);

	@Async
	void updateSchemaByApplication(ServerApplication application);

	@Async
	void updateSchemaByApplication(ServerApplication application, boolean publishEvent);

	OTHERSharedEntityManagerBundle getIsolatedEntityManager(String name, EntityManager entityManager,
	        EntityManagerFactory entityManagerFactory);

	void enterContext(ServerApplication application);

	void leaveContext(ServerApplication application);

	void enterRootContext();

	void leaveRootContext();

	ServerApplication getContextApplication();

	ServerApplication getContextApplication(boolean ignoreException);

	/**
	 * Each run variant takes the work as a Runnable or as a Callable whose result it returns.
	 */
	void runWithinContext(ServerApplication application, Runnable action);

	<T> T runWithinContext(ServerApplication application, Callable<T> task);

	void runWithinRootContext(Runnable action);

	<T> T runWithinRootContext(Callable<T> task);

}
