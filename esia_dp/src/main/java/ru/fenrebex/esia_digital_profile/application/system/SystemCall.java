/*
 * Runs one unit of database work, supplied as run, inside a Context and handles commit, rollback
 * and cleanup around it. When no context is passed in, it creates one from the DbConnectionSource
 * if one is set, otherwise from the Application, at the chosen isolation level. It commits that
 * context after run, rolls it back on failure and closes it. When the caller passes in a context,
 * commit, rollback and close are all skipped and the caller keeps control. An Exception from run
 * comes out as a SystemException.
 */
package ru.fenrebex.esia_digital_profile.application.system;

import java.sql.SQLException;

import ru.fenrebex.esia_digital_profile.application.Application;
import ru.fenrebex.exception.SystemException;
import ru.fenrebex.exception.UserCancelException;
import ru.fenrebex.jdbc.DbConnectionSource;
import ru.fenrebex.jdbc.IsolationLevel;

public abstract class SystemCall<T> implements Work<T> {
    /**
     * Caller-supplied context, or null when execute must create and own one; this null check
     * drives commit, rollback and release.
     */
    private final Context con;
    protected IsolationLevel isolationLevel = IsolationLevel.READ_COMMITTED;
    private DbConnectionSource dbc;
    private Application application;

    protected SystemCall(Application a, Context con) {
        this.con = con;
        this.application = a;
    }

    protected SystemCall(Application a, Context con, IsolationLevel isolationLevel) {
        this.con = con;
        this.application = a;
        this.isolationLevel = isolationLevel;
    }

    protected SystemCall(Application a) {
        this.application = a;
        this.con = null;
    }

    protected SystemCall(DbConnectionSource dbc) {
        this.dbc = dbc;
        this.con = null;
    }

    protected SystemCall(DbConnectionSource dbc, IsolationLevel isolationLevel) {
        this(dbc);
        this.isolationLevel = isolationLevel;
    }

    protected SystemCall(Application a, IsolationLevel isolationLevel) {
        this(a);
        this.isolationLevel = isolationLevel;
    }

    public static <T> T systemCall(DbConnectionSource dbc, SystemCallOperation<T> f) {
        return new SystemCall<T>(dbc) {
            @Override
            protected T run(Context con) throws SystemException, SQLException {
                return f.invoke(con);
            }
        }.execute();
    }

    public static <T> T systemCall(Application app, SystemCallOperation<T> op) {
        return systemCall(app, null, op);
    }

    public static <T> T systemCall(Application app, Context con, SystemCallOperation<T> op) {
        return new SystemCall<T>(app, con) {
            @Override
            protected T run(Context con) throws SystemException, SQLException {
                return op.invoke(con);
            }
        }.execute();
    }

    /**
     * finallyy runs after every attempt, whether it succeeds or fails, as a subclass hook.
     */
    @Override
    public final T execute() throws SystemException {
        try {
            return doExecute();
        } finally {
            finallyy();
        }
    }

    protected void finallyy() {
    }

    protected void logThrowable(Throwable t) {
    }

    /**
     * Example: with no context given, a run that throws SQLException triggers a rollback on the
     * created context. A failure of that rollback is only passed to logThrowable, the original
     * error is rethrown with the connection attached, and finally the context is closed.
     */
    private T doExecute() {
        Context con = this.con == null ? createContext() : this.con;

        try {
            T result = run(con);
            commit(con);
            return result;
        } catch (SQLException e) {
            try {
                rollback(con);
            } catch (SQLException e1) {
                logThrowable(e1);
            }
            // The connection is read here, before the finally block closes the context, after
            // which getConnection would throw.
            throw SystemException.sqlException(e, con.getConnection());
        } catch (Exception e) {
            // A UserCancelException is not logged, but it still rolls back and is rethrown
            // wrapped.
            if (!(e instanceof UserCancelException)) logThrowable(e);
            try {
                rollback(con);
            } catch (SQLException e1) {
                logThrowable(e1);
            }
            throw SystemException.systemException(e);
        } finally {
            // Only contexts created here are closed; a caller's context stays open.
            if (this.con == null) releaseContext(con);
        }
    }

    protected void releaseContext(Context con) {
        con.close();
    }

    protected Context createContext() {
        return dbc == null ? createContext(getApplication()) : createContext(dbc);
    }

    Context createContext(DbConnectionSource dbc) {
        return Context.getSystemContext(dbc, isolationLevel);
    }

    Context createContext(Application application) {
        return Context.getSystemContext(application, isolationLevel);
    }

    /**
     * These do nothing for a caller-supplied context, which leaves transaction control to the
     * caller.
     */
    protected void rollback(Context con) throws SQLException {
        if (this.con == null) con.rollback();
    }

    protected void commit(Context con) throws SQLException {
        if (this.con == null) con.commit();
    }

    protected abstract T run(Context con) throws SQLException, SystemException;

    public Application getApplication() {
        return application;
    }

}
