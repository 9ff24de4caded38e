package org.fennolor.other.core.dao.support;

/**
 * Keeps, per thread, which database the next statement goes to: the slave after setSlave(), the
 * master after setMaster().
 */
public final class OTHERMasterSlaveDataSourceSwitcher {

	public static final String MASTER = "master";
	public static final String SLAVE = "slave";

	private static final ThreadLocal<String> DATA_SOURCE_KEY = new ThreadLocal<String>();

	public static void setMaster() {
		DATA_SOURCE_KEY.set(MASTER);
	}

	public static void setSlave() {
		DATA_SOURCE_KEY.set(SLAVE);
	}

	public static Object getDataSource() {
		return DATA_SOURCE_KEY.get();
	}
}
