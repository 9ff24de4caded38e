/*
 * Single-connection H2 data source for a web application. Once it is given the servlet context, it
 * rewrites its JDBC URL so that file databases resolve to paths inside the deployed application.
 * Along the way it deletes a leftover lock file beside an existing database file, and it can
 * append an INIT clause that runs a script on connect. The url property must already be set when
 * setServletContext runs, and any URL not starting with jdbc:h2: throws.
 */
package org.fennolor.other.core.dao.support;

import java.io.File;

import javax.servlet.ServletContext;

import org.fennolor.other.core.utils.OTHERStringUtils;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.web.context.ServletContextAware;

public class H2DatabaseDataSource extends SingleConnectionDataSource implements ServletContextAware {

    private String initscript;

    public String getInitscript() {
        return initscript;
    }

    public void setInitscript(String initscript) {
        this.initscript = initscript;
    }

    /**
     * Only the part between the prefix and the first ';' goes through getRealPath, and the options
     * are kept. For example, jdbc:h2:file:/WEB-INF/db/app;MODE=MySQL becomes jdbc:h2:file: plus
     * the real path of /WEB-INF/db/app plus ;MODE=MySQL.
     */
    private String updateConnectionURL(ServletContext sc, String prefix, String curl) {
        int index = curl.indexOf(";");
        // no ; dependence , just file
        if (index == -1) {
            String path = sc.getRealPath(curl.substring(prefix.length()));
            // remove lock file if need 
            checkAndRemoveLockFile(path);
            return prefix + path;
        } else {
            String path = sc.getRealPath(curl.substring(prefix.length(), index));
            // remove lock file if need 
            checkAndRemoveLockFile(path);
            return prefix + path + curl.substring(index);
        }
    }

    private void checkAndRemoveLockFile(String path) {
        // The lock file is deleted only when the database file itself exists at that path.
        File dbfile = new File(path + ".h2.db");
        if (dbfile.exists()) {
            File dblockfile = new File(path + ".lock.db");
            if (dblockfile.exists()) {
                dblockfile.delete();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    @Override
    public void setServletContext(ServletContext sc) {
        // setting file encoding to utf-8
        System.setProperty("file.encoding", "UTF-8");
        // getting connection string
        String curl = getUrl();
        if (curl.startsWith("jdbc:h2:file:")) {
            // file connection pattern
            curl = updateConnectionURL(sc, "jdbc:h2:file:", curl);
        } else if (curl.startsWith("jdbc:h2:")) {
            // tcp, ssl, memory or default file connection pattern
            String surl = curl.substring("jdbc:h2:".length());
            // Server, SSL and in-memory URLs name no local file, so they keep their original form.
            if (surl.startsWith("tcp://") || surl.startsWith("ssl://") || surl.startsWith("mem")) {
                // ignore here
            } else {
                // h2 default file connection pattern
                curl = updateConnectionURL(sc, "jdbc:h2:", curl);
            }
        } else {
            throw new RuntimeException("CONNECTION_URL_INVALID");
        }
        // updating initialzation script
        if (OTHERStringUtils.isNotEmpty(initscript)) {
            File sfile = new File(sc.getRealPath(initscript));
            if (sfile.exists()) {
                // The script is added only when its file exists; a missing script leaves the URL
                // unchanged.
                curl = curl + ";INIT=runscript from '" + sfile.getAbsolutePath() + "'";
            }
        }
        // now setting parameters
        setSuppressClose(true);
        setUrl(curl);
    }
}
