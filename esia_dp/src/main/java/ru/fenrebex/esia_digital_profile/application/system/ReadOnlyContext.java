/*
 * A Context that opens its connection through the source's read-only connection method and turns
 * commit and rollback into no-ops. The newConnection override already takes effect in the
 * superclass constructor, because open runs there and dispatches to it.
 */
package ru.fenrebex.esia_digital_profile.application.system;

import java.sql.SQLException;

import ru.fenrebex.esia_digital_profile.application.Application;
import ru.fenrebex.jdbc.DbConnectionSource;
import ru.fenrebex.jdbc.IsolationLevel;
import ru.fenrebex.jdbc.statpool.SQLConnection;

public class ReadOnlyContext extends Context {
    public ReadOnlyContext(Application application) throws SQLException {
        super(application);
    }

    public ReadOnlyContext(Context parent) throws SQLException {
        super(parent);
    }

    public ReadOnlyContext(DbConnectionSource dbc) throws SQLException {
        super(dbc);
    }

    @Override
    SQLConnection newConnection(DbConnectionSource dbc, IsolationLevel il) throws SQLException {
        return dbc.getReadOnlySQLConnection();
    }

    @Override
    public void commit() throws SQLException {
    }

    @Override
    public void rollback() throws SQLException {
    }
}
