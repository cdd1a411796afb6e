/*
 * Contract for getting SQLConnection objects at a chosen isolation level or read-only, plus an
 * identifying key and the ConnectionProps; being AutoCloseable, it works with try-with-resources.
 */
package ru.fenrebex.jdbc;

import java.sql.SQLException;

import ru.fenrebex.jdbc.statpool.SQLConnection;

public interface DbConnectionSource extends AutoCloseable {

	SQLConnection getSQLConnection(IsolationLevel isolationLevel)
			throws SQLException;

	SQLConnection getSQLConnection() throws SQLException;

	SQLConnection getReadOnlySQLConnection() throws SQLException;

	@Override
	void close() throws SQLException;

	String getDbKey();
	
	ConnectionProps getConnectionProps();
}
