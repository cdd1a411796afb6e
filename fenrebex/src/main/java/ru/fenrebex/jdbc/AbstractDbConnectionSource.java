/*
 * Base connection source whose final no-argument getSQLConnection always asks subclasses for a
 * READ_COMMITTED connection.
 */
package ru.fenrebex.jdbc;

import java.sql.SQLException;

import ru.fenrebex.jdbc.statpool.SQLConnection;

public abstract class AbstractDbConnectionSource implements
		DbConnectionSource {

	@Override
	final public SQLConnection getSQLConnection() throws SQLException {
		return getSQLConnection(IsolationLevel.READ_COMMITTED);
	}

}
