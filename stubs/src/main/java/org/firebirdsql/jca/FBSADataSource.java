/*
 * Stand-in for org.firebirdsql.jca.FBSADataSource of a Firebird driver build that no registry
 * serves; hands the work to Jaybird 2.2's org.firebirdsql.ds.FBSimpleDataSource.
 */
package org.firebirdsql.jca;

import java.sql.Connection;
import java.sql.SQLException;

import org.firebirdsql.ds.FBSimpleDataSource;
import org.firebirdsql.gds.impl.GDSType;

/**
 * Stand-alone (unpooled) data source: every getConnection opens a new physical connection with
 * the settings given so far.
 */
public class FBSADataSource {

    private final FBSimpleDataSource dataSource;

    public FBSADataSource(GDSType type) {
        dataSource = new FBSimpleDataSource(type);
    }

    /**
     * @param database database address in the driver's form, e.g. "localhost/3050:/path/db.fdb"
     */
    public void setDatabase(String database) {
        dataSource.setDatabase(database);
    }

    public void setRoleName(String roleName) {
        dataSource.setRoleName(roleName);
    }

    /**
     * Sets a connection property by name, e.g. "isc_dpb_process_name" or "lc_ctype".
     */
    public void setNonStandardProperty(String key, String value) {
        dataSource.setNonStandardProperty(key, value);
    }

    public void setSqlDialect(String sqlDialect) {
        dataSource.setSqlDialect(sqlDialect);
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * @return Firebird name of the connection character set, e.g. "UTF8", or null when none is set
     */
    public String getEncoding() {
        return dataSource.getEncoding();
    }

    /**
     * FBSimpleDataSource keeps no pool and no open connection, so there is nothing to release
     * here; connections it handed out are closed by their holders. The data source stays usable.
     */
    public void close() {
    }
}
