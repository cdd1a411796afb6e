/*
 * Abstract decorator over a JDBC Connection held in the inherited conn field. Each delegating
 * method first calls checkClosed, which does nothing here, then forwards to conn. Statement
 * creation goes through hooks. Every createStatement result passes through afterCreateStatement.
 * Every prepareStatement overload first asks beforeCreatePreparedStatement for an existing
 * statement, creates one from conn only when that returns null, and passes the result to
 * afterCreatePreparedStatement. prepareCall goes straight to conn with no hooks. Most methods are
 * final, so subclasses change behaviour only through the hooks, checkClosed, closeEntry, close,
 * commit and the rollbacks.
 */
package ru.fenrebex.jdbc.statpool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Map;

public abstract class SQLConnectionBase<T extends Connection> extends ConnectionAdapter<T> {

	protected SQLConnectionBase(T connection) {
		super(connection);
	}

	/**
	 * Follows conn down through every SQLConnectionBase layer and returns the first connection of
	 * another type. For example, wrapper A over wrapper B over a driver connection returns the
	 * driver connection.
	 */
	public final Connection getJDBC() {
		Connection res = conn;
		while (res instanceof SQLConnectionBase)
			res = ((SQLConnectionBase) res).conn;
		return res;
	}

	/**
	 * Goes down one layer only, unlike getJDBC.
	 */
	public T getConnection() {
		return conn;
	}

	/**
	 * Null makes the caller create a fresh statement from conn; a non-null statement is used in
	 * its place, which lets a subclass hand back a cached one.
	 */
	protected PreparedStatement beforeCreatePreparedStatement(String sql) throws SQLException {
		return null;
	}

	/**
	 * Every overload here passes ex as null. The returned statement is what the caller of
	 * prepareStatement receives, so a subclass can wrap or register it here.
	 */
	protected PreparedStatement afterCreatePreparedStatement(PreparedStatement st, String sql,
			SQLException ex) throws SQLException {
		return st;
	}

	/**
	 * Sees every Statement from the three createStatement overloads, and its return value is what
	 * the caller gets.
	 */
	protected Statement afterCreateStatement(Statement st) {
		return st;
	}

	/**
	 * Calls are allowed after close unless a subclass overrides this to throw.
	 */
	protected void checkClosed() throws SQLException {
	};

	/**
	 * When the wrapped object is also a SQLStatementBase, its closeEntry is used instead of close;
	 * a null conn is skipped.
	 */
	protected void closeEntry() throws SQLException {
		if (conn != null) {
			if (conn instanceof SQLStatementBase)
				((SQLStatementBase) conn).closeEntry();
			else
				conn.close();
		}
	};

	@Override
	public void close() throws SQLException {
		checkClosed();
		conn.close();
	}

	@Override
	public final Statement createStatement() throws SQLException {
		checkClosed();
		return afterCreateStatement(conn.createStatement());
	}

	@Override
	public final CallableStatement prepareCall(String sql) throws SQLException {
		checkClosed();
		return conn.prepareCall(sql);
	}

	@Override
	public final String nativeSQL(String sql) throws SQLException {
		checkClosed();
		return conn.nativeSQL(sql);
	}

	@Override
	public final void setAutoCommit(boolean autoCommit) throws SQLException {
		checkClosed();
		conn.setAutoCommit(autoCommit);
	}

	@Override
	public final boolean getAutoCommit() throws SQLException {
		checkClosed();
		return conn.getAutoCommit();
	}

	/**
	 * Not final, so a subclass can notify listeners around the commit; rollback and
	 * rollback(Savepoint) are open for the same reason.
	 */
	@Override
	public void commit() throws SQLException {
		checkClosed();
		conn.commit();
	}

	@Override
	public void rollback() throws SQLException {
		checkClosed();
		conn.rollback();
	}

	@Override
	public final DatabaseMetaData getMetaData() throws SQLException {
		checkClosed();
		return conn.getMetaData();
	}

	@Override
	public final void setReadOnly(boolean readOnly) throws SQLException {
		checkClosed();
		conn.setReadOnly(readOnly);
	}

	@Override
	public final boolean isReadOnly() throws SQLException {
		checkClosed();
		return conn.isReadOnly();
	}

	@Override
	public final void setCatalog(String catalog) throws SQLException {
		checkClosed();
		conn.setCatalog(catalog);
	}

	@Override
	public final String getCatalog() throws SQLException {
		checkClosed();
		return conn.getCatalog();
	}

	@Override
	public final void setTransactionIsolation(int level) throws SQLException {
		checkClosed();
		conn.setTransactionIsolation(level);
	}

	@Override
	public final int getTransactionIsolation() throws SQLException {
		checkClosed();
		return conn.getTransactionIsolation();
	}

	@Override
	public final SQLWarning getWarnings() throws SQLException {
		checkClosed();
		return conn.getWarnings();
	}

	@Override
	public final void clearWarnings() throws SQLException {
		checkClosed();
		conn.clearWarnings();
	}

	@Override
	public final Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		checkClosed();
		return afterCreateStatement(conn.createStatement(resultSetType, resultSetConcurrency));
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		checkClosed();
		// The hook receives only the SQL text, so resultSetType and resultSetConcurrency apply
		// only when a new statement is created here. A reused statement keeps the settings it was
		// first made with.
		PreparedStatement st = beforeCreatePreparedStatement(sql);
		if (st == null)
			st = conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
		return afterCreatePreparedStatement(st, sql, null);
	}

	@Override
	public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		checkClosed();
		return conn.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public final Map<String, Class<?>> getTypeMap() throws SQLException {
		checkClosed();
		return conn.getTypeMap();
	}

	@Override
	public final void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		checkClosed();
		conn.setTypeMap(map);
	}

	@Override
	public final void setHoldability(int holdability) throws SQLException {
		checkClosed();
		conn.setHoldability(holdability);
	}

	@Override
	public final int getHoldability() throws SQLException {
		checkClosed();
		return conn.getHoldability();
	}

	@Override
	public final Savepoint setSavepoint() throws SQLException {
		checkClosed();
		return conn.setSavepoint();
	}

	@Override
	public final Savepoint setSavepoint(String name) throws SQLException {
		checkClosed();
		return conn.setSavepoint(name);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		checkClosed();
		conn.rollback(savepoint);
	}

	@Override
	public final void releaseSavepoint(Savepoint savepoint) throws SQLException {
		checkClosed();
		conn.releaseSavepoint(savepoint);
	}

	@Override
	public final Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		checkClosed();
		return afterCreateStatement(conn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		checkClosed();
		PreparedStatement st = beforeCreatePreparedStatement(sql);
		if (st == null)
			st = conn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		return afterCreatePreparedStatement(st, sql, null);
	}

	@Override
	public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		checkClosed();
		return conn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		checkClosed();
		PreparedStatement st = beforeCreatePreparedStatement(sql);
		if (st == null)
			st = conn.prepareStatement(sql, autoGeneratedKeys);
		return afterCreatePreparedStatement(st, sql, null);
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		checkClosed();
		PreparedStatement st = beforeCreatePreparedStatement(sql);
		if (st == null)
			st = conn.prepareStatement(sql, columnIndexes);
		return afterCreatePreparedStatement(st, sql, null);
	}

	@Override
	public final PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		checkClosed();
		PreparedStatement st = beforeCreatePreparedStatement(sql);
		if (st == null)
			st = conn.prepareStatement(sql, columnNames);
		return afterCreatePreparedStatement(st, sql, null);
	}

	@Override
	public final PreparedStatement prepareStatement(String sql) throws SQLException {
		checkClosed();
		PreparedStatement st = beforeCreatePreparedStatement(sql);
		if (st == null)
			st = conn.prepareStatement(sql);
		return afterCreatePreparedStatement(st, sql, null);
	}
}
