/*
 * Thrown by JdbcFactory.setPoolEnabled(true) when a pool already exists, including on a repeat
 * initFactory with db.pool.enabled true.
 */
package ru.fenrebex.jdbc;

import ru.fenrebex.exception.SystemException;

public class PoolAlreadyInitializedException extends SystemException {

	public PoolAlreadyInitializedException(String s) {
		super(s);
	}
	public PoolAlreadyInitializedException(String s , Object...params) {
		super(s, params);
	}
	public PoolAlreadyInitializedException(Throwable e) {
		super(e);
	}

}
