/*
 * Runs a caller-supplied ExternalCall against the database described by its ConnectionProps, with
 * a new JdbcConnectionFactory and connection for each execution. After the callback returns, the
 * transaction is committed or rolled back as requested. Nested finally blocks then close the
 * connection and then the factory. Only the props and the isolation level persist between calls.
 */
package ru.fenrebex.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Выполняет SQL-запрос в другой БД.
 * 
 * Основной метод:
 * 
 * <code>T execute(ExternalCall call, boolean commit/rollback)</code>
 * 
 *
 */
public class ExternalQuery<T> {
	
	private IsolationLevel isolationLevel;
	private ConnectionProps connProps;

	public ExternalQuery(String dbURL, String user, String password) {
		this(dbURL, user, password, null);
	}
	
	public ExternalQuery(String dbURL, String user, String password, String ip) {
		this(dbURL, user, password, IsolationLevel.READ_COMMITTED, ip);
	}
	
	public ExternalQuery(String dbURL, String user, String password,
			IsolationLevel isolationLevel, String ip) {
	    this(dbURL, user, password, null, isolationLevel, ip);
	}
	
	public ExternalQuery(ConnectionProps connProps, IsolationLevel isolationLevel) {
	    this.connProps = connProps;
	    // A null isolation level falls back to READ_COMMITTED.
	    this.isolationLevel = isolationLevel != null ? isolationLevel : IsolationLevel.READ_COMMITTED;
	}
	
	public ExternalQuery(String dbURL, String user, String password, String role, IsolationLevel isolationLevel, String ip) {
	    // Builds props with mfAuth and plain both false, process name "External Query", the
	    // factory's default lock timeout and no client MAC or DNS.
	    this(new ConnectionProps(dbURL, user, password, null, role, false, false, "External Query", ip, null, null, JdbcConnectionFactory.ISC_LOCK_TIMEOUT, false, null, null), isolationLevel);
	}

	private T executeQuery(ExternalCall<T> call, boolean commit) throws SQLException {
        // Without props nothing is opened, and null is returned instead of an error.
        if (connProps == null)
            return null;

		JdbcConnectionFactory factory = new JdbcConnectionFactory(connProps);
		try {
			Connection connection = factory.newConnection(isolationLevel);
			try {
                // If the callback throws, neither commit nor rollback runs here; the finally
                // blocks still close the connection and the factory.
                T result = call.call(connection);
                // With commit false, the work is rolled back here.
                if (commit)
                    connection.commit();
                else
                    connection.rollback();
                return result;
            } finally {
                connection.close();
            }
        } finally {
            factory.close();
        }
	}
	
	public T execute(ExternalCall<T> call, boolean commit) throws SQLException {
	    return executeQuery(call, commit);
	}
	
}
