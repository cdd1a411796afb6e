package ru.fenrebex.jdbc;

import java.sql.SQLException;

/**
 * Slots, intended for some initial settings depend on connection context
 *
 */
public interface ConnectionListener {
	
	/**
	 * Receives the factory so settings can depend on its connection context.
	 */
	void onDatabaseConnect(JdbcConnectionFactory factory) throws SQLException;

}
