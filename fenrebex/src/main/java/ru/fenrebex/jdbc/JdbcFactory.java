/*
 * Keeps one process-wide instance that hands out JdbcConnectionFactory objects. They come from a
 * GenericKeyedObjectPool keyed by ConnectionProps, or are created directly when pooling is off or
 * the caller declines it. initFactory must run first: it creates the instance and copies the
 * db.pool.* settings into fields. Enabling pooling copies those fields into a new pool that uses
 * this class as its object factory. Borrowed factories sit in openedFactories until
 * closeConnectionFactory returns them, and pool-created factories sit per key in makedKeyFactories
 * until the pool destroys them.
 */
package ru.fenrebex.jdbc;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.firebirdsql.gds.ISCConstants;

import ru.fenrebex.exception.SystemException;
import ru.fenrebex.utils.ErrorLogger;
import ru.fenrebex.utils.TypeConverter;

public class JdbcFactory extends JdbcConnectionFactoryPoolFactory {
	private static JdbcFactory _instance;

	/**
	 * Used as a set of factories currently borrowed from the pool; each key maps to itself.
	 */
	private final Map<JdbcConnectionFactory, JdbcConnectionFactory> openedFactories = new ConcurrentHashMap<>();
	/**
	 * Factories the pool created, grouped by ConnectionProps key. Changes happen under a lock on
	 * this map, so adding to a key's set and removing an emptied set cannot interleave.
	 */
	private final Map<Object, Set<JdbcConnectionFactory>> makedKeyFactories = new ConcurrentHashMap<>();

	private GenericKeyedObjectPool<ConnectionProps, JdbcConnectionFactory> pool;

	/**
	 * Pool defaults. maxActive and maxIdle apply per key, maxTotal -1 leaves the total across keys
	 * unbounded, and each eviction run every 2 minutes tests up to 30 idle objects, making those
	 * idle 5 minutes eligible for eviction.
	 */
	private int maxActive = 8;
	private int maxTotal = -1;
	private int maxIdle = 8;
	private int minIdle = 0;
	private int numTestsPerEvictionRun = 30;
	private long minEvictableIdleTimeMillis = 5*60*1000;
	private long timeBetweenEvictionRunsMillis = 2*60*1000;

	/**
	 * How long borrowObject waits for a factory: 5*60*1000 = 300000 ms.
	 */
	private long maxWait = 5*60*1000;



	private JdbcFactory() {
	}


	/**
	 * A second call keeps the instance and re-reads the settings, which reach a pool only if one
	 * is built afterwards. With db.pool.enabled true again, setPoolEnabled throws
	 * PoolAlreadyInitializedException.
	 */
	public static void initFactory(Map<?, ?> props) {
		if (_instance == null) {
			_instance = new JdbcFactory();
		}
		instance().init(props);
	}

	public static JdbcFactory instance() {
		return _instance;
	}


	public static JdbcConnectionFactory getJdbcConnectionFactory(String jdbcUrl, String username, String password
			, String passwordEnc
			, String role, String processName, String ip
			, int lockTimeout, boolean lockNoWait, boolean isMfAuth, boolean isPlainAuth) throws SQLException {
		ConnectionProps connProps = new ConnectionProps(jdbcUrl, username, password, passwordEnc, role,
				isMfAuth, isPlainAuth, processName, ip, null, null, lockTimeout, lockNoWait, null, null);
		return getJdbcConnectionFactory(connProps);
	}

	public static JdbcConnectionFactory getJdbcConnectionFactory(ConnectionProps connProps) throws SQLException {
		return getJdbcConnectionFactory(connProps, true);
	}

	/**
	 * SQLExceptions pass through unchanged; any other exception is wrapped by
	 * SystemException.systemException.
	 */
	public static JdbcConnectionFactory getJdbcConnectionFactory(ConnectionProps connProps, boolean usePoolFactories) throws SQLException {
		try {
			return instance().newJdbcConnectionFactory(connProps, usePoolFactories);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw SystemException.systemException(e);
		}
	}


	/**
	 * After close() has cleared the instance there is no pool to return to, so the factory is
	 * closed directly with a warning.
	 */
	protected static void closeConnectionFactory(JdbcConnectionFactory factory) throws Exception {
		JdbcFactory jf = instance();
		if (jf != null) {
			jf.closeConnectionFactoryInt(factory);
		} else {
			ErrorLogger.logWarn("Attempt to close connection factory after JdbcFactory cleanup.");
			factory.closeFactory();
		}
	}

	public static void close() throws Exception {
		instance().closePool();
		_instance = null;
	}


	public boolean isPoolEnabled() {
		return pool != null;
	}
	/**
	 * Passing false does nothing, so this method cannot switch pooling off.
	 */
	public synchronized void setPoolEnabled(boolean value) {
		if (value) {
			if (instance().isPoolEnabled()) {
				throw new PoolAlreadyInitializedException("Connection pool already initialized.");
			}
			instance().initPooling();
		}
	}


	private void initPooling() {
		ErrorLogger.logWarn("Initializing connection pool...");
		GenericKeyedObjectPool<ConnectionProps, JdbcConnectionFactory> newPool = new GenericKeyedObjectPool<ConnectionProps, JdbcConnectionFactory>(this);
		// testOnBorrow makes the pool run validateObject, i.e. isAlive(true), on a factory before
		// handing it out.
		newPool.setTestOnBorrow(true);
		newPool.setMaxWait(maxWait);
		newPool.setMaxActive(maxActive);
		newPool.setMaxTotal(maxTotal);
		newPool.setMaxIdle(maxIdle);
		newPool.setMinIdle(minIdle);
		newPool.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
		newPool.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
		newPool.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);

		pool = newPool;
	}


	/**
	 * Each TypeConverter.get call receives the current field value as its default. db.pool.enabled
	 * is acted on only when the key is present.
	 */
	private synchronized void init(Map<?, ?> props) {
		setMaxWait(TypeConverter.get(props.get("db.pool.maxWait"), maxWait).longValue());
		setMaxActive(TypeConverter.get(props.get("db.pool.maxActive"), maxActive).intValue());
		setMaxTotal(TypeConverter.get(props.get("db.pool.maxTotal"), maxTotal).intValue());
		setMaxIdle(TypeConverter.get(props.get("db.pool.maxIdle"), maxIdle).intValue());
		setMinIdle(TypeConverter.get(props.get("db.pool.minIdle"), minIdle).intValue());
		setNumTestsPerEvictionRun(TypeConverter.get(props.get("db.pool.numTestsPerEvictionRun"), numTestsPerEvictionRun).intValue());
		setMinEvictableIdleTimeMillis(TypeConverter.get(props.get("db.pool.minEvictableIdleTimeMillis"), minEvictableIdleTimeMillis).longValue());
		setTimeBetweenEvictionRunsMillis(TypeConverter.get(props.get("db.pool.timeBetweenEvictionRunsMillis"), timeBetweenEvictionRunsMillis).longValue());
		if (props.containsKey("db.pool.enabled")) {
			setPoolEnabled(TypeConverter.get(props.get("db.pool.enabled"), false).booleanValue());
		}
	}

	private void setMaxWait(long maxWait) {
		this.maxWait = maxWait;
	}


	private JdbcConnectionFactory newJdbcConnectionFactory(ConnectionProps connProps, boolean usePool) throws Exception {
		// With usePool false the factory skips the pool, so closing it later finds it missing from
		// openedFactories and closes it outright.
		if (isPoolEnabled() && usePool) {
			try {
				return borrowFactoryFromPool(connProps);
			} catch (NoSuchElementException e) {
				throw new SQLException("Can't connect to database due to server overhead. Please, try later.", null, ISCConstants.isc_net_connect_err);
			}
		} else {
			return createJdbcFactory(connProps);
		}
	}

	private JdbcConnectionFactory borrowFactoryFromPool(ConnectionProps connKey) throws Exception {
		JdbcConnectionFactory factory = pool.borrowObject(connKey);
		// Borrowing a factory still marked as borrowed is logged as an error, but the factory is
		// returned anyway.
		if (openedFactories.containsKey(factory)) {
			ErrorLogger.logError("Illegal usage of connection factory", new Exception("Attempt to open connection factory that is already opened."));
		} else {
			openedFactories.put(factory, factory);
		}
		return factory;
	}

	private void closeConnectionFactoryInt(JdbcConnectionFactory factory) throws Exception {
		if (isPoolEnabled()) {
			returnFactoryToPool(factory);
		} else {
			factory.closeFactory();
		}
	}

	private void returnFactoryToPool(JdbcConnectionFactory factory) throws Exception {
		// Only factories borrowed through borrowFactoryFromPool go back to the pool, under their
		// own ConnectionProps key. Anything else is closed, with an error logged when isPoolable
		// is true.
		if (openedFactories.containsKey(factory)) {
			openedFactories.remove(factory);
			pool.returnObject(factory.getConnectionProps(), factory);
		} else {
			if (factory.isPoolable()) {
				ErrorLogger.logError("Illegal usage of connection factory", new Exception("Attempt to close connection factory that is already closed or was not opened in factory pool."));
			}
			factory.closeFactory();
		}
	}

	@Override
	public JdbcConnectionFactory makeObject(ConnectionProps connKey) throws Exception {
		// The pool calls this. createJdbcFactory runs the inherited bad-login check and
		// checkAlive, so a factory whose creation throws is never added to makedKeyFactories.
		JdbcConnectionFactory f = createJdbcFactory(connKey);
		synchronized (makedKeyFactories) {
			Set<JdbcConnectionFactory> fs = makedKeyFactories.get(connKey);
			if (fs == null) {
				fs = new HashSet<>();
				makedKeyFactories.put(connKey, fs);
			}
			fs.add(f);
		}
		return f;
	}
	@Override
	public void destroyObject(ConnectionProps connKey, JdbcConnectionFactory jdbcConnFactory) throws Exception {
		// The factory is closed before the bookkeeping. A factory missing from its key's set only
		// logs a warning, and an emptied set is removed so keys do not accumulate.
		closeJdbcFactory(connKey, jdbcConnFactory);
		synchronized (makedKeyFactories) {
			Set<JdbcConnectionFactory> fs = makedKeyFactories.get(connKey);
			if (fs == null || !fs.remove(jdbcConnFactory)) {
				ErrorLogger.logWarn("Factory not found in factory set");
			}
			if (fs != null && fs.isEmpty()) {
				makedKeyFactories.remove(connKey);
			}
		}
	}

	private JdbcConnectionFactory createJdbcFactory(ConnectionProps connKey) throws Exception {
		return super.makeObject(connKey);
	}

	private void closeJdbcFactory(ConnectionProps connKey, JdbcConnectionFactory jdbcConnFactory) throws Exception {
		super.destroyObject(connKey, jdbcConnFactory);
	}


	/**
	 * Returns the map's live key view, not a copy.
	 */
	public Set<Object> getMakedKeyFactoriesKeys() {
		return makedKeyFactories.keySet();
	}

	/**
	 * Copies all tracked factories under the map lock, so the result stays fixed while the pool
	 * creates or destroys factories.
	 */
	public Set<JdbcConnectionFactory> getMakedFactories() {
	    Set<JdbcConnectionFactory> factories = new HashSet<>();
		synchronized (makedKeyFactories) {
	        makedKeyFactories.values().forEach(factories::addAll);
        }
        return factories;
	}


	/**
	 * These counters read from the pool, or return 0 when pooling was never enabled.
	 */
	public int getNumActive() {
		return pool != null ? pool.getNumActive() : 0;
	}
	public int getNumIdle() {
		return pool != null ? pool.getNumIdle() : 0;
	}
	public int getNumActive(Object key) {
		return pool != null ? pool.getNumActive(key) : 0;
	}
	public int getNumIdle(Object key) {
		return pool != null ? pool.getNumIdle(key) : 0;
	}

	/**
	 * Closes the pool but keeps the reference, so isPoolEnabled still returns true afterwards.
	 */
	public void closePool() throws Exception {
		if (pool == null) {
			return;
		}
		pool.close();
	}


	public void setMaxActive(int maxActive) {
		this.maxActive = maxActive;
	}

	public void setMaxTotal(int maxTotal) {
		this.maxTotal = maxTotal;
	}

	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	public void setMinIdle(int minIdle) {
		this.minIdle = minIdle;
	}

	public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
		this.numTestsPerEvictionRun = numTestsPerEvictionRun;
	}

	public void setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis) {
		this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
	}

	public void setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
		this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
	}
}
