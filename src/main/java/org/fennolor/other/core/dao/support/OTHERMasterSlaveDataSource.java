/*
 * Routes each connection request to master or slave using a key read from
 * OTHERMasterSlaveDataSourceSwitcher on every call. afterPropertiesSet requires a master and makes
 * it the default. It maps the key "slave" to the slave, or to the master when no slave is set.
 */
package org.fennolor.other.core.dao.support;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.fennolor.other.core.data.exception.OTHERACLException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class OTHERMasterSlaveDataSource extends AbstractRoutingDataSource implements InitializingBean {

    private DataSource master;
    private DataSource slave;

    public DataSource getMaster() {
        return master;
    }

    public void setMaster(DataSource master) {
        this.master = master;
    }

    public DataSource getSlave() {
        return slave;
    }

    public void setSlave(DataSource slave) {
        this.slave = slave;
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return OTHERMasterSlaveDataSourceSwitcher.getDataSource();
    }

    @Override
    public void afterPropertiesSet() {
        if (master == null) {
            throw new OTHERACLException("MASTER_NOT_FOUND");
        }
        // Keys with no entry, including null, fall back to this default under Spring's default
        // lenient lookup.
        setDefaultTargetDataSource(master);
        Map<Object, Object> slaveDataSourceMap = new HashMap<Object, Object>();
        if (slave == null) {
            slaveDataSourceMap.put("slave", master);
        }else{
            slaveDataSourceMap.put("slave", slave);
        }
        setTargetDataSources(slaveDataSourceMap);
        // Must run after both the default and the target map are set, since the parent resolves
        // them here.
        super.afterPropertiesSet();
    }
}
