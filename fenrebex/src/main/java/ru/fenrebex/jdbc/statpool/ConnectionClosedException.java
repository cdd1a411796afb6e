/*
 * Unchecked error thrown when a closed pooled connection is used.
 */
package ru.fenrebex.jdbc.statpool;

import ru.fenrebex.exception.SystemException;

public class ConnectionClosedException extends SystemException {

	public ConnectionClosedException(String s) {
		super(s);
	}

}
