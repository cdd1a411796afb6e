/*
 * Base unchecked exception that keeps its own message field, so getMessage returns what a
 * constructor or setMessage stored rather than the Throwable's own text. The format-style
 * constructors run String.format only when arguments are given. The static factories return an
 * existing SystemException unchanged, send SQLExceptions to FbUtil.processException and wrap any
 * other throwable.
 */
package ru.fenrebex.exception;

import java.sql.Connection;
import java.sql.SQLException;

import ru.fenrebex.jdbc.FbUtil;

public class SystemException extends RuntimeException {
	private String message;
	
	public SystemException(String msg) {
		super(msg);
		message = msg;
	}

	public SystemException(String format, Object... params) {
		this(formatMessage(format, params));
	}

	/**
	 * With no arguments the format is returned untouched, so a literal text such as "50%" does not
	 * make String.format throw.
	 */
	private static String formatMessage(String format, Object... params) {
		return params != null && params.length > 0 
				? String.format(format, params) : format;
	}
	
	public SystemException(Throwable cause) {
		super(cause);
		// Copies the cause's message, so a null cause throws NullPointerException here.
		message = cause.getMessage();
	}

	public SystemException(Throwable e, String message) {
		super(message, e);
		this.message = message;
	}

	public SystemException(Throwable e, String message, Object...params) {
		this(e, formatMessage(message, params));
	}
	
	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public static SystemException sqlException(SQLException e, Connection conn) {
		return FbUtil.processException(conn, e);
	}

	public static SystemException systemException(Throwable e) {
	    if (e instanceof SystemException) {
	        return (SystemException) e;
	    } else {
            return new SystemException(e, e.getMessage());
	    }
    }

    /**
     * A SystemException passes through and defaultMessage is ignored for it; an SQLException goes
     * through sqlException with a null connection; for anything else a null defaultMessage falls
     * back to the cause's message.
     */
    public static SystemException systemException(Throwable e, String defaultMessage) {
        if (e instanceof SystemException) {
            return (SystemException) e;
        } else {
            if (e instanceof SQLException) {
                return sqlException((SQLException)e, null);
            } else {
                return new SystemException(e, defaultMessage == null ? e.getMessage() : defaultMessage);
            }
        }
    }
}
