/*
 * MySQL 5 dialect that adds two HQL functions and reports a deadlock error code. Each ?n in a
 * function template is replaced by the function's nth argument.
 */
package org.fennolor.other.core.dao.support;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.platform.support.DeadLockErrorCodeAware;
import org.hibernate.dialect.MySQL5Dialect;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.BooleanType;
import org.hibernate.type.StringType;

public class OTHERMYSQLDialect extends MySQL5Dialect implements DeadLockErrorCodeAware {

    public OTHERMYSQLDialect() {
        OTHERWebSystemInstance.log("system using other mysql dialect ... ");
        // For example, match_against(a, b) renders as match ( a ) against ( b in boolean mode) and
        // is typed boolean.
        registerFunction("match_against", new SQLFunctionTemplate(BooleanType.INSTANCE, "match ( ?1 ) against ( ?2 in boolean mode)"));
        registerFunction("create_fulltext_index", new SQLFunctionTemplate(StringType.INSTANCE, "create fulltext index ?1 on ?2 ( ?3 );"));
    }

    @Override
    public Set<Integer> getDeadlockErrorCodes() {
        // A new set is built on every call, so a caller changing it affects no one else.
        return new HashSet<Integer>(Arrays.asList(1213));
    }

}
