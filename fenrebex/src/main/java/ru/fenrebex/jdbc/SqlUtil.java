package ru.fenrebex.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SqlUtil {
	public static Long getNextId(Connection con, String seqName) throws SQLException {
		// seqName is placed into the SQL text, not bound, so it must be a valid generator name.
		// Returns null when no row comes back.
		return new JdbcQuery<Long>(con, "select gen_id("+seqName+", 1) from rdb$database") {
			@Override
			protected Long processResult(ResultSet rs) throws SQLException {
				return rs.next() ? rs.getLong(1) : null;
			}
		}.execute();
	}

	/**
	 * Uses String.split semantics, so trailing empty strings are dropped.
	 */
	public static String[] parseBatch(String script, String regexp) {
		return script.split(regexp);
	}
}
