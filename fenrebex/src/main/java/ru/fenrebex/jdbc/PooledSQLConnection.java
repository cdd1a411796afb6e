/*
 * A connection whose close hands it back to its JdbcConnectionFactory instead of closing it.
 * closeEntry marks it closed and calls releasePooledConnection with the read-only flag given at
 * construction. destroy runs the inherited closeEntry that this class overrides.
 */
package ru.fenrebex.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import ru.fenrebex.jdbc.statpool.SQLConnectionImpl;

public class PooledSQLConnection extends SQLConnectionImpl {

	private boolean readOnly;
	/**
	 * Snapshot of the factory's getGeneration() taken at construction. Later changes on the factory are
	 * not reflected.
	 */
	private int generation;

	public PooledSQLConnection(JdbcConnectionFactory factory, Connection connection, int preparedStatementCacheSize, boolean readOnly) {
		super(factory, connection, preparedStatementCacheSize);
		this.readOnly = readOnly;
		this.generation = factory.getGeneration();
	}

	@Override
	protected void closeEntry() throws SQLException {
		setClosed();
		release();
	}

	private void release() throws SQLException {
		getConnectionFactory().releasePooledConnection(this, readOnly);
	}

	public void destroy() throws SQLException {
		super.closeEntry();
	}

	int getGeneration() {
		return generation;
	}

}
