/*
 * Keeps the Transactional listeners registered on one SQLConnection and sends commit and rollback
 * events to them. Subscribe, remove and close change a HashMap under the object's lock and reset a
 * cached snapshot of its keys. Each notify method rebuilds that snapshot under the lock if needed,
 * then calls the listeners outside the lock. A listener can therefore subscribe or unsubscribe
 * during a callback without disturbing the loop in progress.
 */
package ru.fenrebex.jdbc;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import ru.fenrebex.jdbc.statpool.SQLConnection;

public class TransactionalManager implements TransactionAware {

	/**
	 * When true, each subscription stores an Exception holding the subscriber's stack, and the
	 * size check after a put runs.
	 */
	public static boolean DEBUG = false;

	/**
	 * Keys are the listeners; the value is that stack-holding Exception in DEBUG mode, else null.
	 * A listener subscribed twice keeps a single entry.
	 */
	private final HashMap<Transactional, Exception> transactionals = new HashMap();
	private final SQLConnection conn;

	public TransactionalManager(SQLConnection conn) {
		this.conn = conn;
	}

	@Override
	public synchronized void subscribeTransactional(Transactional t) {
		transactionals.put(t, DEBUG ? new Exception("transactional subscription error (possible memory leak)") : null);
		// Resetting the snapshot makes the next notify include the new listener.
		_transactionals = null;
		// Passes only while the size after the put is 101 to 109, so the report runs on at most
		// nine subscriptions, not on every one past the limit.
		if (DEBUG)
			if (transactionals.size() > 100 & transactionals.size() < 110)
				reportSubscribersLeak();
	}

	private void reportSubscribersLeak() {
	}

	/**
	 * Compares exact runtime classes, so a subclass instance does not match.
	 */
	public synchronized boolean isSubscribed(Class clazz) {
		for (Transactional t : transactionals.keySet()) {
			if (t.getClass() == clazz)
				return true;
		}
		return false;
	}

	/**
	 * With several listeners of the same class, which one is returned depends on HashMap iteration
	 * order; null if none matches.
	 */
	public synchronized <T extends Transactional> T getSubscribed(Class<T> clazz) {
		for (Transactional t : transactionals.keySet()) {
			if (t.getClass() == clazz)
				return (T) t;
		}
		return null;
	}

	@Override
	public synchronized void removeTransactional(Transactional t) {
		transactionals.remove(t);
		_transactionals = null;
	}
	/**
	 * A copy of the keys that every notify method reuses until subscribe, remove or close resets
	 * it to null.
	 */
	private	transient Set<Transactional> _transactionals = null;

	/**
	 * If a listener throws, the loop stops and later listeners miss this event.
	 */
	public void notifyTransactionalBeforeRollback() throws SQLException {
		final Set<Transactional> set;
		synchronized (this) {
			if (this._transactionals == null)
				this._transactionals = new HashSet(transactionals.keySet());
			set = _transactionals;
		}
		for (Transactional t : set)
			t.beforeRollback(this);
	}

	public void notifyTransactionalAfterRollback() throws SQLException {
		final Set<Transactional> set;
		synchronized (this) {
			if (this._transactionals == null)
				this._transactionals = new HashSet(transactionals.keySet());
			set = _transactionals;
		}
		for (Transactional t : set)
			t.afterRollback(this);
	}

	/**
	 * Each listener gets the driver's exception; the caller rethrows it afterwards.
	 */
	public void notifyTransactionalRollbackError(SQLException e) throws SQLException {
		final Set<Transactional> set;
		synchronized (this) {
			if (this._transactionals == null)
				this._transactionals = new HashSet(transactionals.keySet());
			set = _transactionals;
		}
		for (Transactional t : set)
			t.rollbackError(this, e);
	}

	public void notifyTransactionalBeforeCommit() throws SQLException {
		final Set<Transactional> set;
		synchronized (this) {
			if (this._transactionals == null)
				this._transactionals = new HashSet(transactionals.keySet());
			set = _transactionals;
		}
		for (Transactional t : set)
			t.beforeCommit(this);
	}

	public void notifyTransactionalAfterCommit() throws SQLException {
		final Set<Transactional> set;
		synchronized (this) {
			if (this._transactionals == null)
				this._transactionals = new HashSet(transactionals.keySet());
			set = _transactionals;
		}
		for (Transactional t : set)
			t.afterCommit(this);
	}

	public void notifyTransactionalCommitError(SQLException e) throws SQLException {
		final Set<Transactional> set;
		synchronized (this) {
			if (this._transactionals == null)
				this._transactionals = new HashSet(transactionals.keySet());
			set = _transactionals;
		}
		for (Transactional t : set)
			t.commitError(this, e);
	}

	public SQLConnection getConnection() {
		return conn;
	}

	/**
	 * Listeners do not carry over once the owning connection is closed.
	 */
	public synchronized void close() {
		transactionals.clear();
		_transactionals = null;
	}

}
