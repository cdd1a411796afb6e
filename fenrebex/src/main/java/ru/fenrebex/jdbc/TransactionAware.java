package ru.fenrebex.jdbc;

/**
 * Implements pattern "observer" for JDBC transactions.
 */
public interface TransactionAware {
	/**
	 * Registers a listener for this object's transaction events; removeTransactional unregisters
	 * it.
	 */
	public void subscribeTransactional(Transactional transactional);
	public void removeTransactional(Transactional transactional);
}
