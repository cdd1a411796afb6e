/*
 * Pooled connection that adds a StatementPool and a TransactionalManager to a driver connection.
 * Prepared statements are looked up in the pool by SQL text, wrapped as SQLPreparedStatement when
 * new, and registered. Plain statements are wrapped as SQLStatement. Both kinds route their close
 * back here. A new instance counts as closed, so setOpened must run before use, or checkClosed
 * throws. Commit and rollback notify listeners before and after the driver call, or on error.
 * Close runs once: it rolls back any open transaction, drops listeners, empties the pool and
 * closes the driver connection.
 */
package ru.fenrebex.jdbc.statpool;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;

import org.firebirdsql.jdbc.FBConnection;

import ru.fenrebex.jdbc.JdbcConnectionFactory;
import ru.fenrebex.jdbc.Transactional;
import ru.fenrebex.jdbc.TransactionalManager;
import ru.fenrebex.utils.ErrorLogger;

public class SQLConnectionImpl extends SQLConnectionBase<Connection> implements Serializable, SQLConnection {

	private static final boolean DEBUG = false;

	public void clearStatPool() throws SQLException {
		statPool.killCache();
	}

	public SQLConnectionImpl(JdbcConnectionFactory factory, Connection connection, int preparedStatementCacheSize) {
		super(connection);
		this.statPool = new StatementPool(preparedStatementCacheSize);
		this.tm = new TransactionalManager(this);
		this.factory = factory;
	}
	private final TransactionalManager tm;
	/**
	 * Starts true, so calls fail until setOpened.
	 */
	private final AtomicBoolean isConnectionClosed = new AtomicBoolean(true);
	private final StatementPool statPool;
	private SQLException notClosedException;
	private JdbcConnectionFactory factory;

	public void setOpened() {
		// The exception captures the stack of the code that opened the connection; finalize logs
		// it if the object is collected while still open.
		notClosedException = new SQLException("SQLConnection was not closed explicitly");
		isConnectionClosed.set(false);
	}

	protected void setClosed() throws SQLException {
		// The innermost connection must be a Firebird FBConnection or the cast fails. The rollback
		// here goes straight to the driver, so listeners are not notified.
		FBConnection fbConn = (FBConnection) getJDBC();
		if (fbConn.inTransaction())
			fbConn.rollback();
		tm.close();
		notClosedException = null;
		isConnectionClosed.set(true);
	}

	@Override
	public void closeStatement(final SQLStatementBase<?> stmt) {
		// Errors are logged rather than thrown, so a failing statement close never reaches the
		// caller of Statement.close.
		try {
			stmt.closeEntry();
			statPool.removeStatement(stmt);
		} catch (Exception ex) {
			ErrorLogger.logError("", ex);
		}
	}

	@Override
	public void closePreparedStatement(SQLPreparedStatement stmt) throws SQLException {
		statPool.releasePreparedStatement(stmt);
	}

	@Override
	protected PreparedStatement beforeCreatePreparedStatement(String sql) throws SQLException {
		return statPool.getPreparedStatement(sql);
	}

	@Override
	protected PreparedStatement afterCreatePreparedStatement(PreparedStatement st, String sql, SQLException ex) throws SQLException {
		if (ex != null) {
			ErrorLogger.logWarn("BAD SQL:\r\n" + sql);
			throw ex;
		}
		if (!(st instanceof SQLPreparedStatement))
			st = SQLPreparedStatement.getSQLPreparedStatement(st, sql, this);
		// Registers every statement returned, including one just taken from the pool.
		statPool.addPrepareStatement((SQLPreparedStatement) st, sql);
		return st;
	}

	@Override
	protected Statement afterCreateStatement(Statement st) {
		final SQLStatement wrapper;
		// The caller receives the wrapper, so its close comes back to closeStatement.
		statPool.addStatement(wrapper = new SQLStatement(st, this));
		return wrapper;
	}

	@Override
	public void commit() throws SQLException {
		checkClosed();
		// Any exception from beforeCommit stops the commit. If the driver commit fails, listeners
		// get commitError and the same exception is rethrown. afterCommit runs only on success.
		tm.notifyTransactionalBeforeCommit();
		try {
			conn.commit();
		} catch (SQLException e) {
			tm.notifyTransactionalCommitError(e);
			throw e;
		}
		tm.notifyTransactionalAfterCommit();
	}

	@Override
	public void rollback() throws SQLException {
		checkClosed();
		tm.notifyTransactionalBeforeRollback();
		try {
			conn.rollback();
		} catch (SQLException e) {
			tm.notifyTransactionalRollbackError(e);
			throw e;
		}
		tm.notifyTransactionalAfterRollback();
	}

	@Override
	protected final void checkClosed() {
		if (isConnectionClosed.get())
			throw new ConnectionClosedException("Connection already closed");
	}

	@Override
	protected void closeEntry() throws SQLException {
		// Order matters: roll back and drop listeners, then empty the statement cache, then close
		// the driver connection, the last two even when the rollback fails.
		try {
			setClosed();
		} finally {
			clearStatPool();
			super.closeEntry();
		}
	}

	@Override
	public final void close() throws SQLException {
		// Only the first close after setOpened continues; repeated or concurrent calls return at
		// once.
		if (!isConnectionClosed.compareAndSet(false, true))
			return;
		statPool.checkUsedStatements();
		closeEntry();
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Closed if either this wrapper's flag or the driver says so.
		return isConnectionClosed.get() || conn.isClosed();
	}

	/**
	 * Starting at con, walks getConnection layers down to the first SQLConnection, which may be
	 * con itself. Throws IllegalAccessError if con is not a wrapper or no layer is an
	 * SQLConnection.
	 */
	public static SQLConnection getSQLConnection(Connection con) {
		if (con instanceof SQLConnectionBase) {
			Connection _con = con;
			while (_con != null && !(_con instanceof SQLConnection))
				_con = ((SQLConnectionBase) _con).getConnection();
			if (_con == null)
				throw new IllegalAccessError();
			return (SQLConnection) _con;
		}
		throw new IllegalAccessError();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (!isConnectionClosed.get())
			if (notClosedException == null)
				ErrorLogger.logWarn("Connection not closed correctly.");
			else
				ErrorLogger.logError("Connection not closed correctly.", notClosedException);
	}

	// SQLConnection ---------->
	@Override
	public void subscribeTransactional(final Transactional t) {
		// Subscribing needs an open connection; removal works in any state.
		checkClosed();
		tm.subscribeTransactional(t);
	}

	@Override
	public void removeTransactional(Transactional t) {
		tm.removeTransactional(t);
	}
	// <---------- SQLConnection

	@Override
	public JdbcConnectionFactory getConnectionFactory() {
		return this.factory;
	}

	public SQLException getNotClosedException() {
		return notClosedException;
	}
}
