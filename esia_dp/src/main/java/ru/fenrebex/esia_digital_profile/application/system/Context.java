/*
 * Wraps one SQL connection together with its isolation level, client connection details and closed
 * state, and is what SystemCall hands to operations. A context either opens and owns a connection
 * from a DbConnectionSource such as the application's connection factory, adopts one it is given,
 * or borrows its parent's: getConnection falls back to the parent when the context has no
 * connection of its own. close shuts only connections the context owns, and after close
 * getConnection throws. The static getSystemContext and getReadOnlyContext factories wrap checked
 * SQLExceptions in SystemException.
 */
package ru.fenrebex.esia_digital_profile.application.system;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.concurrent.atomic.AtomicLong;

import org.firebirdsql.management.UserManager;

import ru.fenrebex.esia_digital_profile.application.Application;
import ru.fenrebex.exception.SystemException;
import ru.fenrebex.jdbc.ConnectionProps;
import ru.fenrebex.jdbc.DbConnectionSource;
import ru.fenrebex.jdbc.IsolationLevel;
import ru.fenrebex.jdbc.JdbcConnectionFactory;
import ru.fenrebex.jdbc.TransactionalManager;
import ru.fenrebex.jdbc.statpool.SQLConnection;

public class Context {

    private static final boolean DEBUG = false;
    /**
     * Counter shared by all instances; each new context takes the next value as its contextId,
     * starting at 1.
     */
    private static final AtomicLong contextIds = new AtomicLong(0);

    private final long contextId = contextIds.incrementAndGet();
    /**
     * Set only when createConnection opened conn; it decides whether close shuts the connection or
     * only drops the reference.
     */
    private boolean ownsConnection = false;
    private SQLConnection conn;
    private ConnectionProps connectionProps;
    private Application application;
    private IsolationLevel isolationLevel = IsolationLevel.READ_COMMITTED;
    private volatile boolean closed;
    private Savepoint savepoint;
    /**
     * Copied from the parent by the child constructor, so a child shares its parent's
     * TransactionalManager.
     */
    TransactionalManager tm;

    /**
     * Source of the connection whenever conn is null; see getConnection.
     */
    private Context parentContext;

    /**
     * Adopts conn without calling open, so ownsConnection stays false and close leaves the
     * connection open. Only this constructor sets connectionProps, which the client and user
     * getters below read.
     */
    public Context(Application application, SQLConnection conn, ConnectionProps connectionProps) {
        this.application = application;
        this.conn = conn;
        this.connectionProps = connectionProps;
    }

    public Context(Application application) throws SQLException {
        this(application, IsolationLevel.READ_COMMITTED);
    }

    public Context(Application application, IsolationLevel il) throws SQLException {
        this(application, application.getConnectionFactory(), il);
    }

    /**
     * open calls createConnection, which goes through the overridable newConnection, so a subclass
     * such as ReadOnlyContext already chooses the connection kind here, during construction.
     */
    public Context(Application application, JdbcConnectionFactory factory, IsolationLevel il) throws SQLException {
        this.application = application;
        this.isolationLevel = il;
        open(factory);
    }

    public Context(DbConnectionSource dbc) throws SQLException {
        this(dbc, IsolationLevel.READ_COMMITTED);
    }

    /**
     * application stays null for contexts built only from a connection source.
     */
    public Context(DbConnectionSource dbc, IsolationLevel isolationLevel) throws SQLException {
        this.isolationLevel = isolationLevel;
        open(dbc);
    }

    /**
     * A null conn leaves open with no source to create one from, and it throws a
     * NullPointerException.
     */
    public Context(Application app, SQLConnection conn) {
        this.conn = conn;
        this.application = app;
        open(null);
    }

    /**
     * With a null conn, open finds the parent's connection through getConnection and creates
     * nothing, so the child does not own it and closing the child leaves the parent's connection
     * open. The parent must still be open, because getConnection on a closed parent throws.
     */
    public Context(Context con, SQLConnection conn) {
        this.conn = conn;
        parentContext = con;
        tm = con.tm;
        application = con.getApplication();
        open(null);
    }

    public Context(Context con) {
        this(con, null);
    }

    public static Context getSystemContext(Application application) {
        return getSystemContext(application, IsolationLevel.READ_COMMITTED);
    }

    public static Context getSystemContext(DbConnectionSource dbc, IsolationLevel isolationLevel) {
        try {
            return new Context(dbc, isolationLevel);
        } catch (SQLException e) {
            throw new SystemException(e);
        }
    }

    public static Context getSystemContext(Application application, IsolationLevel il) {
        try {
            return new Context(application, il);
        } catch (SQLException e) {
            throw new SystemException(e);
        }
    }

    public Savepoint getSavepoint() {
        return savepoint;
    }

    public void setSavepoint(Savepoint savepoint) {
        this.savepoint = savepoint;
    }

    public UserManager getUserManager() {
        return connectionProps.getUserManager();
    }

    public String getClientIP() {
        return connectionProps.getClientIP();
    }

    public String getClientMAC() {
        return connectionProps.getClientMAC();
    }

    public String getClientDNS() {
        return connectionProps.getClientDNS();
    }

    public String getClientHost() {
        return connectionProps.getClientHost();
    }

    public Integer getClientPort() {
        return connectionProps.getClientPort();
    }

    void setIsLdap(boolean isLdap) {
        connectionProps.setIsLdap(isLdap);
    }

    public boolean isLdapUser() {
        return connectionProps.getIsLdap();
    }

    public String getUserName() {
        return connectionProps.getUsername();
    }

    /**
     * A second call returns at once. Errors closing an owned connection are ignored, conn is
     * nulled either way, and from then on getConnection throws.
     */
    public synchronized void close() {
        if (closed) return;

        if (ownsConnection) {
            try {
                if (conn != null) conn.close();
            } catch (Exception ignored) {
            }
        }
        conn = null;
        closed = true;
    }

    public final Application getApplication() {
        return application;
    }

    /**
     * Opens a connection only when neither this context nor any parent has one; a SQLException
     * from the source becomes a SystemException.
     */
    private synchronized void open(DbConnectionSource dbc) {
        // Reset first because getConnection, called next, throws on a closed context.
        closed = false;
        if (getConnection() == null)
            try {
                createConnection(dbc);
            } catch (SQLException e) {
                throw new SystemException(e);
            }
    }

    private void createConnection(DbConnectionSource dbc) throws SQLException {
        ownsConnection = true;
        if (dbc == null) throw new NullPointerException("Null connection source");
        conn = newConnection(dbc, isolationLevel);
    }

    /**
     * Hook that picks the connection kind; ReadOnlyContext overrides it to ask for a read-only
     * connection and ignore il.
     */
    SQLConnection newConnection(DbConnectionSource dbc, IsolationLevel il) throws SQLException {
        return dbc.getSQLConnection(il);
    }

    /**
     * Throws SystemException once the context is closed. Otherwise it walks up the parent chain to
     * the first context with its own connection, and returns null if no context in the chain has
     * one.
     */
    public SQLConnection getConnection() {
        checkClosed();
        if (conn == null && parentContext != null) return parentContext.getConnection();
        return conn;
    }

    private void checkClosed() {
        if (isClosed()) throw new SystemException("Context already closed");
    }

    public boolean isClosed() {
        return closed;
    }

    public void commit() throws SQLException {
        getConnection().commit();
    }

    public void rollback() throws SQLException {
        getConnection().rollback();
    }

    public static Context getReadOnlyContext(Context parent) {
        try {
            return new ReadOnlyContext(parent);
        } catch (SQLException e) {
            throw SystemException.sqlException(e, null);
        }
    }

    public static Context getReadOnlyContext(DbConnectionSource dbc) {
        try {
            return new ReadOnlyContext(dbc);
        } catch (SQLException e) {
            throw SystemException.sqlException(e, null);
        }
    }

    /**
     * Application.getReadOnlyContext lazily creates and returns the shared read-only context, so
     * the usual result is a child that borrows that connection; closing the child leaves the
     * shared connection open.
     */
    public static Context getReadOnlyContext(Application application) {
        Context parentCon = application.getReadOnlyContext();
        if (parentCon != null) return getReadOnlyContext(parentCon);
        try {
            return new ReadOnlyContext(application);
        } catch (SQLException e) {
            throw SystemException.sqlException(e, null);
        }
    }

}
