/*
 * Opens an H2 file database in-process and builds a JPA entity manager factory over it for the
 * given entity packages. The constructor prepares a single-connection data source, and setFeature
 * and setTablePrefix adjust options. connect builds the factory once, getEntityManager hands out
 * managers, and close tears both down. Options are read only inside connect, so they must be set
 * before it. Each database URL can be held by one loader at a time through
 * H2LocalDatabaseLoaderManagementDriver: connect registers with it and close releases from it.
 */
package org.fennolor.other.core.dao.support;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

public class H2LocalDatabaseEntityManagerLoader {

    public static enum DBFeature {

        ENABLE_TABLE_PREFIX,
        DISABLE_TABLE_PREFIX,
        ENABLE_DDL_CREATE,
        DISABLE_DDL_CREATE,
        ENABLE_SHOW_SQL,
        DISABLE_SHOW_SQL,
    }

    /**
     * These feature flags are read only by connect; changing them afterwards has no effect on a
     * factory already built.
     */
    private boolean TABLE_PREFIX_ENABLED = true;
    private boolean DDL_CREATE_ENABLED = true; // DEFAULT IS TRUE
    private boolean DATABASE_SHOW_SQL = false; // DEFAULT FALSE

    private SingleConnectionDataSource datasource;
    private LocalContainerEntityManagerFactoryBean loader;
    private boolean loaded, closed;
    private String[] packages;
    private File dbfile;
    private String tablePrefix;

    /**
     * Returns the SingleConnectionDataSource itself, typed as its DriverManagerDataSource parent.
     */
    public DriverManagerDataSource getDataSource() {
        return datasource;
    }

    public void setTablePrefix(String prefix) {
        tablePrefix = prefix;
    }

    public void setFeature(DBFeature feature) {
        switch (feature) {
            case DISABLE_TABLE_PREFIX:
                TABLE_PREFIX_ENABLED = false;
                break;
            case ENABLE_TABLE_PREFIX:
                TABLE_PREFIX_ENABLED = true;
                break;
            case ENABLE_DDL_CREATE:
                DDL_CREATE_ENABLED = true;
                break;
            case DISABLE_DDL_CREATE:
                DDL_CREATE_ENABLED = false;
                break;
            case ENABLE_SHOW_SQL:
                DATABASE_SHOW_SQL = true;
                break;
            case DISABLE_SHOW_SQL:
                DATABASE_SHOW_SQL = false;
                break;
        }
    }

    public void connect() {
        if (datasource == null) {
            throw new IllegalArgumentException("data source is null");
        }
        // The flag is set before anything else, so a second call does nothing, even when the first
        // one threw during registration or building.
        if (!loaded) {
            // local database entity manager loader is loaded here
            loaded = true;
            // registered first, so a file in use fails before anything is built
            H2LocalDatabaseLoaderManagementDriver.registerLoader(datasource.getUrl(), this);
            // loading local database entity
            HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
            vendorAdapter.setDatabasePlatform("org.hibernate.dialect.H2Dialect");
            vendorAdapter.setDatabase(Database.H2);
            if (DATABASE_SHOW_SQL) {
                vendorAdapter.setShowSql(true);
            } else {
                vendorAdapter.setShowSql(false);
            }
            // entity database table management
            Map<String, String> jpaPropertyMap = new HashMap<String, String>();
            if (DDL_CREATE_ENABLED) {
                jpaPropertyMap.put("hibernate.hbm2ddl.auto", "update"); // auto check and create database table
                vendorAdapter.setGenerateDdl(true);
            } else {
                vendorAdapter.setGenerateDdl(false);
            }
            // checking other table prefix
            if (TABLE_PREFIX_ENABLED) {
                // An explicit prefix wins. Without one, OTHERTablePrefixSupport is used only if
                // its prefix is non-empty; otherwise Hibernate's default naming applies.
                if (OTHERStringUtils.isEmpty(tablePrefix)) {
                    // using default table prefix
                    if (OTHERStringUtils.isNotEmpty(OTHERTablePrefixSupport.getPrefix())) {
                        jpaPropertyMap.put("hibernate.ejb.naming_strategy", "org.fennolor.other.core.dao.support.OTHERTablePrefixSupport");
                    }
                } else {
                    // The prefix is stored statically on the strategy class, which Hibernate
                    // creates from the class name below, so the value set by the latest connect is
                    // the one in force.
                    H2LocalDataBaseEntityPrefixSupport.setPrefix(tablePrefix);
                    jpaPropertyMap.put("hibernate.ejb.naming_strategy", "org.fennolor.other.core.dao.support.H2LocalDataBaseEntityPrefixSupport");
                }
            }
            // main loader now
            loader = new LocalContainerEntityManagerFactoryBean();
            loader.setDataSource(datasource);
            loader.setJpaVendorAdapter(vendorAdapter);
            loader.setJpaPropertyMap(jpaPropertyMap);
            loader.setPackagesToScan(packages);
            // Called by hand because the bean is created here with new rather than by a container;
            // this is where the factory is actually built.
            loader.afterPropertiesSet();
        }
    }

    public H2LocalDatabaseEntityManagerLoader(File dbfile, String... packages) {
        if (dbfile != null) {
            this.loaded = false;
            this.closed = false;
            // suppressClose keeps the one physical connection open when JPA closes the connections
            // it is handed.
            this.datasource = new SingleConnectionDataSource();
            this.datasource.setSuppressClose(true);
            this.datasource.setAutoCommit(true);
            this.datasource.setUrl("jdbc:h2:file:" + dbfile.getPath());
            this.datasource.setDriverClassName("org.h2.Driver");
            this.packages = packages;
            this.dbfile = dbfile;
        } else {
            // If the constructor throws, finalize can still run on the half-built object; setting
            // closed to true makes its close call do nothing.
            loaded = true;
            closed = true;
            throw new NullPointerException();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    // close file
    public void close() {
        if (!closed) {
            // Set first so that repeated calls, including the one from finalize, close only once.
            closed = true;
            // maybe some exception occurs here
            try {
                if (loader != null) {
                    loader.destroy();
                }
                if (datasource != null) {
                    // Passing this loader means the entry is removed only if it belongs to this
                    // instance, for example not when this loader's own registration was refused.
                    H2LocalDatabaseLoaderManagementDriver.releaseLoader(datasource.getUrl(), this);
                    // Turning off suppressClose lets the next close reach the physical connection
                    // before destroy runs.
                    datasource.setSuppressClose(false);
                    // creating connection
                    datasource.getConnection().close();
                    // closing
                    datasource.destroy();
                }
            } catch (Exception ex) {
                OTHERWebSystemInstance.log(ex);
            }
        }
    }

    public EntityManager getEntityManager() {
        // Returns null before connect or after the factory is closed. Otherwise each call creates
        // a new EntityManager, which the caller must close.
        if (loaded) {
            if (loader.getObject().isOpen()) {
                return loader.getObject().createEntityManager();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
