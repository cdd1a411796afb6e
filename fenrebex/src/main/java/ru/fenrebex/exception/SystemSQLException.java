/*
 * Wraps a JDBC SQLException in the DbException hierarchy and reports the wrapped exception's
 * vendor error code.
 */
package ru.fenrebex.exception;

import java.sql.SQLException;

public class SystemSQLException extends DbException {
	public SystemSQLException(SQLException cause) {
		super(cause);
	}

	public SystemSQLException(SQLException cause, String message) {
		super(cause, message);
	}

	public SystemSQLException(SQLException cause, String messageFormat, Object... args) {
		super(cause, messageFormat, args);
	}

	@Override
	public int getErrorCode() {
		// Every constructor here passes its SQLException up as the cause, which this cast relies
		// on.
		return ((SQLException)getCause()).getErrorCode();
	}
}
