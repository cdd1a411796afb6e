package ru.fenrebex.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

public class JdbcCommand {
	
	protected Connection conn;
	protected String sql;

	public JdbcCommand(Connection conn, String sql) {
		this.conn = conn;
		this.sql = sql;
	}
	
	/**
	 * offset is the last used index; the value goes at offset+1, which is returned, e.g. offset 0
	 * sets parameter 1 and returns 1.
	 */
	public static int setParamAsObject(PreparedStatement pstmt, int offset, Object arg) throws SQLException {

		// Any java.util.Date that is not already a java.sql.Date or Timestamp is rebuilt from its
		// milliseconds as a java.sql.Timestamp, so its time of day is kept.
		if (arg instanceof Date && !(arg instanceof java.sql.Date) && !(arg instanceof java.sql.Timestamp)) {
			long time = ((Date) arg).getTime();
			arg = new java.sql.Timestamp(time);
		}

		pstmt.setObject(++offset, arg);
		return offset;
	}

	/**
	 * The base version binds nothing and returns offset unchanged.
	 */
	protected int setParameters(PreparedStatement pstmt, int offset) throws SQLException {
		return offset;
	}

	public Connection getConnection() {
		return conn;
	}
	
}
