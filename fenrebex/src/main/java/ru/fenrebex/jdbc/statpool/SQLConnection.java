/*
 * Connection contract for the wrapper layer: besides the JDBC and listener methods, it gives the
 * factory, the innermost driver connection, and the callbacks statements use when closed.
 */
package ru.fenrebex.jdbc.statpool;

import java.sql.Connection;
import java.sql.SQLException;

import ru.fenrebex.jdbc.JdbcConnectionFactory;
import ru.fenrebex.jdbc.TransactionAware;

public interface SQLConnection extends Connection, TransactionAware {

	public JdbcConnectionFactory getConnectionFactory();

	public void closePreparedStatement(SQLPreparedStatement stmt) throws SQLException;

	public void closeStatement(SQLStatementBase<?> stmt);

	public Connection getJDBC();

}
