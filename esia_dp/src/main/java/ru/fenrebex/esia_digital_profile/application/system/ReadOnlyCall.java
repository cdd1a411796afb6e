/*
 * A SystemCall whose self-made context is read-only and whose commit and rollback do nothing, so a
 * run never ends a transaction. When built from an Application, the context is a child of the
 * application's shared read-only context, so releasing it after the call keeps that shared
 * connection open.
 */
package ru.fenrebex.esia_digital_profile.application.system;

import java.sql.SQLException;

import ru.fenrebex.esia_digital_profile.application.Application;
import ru.fenrebex.exception.SystemException;
import ru.fenrebex.jdbc.DbConnectionSource;

public abstract class ReadOnlyCall<T> extends SystemCall<T> {

    protected ReadOnlyCall(Application a, Context con) {
        super(a, con);
    }

    protected ReadOnlyCall(Application a) {
        this(a, null);
    }

    protected ReadOnlyCall(DbConnectionSource dbc) {
        super(dbc);
    }

    @Override
    protected void commit(Context con) throws SQLException {
    }

    @Override
    protected void rollback(Context con) throws SQLException {
    }

    @Override
    Context createContext(DbConnectionSource dbc) {
        return Context.getReadOnlyContext(dbc);
    }

    @Override
    Context createContext(Application application) {
        return Context.getReadOnlyContext(application);
    }

    /**
     * Runs f once in a new read-only context and returns its result; execute wraps failures as
     * SystemException.
     */
    public static <T> T readOnlyCall(Application app, SystemCallOperation<T> f) {
        return new ReadOnlyCall<T>(app) {
            @Override
            protected T run(Context con) throws SystemException, SQLException {
                return f.invoke(con);
            }
        }.execute();
    }

}
