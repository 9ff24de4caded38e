/*
 * Provides thin factories for a Spring JdbcTemplate and a MiniConnectionPoolManager pool. Helpers
 * render arrays and collections as comma-separated, single-quoted lists for splicing into SQL
 * text, such as an IN clause.
 */
package org.fennolor.other.core.utils;

import biz.source_code.miniConnectionPoolManager.MiniConnectionPoolManager;

import java.util.Collection;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;

import org.fennolor.other.core.memory.OTHERStringBuilder;
import org.springframework.jdbc.core.JdbcTemplate;

public class OTHERDatabaseAccessUtils {
  public static JdbcTemplate createTemplateFromDataSource(DataSource ds) {
    return new JdbcTemplate(ds);
  }

  public static JdbcTemplate createTemplateFromDataSource(DataSource ds, boolean lazy) {
    // lazy is JdbcTemplate's lazy-init flag, which defers setting up its exception translator.
    return new JdbcTemplate(ds, lazy);
  }
  
  public static MiniConnectionPoolManager createConnectionPool(ConnectionPoolDataSource conn, int number) {
    // number is passed to the pool manager as its connection limit.
    return new MiniConnectionPoolManager(conn, number);
  }
  
  /**
   * Renders each value quoted and comma-separated, so {1, 2, 3} gives "'1','2','3'"; a null or
   * empty array returns the builder with nothing appended.
   */
  public static String convertArrayToString(long[] coll) {
    OTHERStringBuilder osb = new OTHERStringBuilder();
    if (coll == null || coll.length == 0)
      return osb.toString();
    boolean first = true;
    for (Object col : coll) {
      if (first)
        first = false;
      else
        osb.append(",");
      osb.append("'");
      osb.append(col);
      osb.append("'");
    }
    return osb.toString();
  }
  public static String convertArrayToString(Object[] coll) {
    OTHERStringBuilder osb = new OTHERStringBuilder();
    if (coll == null || coll.length == 0)
      return osb.toString();
    boolean first = true;
    for (Object col : coll) {
      if (first)
        first = false;
      else
        osb.append(",");
      osb.append("'");
      // 单引号转义, 防止注入
      osb.append(col.toString().replace("'", "''"));
      osb.append("'");
    }
    return osb.toString();
  }

  /**
   * Renders the same way as the Object[] overload, in the collection's iteration order.
   */
  public static <Tp> String convertCollectionToString(Collection<Tp> coll) {
    OTHERStringBuilder osb = new OTHERStringBuilder();
    if (coll == null || coll.isEmpty())
      return osb.toString();
    boolean first = true;
    for (Object col : coll) {
      if (first)
        first = false;
      else
        osb.append(",");
      osb.append("'");
      // 单引号转义, 防止注入
      osb.append(col.toString().replace("'", "''"));
      osb.append("'");
    }
    return osb.toString();
  }

}
