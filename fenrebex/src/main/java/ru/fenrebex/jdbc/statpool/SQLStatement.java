/*
 * Plain statement wrapper whose close goes to the connection, which closes it and removes it from
 * the pool.
 */
package ru.fenrebex.jdbc.statpool;

import java.sql.SQLException;
import java.sql.Statement;

final class SQLStatement extends SQLStatementBase<Statement> {

	SQLStatement(Statement st, SQLConnection con) {
		super(st, con);
	}

	@Override
	public void close() throws SQLException {
		((SQLConnection) con).closeStatement(this);
	}
}
