/*
 * Entity manager factory bean whose one override only delegates to its parent, so it builds the
 * factory exactly as LocalContainerEntityManagerFactoryBean does.
 */
package org.fennolor.other.core.dao.support;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;

public class OTHERHibernateEntityManagerFactoryBean extends LocalContainerEntityManagerFactoryBean {

    @Override
    protected EntityManagerFactory createNativeEntityManagerFactory() throws PersistenceException {
        return super.createNativeEntityManagerFactory();
    }

}
