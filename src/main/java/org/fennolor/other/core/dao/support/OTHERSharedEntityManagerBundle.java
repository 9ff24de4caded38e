/*
 * Pairs an entity manager with the factory it came from so that both travel as one value. The
 * fields are final, so a bundle never changes after construction.
 */
package org.fennolor.other.core.dao.support;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

/**
 * An entity manager together with the factory it belongs to.
 */
public final class OTHERSharedEntityManagerBundle {

	private final EntityManager manager;
	private final EntityManagerFactory factory;

	public OTHERSharedEntityManagerBundle(EntityManager manager, EntityManagerFactory factory) {
		this.manager = manager;
		this.factory = factory;
	}

	public EntityManager getManager() {
		return manager;
	}

	public EntityManagerFactory getFactory() {
		return factory;
	}
}
