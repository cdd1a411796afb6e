/*
 * Callback that receives an open JDBC connection and returns one result.
 */
package ru.fenrebex.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface ExternalCall<T> {
	
	T call(Connection connection) throws SQLException;

}
