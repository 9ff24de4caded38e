/*
 * Hibernate naming strategy that prefixes every table name with the fixed "other_" unless the
 * incoming name is listed in tableExcludes, which is checked before any name conversion.
 */
package org.fennolor.other.core.dao.support;

import java.util.ArrayList;
import java.util.List;

import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.hibernate.cfg.DefaultNamingStrategy;

public final class OTHERTablePrefixSupport extends DefaultNamingStrategy {

    private static String prefix = "other_";
    public static List<String> tableExcludes = new ArrayList<String>();

    public static List<String> getTableExcludes() {
        return tableExcludes;
    }

    public static void setTableExcludes(List<String> tableExcludes) {
        OTHERTablePrefixSupport.tableExcludes = tableExcludes;
    }

    public static String getPrefix() {
        return prefix;
    }

    /**
     * Only logs a message; the prefix stays "other_".
     */
    public void setPrefix(String prefix) {
        OTHERWebSystemInstance.log("setting other table prefix is deprecated, we use other_ prefix");
    }

    @Override
    public String tableName(String tableName) {
        // For example, with "audit" excluded, tableName("audit") returns "audit", while any other
        // name gets "other_" before the parent's result.
        if (tableExcludes.contains(tableName)) {
            return tableName;
        }
        return prefix + super.tableName(tableName);
    }

}
