/*
 * Wraps database failures as an unchecked SystemException whose getErrorCode reports the vendor
 * error code of an SQLException cause.
 */
package ru.fenrebex.exception;

import java.sql.SQLException;

public class DbException extends SystemException {

	public DbException(String msg) {
		super(msg);
	}

	public DbException(Throwable cause) {
		super(cause);
	}

	public DbException(Exception e, String message) {
		super(e, message);
	}
	
	public DbException(Exception e, String message, Object...params) {
		super(e, message, params);
	}
	
	/**
	 * Returns 0 when there is no cause or the cause is not an SQLException, so a zero can mean
	 * either case.
	 */
	public int getErrorCode() {
		Throwable c = getCause();
		if (c != null && c instanceof SQLException)
			return ((SQLException) c).getErrorCode();
		return 0;
	}
	
		
}
