/*
 * Adapts SystemCall for work that returns nothing: subclasses implement runVoid, and run calls it
 * and returns null, so commit, rollback and context handling stay those of SystemCall. The static
 * helpers wrap a SystemCallVoidOperation in an anonymous subclass and execute it once. They use
 * the caller's context when one is given, and otherwise a new context from the Application or the
 * connection source.
 */
package ru.fenrebex.esia_digital_profile.application.system;

import java.sql.SQLException;

import ru.fenrebex.esia_digital_profile.application.Application;
import ru.fenrebex.exception.SystemException;
import ru.fenrebex.jdbc.DbConnectionSource;
import ru.fenrebex.jdbc.IsolationLevel;

public abstract class SystemCallVoid extends SystemCall<Void> {

    protected SystemCallVoid(Application a) {
        super(a);
    }

    protected SystemCallVoid(DbConnectionSource cs) {
        super(cs);
    }

    protected SystemCallVoid(Application a, Context con, IsolationLevel isolationLevel) {
        super(a, con, isolationLevel);
    }

    protected SystemCallVoid(Application a, Context con) {
        super(a, con);
    }

    protected SystemCallVoid(Application a, IsolationLevel isolationLevel) {
        super(a, isolationLevel);
    }

    public static void systemCallVoid(Application app, SystemCallVoidOperation c) {
        systemCallVoid(app, null, c);
    }

    public static void systemCallVoid(Application app, Context con, SystemCallVoidOperation c) {
        new SystemCallVoid(app, con) {
            @Override
            protected void runVoid(Context con) throws SQLException, SystemException {
                c.invoke(con);
            }
        }.execute();
    }


    public static void systemCallVoid(DbConnectionSource cs, SystemCallVoidOperation c) {
        new SystemCallVoid(cs) {
            @Override
            protected void runVoid(Context con) throws SQLException, SystemException {
                c.invoke(con);
            }
        }.execute();
    }

    /**
     * Final so that subclasses cannot bypass runVoid; the null it returns is what execute yields.
     */
    @Override
    protected final Void run(Context con) throws SQLException, SystemException {
        runVoid(con);
        return null;
    }

    protected abstract void runVoid(Context con) throws SQLException, SystemException;
}
