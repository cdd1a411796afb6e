/*
 * Callbacks around a transaction's commit and rollback, each given the TransactionalManager
 * involved. The error callbacks also receive the SQLException, and any callback may throw
 * SQLException.
 */
package ru.fenrebex.jdbc;

import java.sql.SQLException;

public interface Transactional {
	public void beforeCommit(TransactionalManager transactionalManager) throws SQLException;
	public void afterCommit(TransactionalManager transactionalManager) throws SQLException;
	public void commitError(TransactionalManager transactionalManager, SQLException e) throws SQLException;
	public void beforeRollback(TransactionalManager transactionalManager) throws SQLException;
	public void afterRollback(TransactionalManager transactionalManager) throws SQLException;
	public void rollbackError(TransactionalManager transactionalManager, SQLException e) throws SQLException;
}
