/*
 * Builds JdbcConnectionFactory objects for a keyed commons-pool pool, keyed by ConnectionProps,
 * and refuses logins that failed recently. makeObject first checks the static bad-login map, which
 * every instance shares. It then creates a factory and calls checkAlive, and a login error code
 * records the props in the map. The map drops expired entries only after it passes
 * BAD_LOGINS_MAX_CACHESIZE. Validation asks isAlive(true); activation and passivation do nothing.
 */
package ru.fenrebex.jdbc;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.firebirdsql.gds.ISCConstants;

class JdbcConnectionFactoryPoolFactory  implements KeyedPoolableObjectFactory<ConnectionProps, JdbcConnectionFactory> {
	private static final int BAD_LOGINS_MAX_CACHESIZE = 10000;

	private static final Map<ConnectionProps, Long> _badLogins = new ConcurrentHashMap<ConnectionProps, Long>();

	/** milliseconds during which further login attempts after a failed login are rejected */
	public static int BAD_LOGINS_TIMEOUT = 45000;

	@Override
	public JdbcConnectionFactory makeObject(ConnectionProps connProps) throws Exception {
		if (!canLogin(connProps)) {
			throw new SQLException("Your user name and password are not defined. Ask your database administrator to set up a RedDatabase login.", null, ISCConstants.isc_login);
		}
		JdbcConnectionFactory f = new JdbcConnectionFactory(connProps);
		try {
			f.checkAlive();	// this should throw exception if can't login
			return f;
		} catch (SQLException e) {
			// The failed factory is closed before rethrowing, and any error from closing it is
			// dropped so the caller gets the original SQLException.
			try {
				f.closeFactory();
			} catch (Exception e1) {}
			int errorCode = e.getErrorCode();
			// login rejected: remember the props to block repeated attempts
			if ((errorCode == ISCConstants.isc_login) || (errorCode == 335545106)) {
				addBadLogin(connProps);
			}
			throw e;
		}
	}

	private void addBadLogin(ConnectionProps connProps) {
		_badLogins.put(connProps, System.currentTimeMillis());
		// Only entries older than BAD_LOGINS_TIMEOUT are removed, so the map can stay above 10000
		// while all of its entries are fresh.
		if (_badLogins.size() > BAD_LOGINS_MAX_CACHESIZE) {
			tryCleanBadLogins();
		}
	}


	private void tryCleanBadLogins() {
		// remove expired entries when the map grows too big

		long currentTime = System.currentTimeMillis();
		Iterator<Map.Entry<ConnectionProps, Long>> i = _badLogins.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<ConnectionProps, Long> e = i.next();
			Long lastLogin = e.getValue();
			if (currentTime - lastLogin > BAD_LOGINS_TIMEOUT) {
				i.remove();
			}
		}
	}

	private boolean canLogin(ConnectionProps connProps) {
		Long lastLogin = _badLogins.get(connProps);
		if (lastLogin != null) {
			// A rejected attempt refreshes the timestamp, so the block lasts until 45000 ms pass
			// with no attempts. For example, a failure at t=0 and a retry at t=30000 moves the
			// mark to 30000, and logins work again from t=75000.
			if (System.currentTimeMillis() - lastLogin < BAD_LOGINS_TIMEOUT) {
				addBadLogin(connProps);
				return false;
			}
			_badLogins.remove(connProps);
		}
		return true;
	}

	@Override
	public void destroyObject(ConnectionProps connKey, JdbcConnectionFactory jdbcConnFactory) throws Exception {
		jdbcConnFactory.closeFactory();
	}

	@Override
	public boolean validateObject(ConnectionProps connKey, JdbcConnectionFactory jdbcConnFactory) {
		return validate(jdbcConnFactory);
	}

	private boolean validate(JdbcConnectionFactory f) {
		return f.isAlive(true);
	}

	@Override
	public void activateObject(ConnectionProps connKey,	JdbcConnectionFactory jdbcConnFactory) throws Exception {
	}

	@Override
	public void passivateObject(ConnectionProps connKey, JdbcConnectionFactory jdbcConnFactory) throws Exception {
	}
}
