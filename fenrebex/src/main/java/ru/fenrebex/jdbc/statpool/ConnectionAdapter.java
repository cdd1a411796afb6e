/*
 * Holds one wrapped JDBC connection and forwards to it the validity check, the LOB, array and
 * struct factories, client info, schema, network timeout and abort. Statement creation,
 * transactions and close are left to subclasses, which must define them to be concrete.
 */
package ru.fenrebex.jdbc.statpool;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Passes the Connection calls SQLConnectionBase leaves alone straight to the wrapped connection,
 * without any closed check.
 */
public abstract class ConnectionAdapter<T extends Connection> implements Connection {

	/**
	 * Set once by the constructor; every forwarding method here calls it directly.
	 */
	protected final T conn;

	protected ConnectionAdapter(T conn) {
		this.conn = conn;
	}

	@Override
	public boolean isClosed() throws SQLException {
		// Reports the wrapped connection's own state, so a driver connection that has closed shows
		// as closed here too.
		return conn.isClosed();
	}

	@Override
	public Clob createClob() throws SQLException {
		return conn.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return conn.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return conn.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return conn.createSQLXML();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		// The check runs on the wrapped connection, with the timeout in seconds as JDBC defines
		// it.
		return conn.isValid(timeout);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		conn.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		conn.setClientInfo(properties);
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return conn.getClientInfo(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return conn.getClientInfo();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return conn.createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return conn.createStruct(typeName, attributes);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		conn.setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException {
		return conn.getSchema();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		conn.abort(executor);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		conn.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return conn.getNetworkTimeout();
	}

	/**
	 * This adapter itself when it is of the type asked for, otherwise whatever the wrapped
	 * connection unwraps to.
	 */
	@Override
	public <U> U unwrap(Class<U> iface) throws SQLException {
		// For example, unwrap(Connection.class) returns this adapter, while a driver-specific
		// interface falls through to conn, and the call fails there if conn does not match.
		if (iface.isInstance(this))
			return iface.cast(this);
		return conn.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Answers true in the same two cases that unwrap tries: this adapter first, then the
		// wrapped connection.
		return iface.isInstance(this) || conn.isWrapperFor(iface);
	}
}
