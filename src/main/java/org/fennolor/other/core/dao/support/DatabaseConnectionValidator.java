/*
 * Checks whether database credentials work by loading a JDBC driver, opening a connection from a
 * URL pattern, running one query and reporting whether it returned a row. Every failure, from a
 * missing driver class to any SQLException, yields false instead of an exception. The connection
 * is closed on every path.
 */
package org.fennolor.other.core.dao.support;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.fennolor.other.core.utils.OTHERStringUtils;

public class DatabaseConnectionValidator {

    public final static DatabaseConnectionValidator MYSQL = new DatabaseConnectionValidator("com.mysql.jdbc.Driver", "jdbc:mysql://{3}/{2}", "select now();");

    /**
     * Holds the SQL query run against the new connection, not a URL.
     */
    private String testurl;
    private String driverClassName;
    private String connectionStringPattern;

    private DatabaseConnectionValidator(String driver, String connectionStringPattern, String testurl) {
        this.driverClassName = driver;
        this.connectionStringPattern = connectionStringPattern;
        this.testurl = testurl;
    }

    public boolean isValidConnection(String username, String password, String database) {
        return isValidConnection(username, password, database, "localhost");
    }

    public boolean isValidConnection(String username, String password, String database, String host) {
        try {
            Class.forName(driverClassName);
        } catch (ClassNotFoundException ex) {
            return false;
        }
        Connection conn = null;
        try {
            // create connection
            conn = DriverManager.getConnection(OTHERStringUtils.formatOtherParameterString(connectionStringPattern, new String[]{username, password, database, host}), username, password);
            // check if connection available
            if (conn.isClosed()) {
                return false;
            }
            Statement statement = conn.createStatement();
            ResultSet rs = statement.executeQuery(testurl);
            // One row is enough to count the connection as usable; an empty result counts as
            // failure.
            if (rs.next()) {
                rs.close();
                return true;
            } else {
                rs.close();
                return false;
            }
        } catch (SQLException ex) {
            return false;
        } finally {
            // closing the connection also closes its statement and result set
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                // the check's answer stands
            }
        }
    }
}
