/*
 * Naming strategy that puts one static prefix before each table name produced by its parent, so
 * the last setPrefix call applies to every instance.
 */
package org.fennolor.other.core.dao.support;

import org.hibernate.cfg.ImprovedNamingStrategy;

public class H2LocalDataBaseEntityPrefixSupport extends ImprovedNamingStrategy {

    private static String prefix;

    public static String getPrefix() {
        return prefix;
    }

    public static void setPrefix(String prefix) {
        H2LocalDataBaseEntityPrefixSupport.prefix = prefix;
    }

    @Override
    public String tableName(String tableName) {
        return prefix + super.tableName(tableName);
    }
}
