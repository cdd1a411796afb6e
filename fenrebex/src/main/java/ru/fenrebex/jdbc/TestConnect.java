/*
 * Opens a connection factory against a local Firebird database, checks that it responds, and
 * prints the result of JdbcQuery.exists for a query on arm_bo_config.
 */
package ru.fenrebex.jdbc;

import java.sql.SQLException;
import java.util.Properties;

public class TestConnect {
	public static void main(String[] args) throws SQLException {
		testConnect();
	}

	private static void testConnect() throws SQLException {
		Properties info = new Properties();
		String url = "jdbc:firebirdsql:localhost:armbodb?lc_ctype=WIN1251";
		info.put("db.user", "sysdba");
		info.put("db.password", "masterkey");
		info.put("db.url", url);
		info.put("db.auth.plain", true);
		JdbcConnectionFactory cf = JdbcConnectionFactory.createConnectionFactory(info, "Test Connect");
		try {
			cf.checkAlive();
			System.out.println(JdbcQuery.exists(cf.getSQLConnection(IsolationLevel.READ_COMMITTED), "select id from arm_bo_config"));
		} finally {
			// Closing in finally releases the factory even when the liveness check or the query
			// throws.
			cf.close();
		}
	}
}
