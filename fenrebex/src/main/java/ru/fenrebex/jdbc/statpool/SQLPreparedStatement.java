/*
 * Prepared statement wrapper that keeps its last result set and, on close, hands itself to the
 * connection's closePreparedStatement, which releases it to the statement pool.
 */
package ru.fenrebex.jdbc.statpool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class SQLPreparedStatement extends SQLPreparedStatementBase implements PreparedStatement {

	private ResultSet rs;

	SQLPreparedStatement(PreparedStatement st, String sql, SQLConnection con) throws SQLException {
		super(st, sql, con);
		// Checked after the super constructor runs, so null or empty SQL fails only here.
		if (sql == null || sql.length() == 0)
			throw new SQLException("Empty sql");
	}

	public static SQLPreparedStatement getSQLPreparedStatement(PreparedStatement st, String sql, SQLConnection con) throws SQLException {
		return new SQLPreparedStatement(st, sql, con);
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		// Closing the previous result set first leaves at most one open per statement.
		closeResultSet();
		return rs = super.executeQuery();
	}

	@Override
	public final void close() throws SQLException {
		closeResultSet();
		((SQLConnection) con).closePreparedStatement(this);
	}

	private void closeResultSet() throws SQLException {
		// Close errors are ignored; the field is cleared only when the set was still open.
		if (rs != null && !rs.isClosed()) {
			try {
				rs.close();
			} catch (SQLException ex) {
			}
			rs = null;
		}
	}
}
