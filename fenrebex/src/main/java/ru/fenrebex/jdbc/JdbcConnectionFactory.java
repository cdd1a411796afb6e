/*
 * Creates and pools Firebird JDBC connections for one set of connection properties, building an
 * FBSADataSource lazily on the first getDataSource call and checking it with a test connection.
 * newConnection first takes a connection from the read-write or read-only pool through
 * acquirePooledConnection, and otherwise opens a new one, sets its transaction parameters in
 * initNew and records it in managedConnections with a timestamp. Returned connections go through
 * releasePooledConnection, which keeps them only while the pool has room and the generation
 * matches, and which now and then purges idle ones. closeFactory increments the generation, kills
 * every tracked connection and drops the data source, so the next getDataSource rebuilds
 * everything. Pool lists and managedConnections are changed inside methods synchronized on the
 * factory.
 */
package ru.fenrebex.jdbc;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.firebirdsql.encodings.EncodingFactory;
import org.firebirdsql.gds.ISCConstants;
import org.firebirdsql.gds.TransactionParameterBuffer;
import org.firebirdsql.gds.impl.GDSFactory;
import org.firebirdsql.gds.impl.GDSType;
import org.firebirdsql.jca.FBDes;
import org.firebirdsql.jca.FBSADataSource;
import org.firebirdsql.jdbc.FBDriverPropertyManager;
import org.firebirdsql.jdbc.FirebirdConnection;

import ru.fenrebex.jdbc.statpool.SQLConnection;
import ru.fenrebex.utils.ApplicationConsts;
import ru.fenrebex.utils.StringUtils;
import ru.fenrebex.utils.TypeConverter;
import ru.fenrebex.utils.Utils;

/** Фабрика подключений к БД Firebird.
 *  Соединения создаются по запросу и после закрытия возвращаются в пул
 *  (отдельные пулы для обычных и read-only соединений).
 *  Соединения, простаивающие в пуле дольше maxLiveTime, уничтожаются;
 *  проверка выполняется не чаще раза в INACTIVE_CHECK_INTERVAL секунд.
 */
public class JdbcConnectionFactory extends AbstractDbConnectionSource {
    /**
     * Default lock timeout used when callers give none. initNew puts it into the transaction
     * parameter buffer as LOCK_TIMEOUT unless the no-wait lock strategy is chosen.
     */
    public static final int ISC_LOCK_TIMEOUT = 10; // FireBird LOCK_TIMEOUT
    /**
     * Prefix of the name sent as isc_dpb_process_name. doInitDataSource appends ":" and the
     * caller's process name, so process "Import" becomes "SYS_CORE:Import".
     */
    public static final String DEFAULT_PROCESS_NAME = "SYS_CORE";
    
    /**
     * Static monitor shared by all instances, so the retry loop for error 336068970 in
     * createDataSource runs in at most one factory at a time.
     */
    private static final Object lock = new Object();
    
    /** Устаревшие соединения пула проверяются
     *  не чаще чем раз в INACTIVE_CHECK_INTERVAL секунд
     */
    private static final long INACTIVE_CHECK_INTERVAL = 180; //sec = 3 минуты

    /**
     * Told about each successful data source initialisation. Access is synchronized on the set
     * itself, not on the factory.
     */
    private final Set<ConnectionListener> connectionListeners = new HashSet<ConnectionListener>();

    /**
     * Millisecond threshold read in the constructor from the system property
     * arm_bo.db.maxquerytimewarn, default 2000. It is public and is not read anywhere else in this
     * class.
     */
    public int maxQuerytimeWarn = 2000;

    /**
     * Not final, because createDataSource replaces it with a copy that has the multi-factor flag
     * flipped when it retries a failed login.
     */
    private ConnectionProps connProps;

    /**
     * Result cached by isLdapAuth. It is null until first asked and then kept for the factory's
     * lifetime, even across renewConnection.
     */
    private Boolean ldapAuth;
    /**
     * Supplies maxLiveTime in seconds, poolSize, roPoolSize and statementPoolSize. The constructor
     * sets it to FactoryPoolConfig.DEFAULT_CONFIG.
     */
    private FactoryPoolConfig config;
    /**
     * Extra properties filled only through setNonStandardProperty. doInitDataSource merges them
     * over the driver-normalised properties, so they override keys with the same name.
     */
    private Map<String, String> nonStandardProperties;
    /**
     * Created lazily by getDataSource and set back to null by closeFactory. While it is null, the
     * next getDataSource call rebuilds it, test connection included.
     */
    private FBSADataSource fbDataSource;
    /** Коннекты, выданные фабрикой и еще не убитые */
    private Map<PooledSQLConnection, Long> managedConnections
            = new HashMap<PooledSQLConnection, Long>();
    /**
     * Idle read-write connections. acquirePooledConnection takes from the end, so the most
     * recently returned connection is reused first. releasePooledConnection caps the list at
     * config.poolSize.
     */
    private List<PooledSQLConnection> connPool
            = new ArrayList<PooledSQLConnection>();
    /**
     * Idle read-only connections, capped at config.roPoolSize. They are kept apart because their
     * transaction parameters include READ, and acquirePooledConnection does not reset them on
     * reuse.
     */
    private List<PooledSQLConnection> roConnPool
            = new ArrayList<PooledSQLConnection>();
    /**
     * When true and a periodic idle scan finds the factory not alive while still open,
     * cleanOldPooledConnections calls renewConnection.
     */
    private boolean autoReconnect = true;
    /**
     * Incremented by closeFactory. releasePooledConnection pools a connection only if its reported
     * generation equals this value, so connections handed out before a close are destroyed when
     * they come back instead of being pooled.
     */
    private int generation = 1;
    /**
     * Time of the last idle scan. With INACTIVE_CHECK_INTERVAL it limits scans to one per 180
     * seconds, and they are started only when a connection is released.
     */
    private long lastCheckTimeForOldConnections = System.currentTimeMillis();
    /**
     * True from construction until the first newConnection, and again after closeFactory. The
     * first connection that flips it to false also gets USER_IP client info.
     */
    private volatile boolean isClosed = true;
    /**
     * Set by closeFactory and cleared by renewConnection and before the test connection in
     * doInitDataSource. newConnection only prints a warning while it is set; it does not refuse.
     */
    private volatile boolean shutdown = false;
    /**
     * Last known liveness. The first connection sets it true; closeFactory, dead() and a failed
     * check in isAlive(true) set it false.
     */
    private boolean isAlive = false;

    /**
     * Cleared through restrictPoolable when a factory is obtained with usePoolFactories false.
     * This class only reports it through isPoolable and does not act on it.
     */
    private boolean isPoolable = true;
    /**
     * Database file name from FbUtil.getDBFileName, cached after the first successful lookup.
     */
    private String dbFilePath;

    /**
     * Wraps the arguments into ConnectionProps and fills the ConnectionProps fields it does not
     * take with null. Like the other constructor, it does not connect.
     */
    protected JdbcConnectionFactory(String jdbcUrl, String username, String password,
                                    String role, boolean mfAuth, boolean bePlainAuth, String processName,
                                    String clientIP, int lockTimeout, boolean lockWithoutWait)
            throws SQLException {
        this(new ConnectionProps(jdbcUrl, username, password, null, role,
                                 mfAuth, bePlainAuth, processName, clientIP,
                                 null, null, lockTimeout, lockWithoutWait, null, null));
    }

    /**
     * No connection is made here; the data source is built on the first getDataSource call. A
     * non-numeric maxquerytimewarn property makes Integer.valueOf throw NumberFormatException, and
     * construction fails.
     */
    JdbcConnectionFactory(ConnectionProps connProps) {
        setPoolConfig(FactoryPoolConfig.DEFAULT_CONFIG);
        this.connProps = connProps;
        maxQuerytimeWarn = Integer.valueOf(
            Utils.getSystemProperty("arm_bo.db.maxquerytimewarn", "2000"));
    }

    /**
     * Delegates to JdbcFactory with no encrypted password and the default ISC_LOCK_TIMEOUT.
     * Whether an existing instance is reused is decided by JdbcFactory.
     */
    public static JdbcConnectionFactory getConnectionFactory(
        String jdbcUrl, String username, String password,
        String role, String processName, String ip, boolean useNoWaitLockStrategy,
        boolean isMfAuth, boolean isPlainAuth) throws SQLException {
        return JdbcFactory.getJdbcConnectionFactory(jdbcUrl, username, password, null, role,
                                                    processName, ip, ISC_LOCK_TIMEOUT,
                                                    useNoWaitLockStrategy, isMfAuth, isPlainAuth);
    }

    /**
     * Same as the overload above but with an explicit lock timeout; it passes null as the
     * encrypted password to the full overload.
     */
    public static JdbcConnectionFactory getConnectionFactory(
        String jdbcUrl, String username, String password,
        String role, String processName, String ip, int lockTimeout,
        boolean useNoWaitLockStrategy, boolean isMfAuth, boolean isPlainAuth) throws SQLException {
        return getConnectionFactory(jdbcUrl, username, password, null, role,
                                    processName, ip, lockTimeout, useNoWaitLockStrategy, isMfAuth,
                                    isPlainAuth);
    }

    /**
     * Full parameter form. Every string-argument overload ends here and hands all values to
     * JdbcFactory unchanged.
     */
    public static JdbcConnectionFactory getConnectionFactory(
        String jdbcUrl, String username, String password, String passwordEnc,
        String role, String processName, String ip,
        int lockTimeout, boolean useNoWaitLockStrategy, boolean isMfAuth, boolean isPlainAuth)
            throws SQLException {

        return JdbcFactory.getJdbcConnectionFactory(
            jdbcUrl, username, password, passwordEnc,  role, processName, ip,
            lockTimeout, useNoWaitLockStrategy, isMfAuth, isPlainAuth);
    }
    /**
     * Uses pooled factories by default.
     */
    public static JdbcConnectionFactory getConnectionFactory(ConnectionProps connProps)
        throws SQLException {
        return getConnectionFactory(connProps, true);
    }

    /**
     * When pooled factories are not wanted, the instance returned by JdbcFactory is marked
     * non-poolable after it is obtained.
     */
    public static JdbcConnectionFactory getConnectionFactory(ConnectionProps connProps,
                                                             boolean usePoolFactories)
        throws SQLException {
        JdbcConnectionFactory f =
            JdbcFactory.getJdbcConnectionFactory(connProps, usePoolFactories);
        if (!usePoolFactories) {
            f.restrictPoolable();
        }
        return f;
    }

    /**
     * Reads settings from a map keyed by ApplicationConsts names. A missing lock timeout falls
     * back to ISC_LOCK_TIMEOUT and missing boolean flags to false. The client IP is the empty
     * string, which doInitDataSource treats as no IP.
     */
    public static JdbcConnectionFactory getConnectionFactory(
        Map<?, ?> props, String processName) throws SQLException {

        return getConnectionFactory(StringUtils.toString(props.get(ApplicationConsts.DB_URL)),
                                    StringUtils.toString(props.get(ApplicationConsts.DB_USER)),
                                    StringUtils.toString(props.get(ApplicationConsts.DB_PASSWORD)),
                                    StringUtils.toString(props.get(ApplicationConsts.DB_PASSWORD_ENC)),
                                    StringUtils.toString(props.get(ApplicationConsts.DB_ROLE)),
                                    processName,
                                    "",
                                    TypeConverter.get(props.get(ApplicationConsts.DB_LOCK_TIMEOUT),
                                                      ISC_LOCK_TIMEOUT),
                                    TypeConverter.get(props.get(ApplicationConsts.DB_LOCK_NOWAIT),
                                                      false),
                                    TypeConverter.get(props.get(ApplicationConsts.DB_MF_AUTH),
                                                      false),
                                    TypeConverter.get(props.get(ApplicationConsts.DB_AUTH_PLAIN),
                                                      false));
    }

    /**
     * Builds an instance directly with the constructor, bypassing JdbcFactory. Unlike the map
     * overload of getConnectionFactory, it ignores DB_PASSWORD_ENC and passes a null client IP.
     */
    protected static JdbcConnectionFactory createConnectionFactory(Map<?, ?> props, String processName)
            throws SQLException {

        return new JdbcConnectionFactory(
            StringUtils.toString(props.get(ApplicationConsts.DB_URL)),
            StringUtils.toString(props.get(ApplicationConsts.DB_USER)),
            StringUtils.toString(props.get(ApplicationConsts.DB_PASSWORD)),
            StringUtils.toString(props.get(ApplicationConsts.DB_ROLE)),
            TypeConverter.get(props.get(ApplicationConsts.DB_MF_AUTH), false),
            TypeConverter.get(props.get(ApplicationConsts.DB_AUTH_PLAIN), false),
            processName,
            null,
            TypeConverter.get(props.get(ApplicationConsts.DB_LOCK_TIMEOUT), ISC_LOCK_TIMEOUT), //lockTimeout,
            TypeConverter.get(props.get(ApplicationConsts.DB_LOCK_NOWAIT), false));
    }

    /**
     * Sweeps with a one-off factory built from props. The finally block closes it even when the
     * sweep attachment fails. Static synchronized, so all static sweeps are serialised on the
     * class.
     */
    public synchronized static void sweep(Properties props) throws SQLException {
         JdbcConnectionFactory factory = createConnectionFactory(props, "[TASK] - Database Sweep");
         try {
             sweep(factory);
         } finally {
             factory.close();
         }
     }

    /**
     * Same one-off sweep, built from a URL and credentials only: no role, and the multi-factor and
     * plain-auth flags are false.
     */
    public synchronized static void sweep(String jdbcUrl, String user, String password) throws SQLException {
        JdbcConnectionFactory factory =
            new JdbcConnectionFactory(jdbcUrl, user, password, null, false, false,
                                      "[TASK] - Database Sweep", null, ISC_LOCK_TIMEOUT, false);
        try {
            sweep(factory);
        } finally {
            factory.close();
        }
    }

    /**
     * Stores isc_dpb_sweep and no_db_triggers as extra properties and then calls getDataSource,
     * whose test connection attaches with them. This only takes effect on a factory whose data
     * source does not exist yet; otherwise the properties are stored but never applied.
     */
    private static void sweep(JdbcConnectionFactory factory) throws SQLException {
        factory.setNonStandardProperty("isc_dpb_sweep", "2");
        factory.setNonStandardProperty("no_db_triggers", "1");
        factory.getDataSource();
    }


    /**
     * Retries exactly once when the message contains SEC_MISMATCHED_ROLES. A second failure of any
     * kind propagates to the caller.
     */
    private void initDataSource() throws SQLException {
        // при ошибке SEC_MISMATCHED_ROLES делается повторная попытка подключения
        try {
            doInitDataSource();
        } catch (SQLException e) {
            if (e.getMessage().contains("SEC_MISMATCHED_ROLES"))
                doInitDataSource();
            else
                throw e;
        }
    }

    /**
     * Builds the connection properties, creates and configures the data source, then proves it
     * with a test connection before notifying listeners. Any exception leaves the listeners
     * uncalled.
     */
    private void doInitDataSource() throws SQLException {
        String jdbcUrl = connProps.getJdbcUrl();
        String username = connProps.getUsername();

        // find out gds type
        GDSType type = GDSFactory.getTypeForProtocol(jdbcUrl);
        Properties props = new Properties();
        // Without a user name, connecting is allowed only for the EMBEDDED GDS type or for
        // multi-factor auth. Any other case fails before a connection is attempted.
        if (!StringUtils.isEmpty(username)) {
            props.setProperty("user", username);
        } else if (!"EMBEDDED".equals(type.toString()) && !connProps.isMfAuth()) {
            throw new SQLException("Please, specify user name and password to connect to database.");
        }

        String passwd = connProps.getPassword();
        // A plain password is sent as "password" for multi-factor or plain auth. Otherwise it is
        // DES-encrypted with FBDes and its first two characters are dropped, matching what the
        // pre-encrypted branch below does to a value starting with 9z.
        if (passwd!= null) {
            // пароль.
            if (connProps.isMfAuth() || connProps.isPlain()) {
                props.setProperty("password", passwd);
            } else {
                props.setProperty("isc_dpb_password_enc", FBDes.crypt(passwd, "9z").substring(2));
            }
        } else {
            // зашифрованный пароль
            String passwdEnc = connProps.getPasswordEnc();
            // Used only when there is no plain password. The 9z prefix is stripped only when the
            // trimmed value is longer than 11 characters: the 13-character "9zAbCdEfGhIjK" becomes
            // "AbCdEfGhIjK", while an 11-character value starting with 9z is kept whole.
            if (passwdEnc != null) {
                if (passwdEnc.startsWith("9z") && passwdEnc.trim().length() > 11) {
                    passwdEnc = passwdEnc.substring(2);
                }
                props.setProperty("isc_dpb_password_enc", passwdEnc.trim());
            }
        }

        // Driver-normalised properties taken from the URL and props. They become the base set of
        // non-standard properties for the data source.
        Map<String, String> normalizedInfo = FBDriverPropertyManager.normalize(jdbcUrl, props);

        // fbDataSource must be assigned before the test connection below. newConnection calls
        // getDataSource, which would otherwise re-enter createDataSource.
        fbDataSource = new FBSADataSource(type);
        // Converts the JDBC URL into the database URL form the data source expects for this GDS
        // type.
        String databaseURL = FbUtil.getDatabaseURL(jdbcUrl, type);
        fbDataSource.setDatabase(databaseURL);

        // роль в смешанном регистре берется в кавычки
        String role = connProps.getRole();
        // Only mixed-case roles are quoted: "Admin" becomes "\"Admin\"", while "ADMIN" and "admin"
        // are passed as they are.
        if (!StringUtils.isEmpty(role)) {
            fbDataSource.setRoleName(role.matches(".*[a-z]+.*")
                                         && role.matches(".*[A-Z]+.*")
                                     ? "\"" + role + "\""
                                     : role);
        }

        // Merged after normalisation, so values such as the sweep keys win over same-named driver
        // values.
        if (nonStandardProperties != null) {
            normalizedInfo.putAll(nonStandardProperties);
        }

        for (Map.Entry<String, String> entry : normalizedInfo.entrySet()) {
            fbDataSource.setNonStandardProperty(entry.getKey(), entry.getValue());
        }

        // Multi-factor auth always turns on trusted auth and the multi-factor flag. The
        // certificate is added only when one is set, and the PIN only when a certificate is set
        // and the PIN is not empty.
        if (connProps.isMfAuth()) {
            fbDataSource.setNonStandardProperty("isc_dpb_trusted_auth", "1");
            String cert = connProps.getCertificate();
            if (cert != null) {
                fbDataSource.setNonStandardProperty("isc_dpb_certificate_base64", FbUtil.getCertificateBase64(cert));
                String pin = connProps.getPinCode();
                if(pin != null && !pin.isEmpty()){
                    fbDataSource.setNonStandardProperty("isc_dpb_repository_pin", pin);
                }
            }
            fbDataSource.setNonStandardProperty("isc_dpb_multi_factor_auth", "1");
        }



        // A null process name yields just "SYS_CORE:".
        String processName = DEFAULT_PROCESS_NAME + ":" +
            StringUtils.nvl(connProps.getProcessName(), "");

        String clientIP = connProps.getClientIP();

        // The client IP is appended only when it is not empty, joined to the process name by
        // StringUtils.glue with a space.
        if (!StringUtils.isEmpty(clientIP)) {
            processName = StringUtils.glue(" ",
                                           processName,
                                           "(IP:" + clientIP + ")");
        }
        // Always SQL dialect 3, regardless of the URL or properties.
        fbDataSource.setSqlDialect(String.valueOf(3));

        // The name is shortened through StringUtils.reduce with the limits 120 and 50 and the
        // marker "..." before it is sent.
        fbDataSource.setNonStandardProperty("isc_dpb_process_name",
                                            StringUtils.reduce(processName, 120, 50, "..."));

        // Cleared so that the test connection below, and later ones, do not print the
        // closed-factory warning after an earlier closeFactory.
        shutdown = false; // если фабрика дохлая, 1ое подключение ее должно ожить
        
        // newConnection calls getDataSource, which returns the already assigned fbDataSource
        // instead of recursing. The test connection also sets the USER_SESSION context variable
        // BAT_LOG_SOURCE, and it is closed by try-with-resources.
        try(final SQLConnection conn = this.newConnection(IsolationLevel.READ_COMMITTED)) {
            FbUtil.rdbSetContext(conn, "USER_SESSION", "BAT_LOG_SOURCE", "1");
        }

        // Listeners run only after the test connection succeeded.
        notifyConnected();
    }

    /**
     * Iterates over a copy, so a listener that adds or removes listeners on the same thread does
     * not disturb the loop. The monitor is still held, so other threads block meanwhile. An
     * exception from any listener stops the loop and propagates.
     */
    private void notifyConnected() throws SQLException {
        synchronized (connectionListeners) {
            HashSet<ConnectionListener> listeners
                = new HashSet<ConnectionListener>(connectionListeners);
            for (ConnectionListener listener : listeners) {
                listener.onDatabaseConnect(this);
            }
        }
    }

    /**
     * isAlive(false) only reads flags and runs no query. While alive, both pools are purged of
     * idle connections; otherwise the factory reconnects only if it is still open and
     * autoReconnect is on.
     */
    private void cleanOldPooledConnections() {
        if (isAlive(false)) {
            synchronized (this) {
                cleanOldPooledConnections(roConnPool);
                cleanOldPooledConnections(connPool);
            }
        } else {
            synchronized (this) {
                if (!isClosed && isAutoReconnect()) {
                    renewConnection();
                }
            }
        }
    }

    /** function to check pooled connections inactive longer than maxLiveTime and kill them
     */
    private void cleanOldPooledConnections(List<PooledSQLConnection> pool) {
        // maxLiveTime is converted from seconds to milliseconds. With maxLiveTime 600 the limit is
        // 600000 ms, so a connection last returned 11 minutes ago is destroyed and removed through
        // the iterator. Only idle connections in the given pool are scanned.
        long current = System.currentTimeMillis();
        int maxLiveTime = config.maxLiveTime * 1000;
        Iterator<PooledSQLConnection> i = pool.iterator();
        while (i.hasNext()) {
            PooledSQLConnection conn = i.next();
            Long lastUse = managedConnections.get(conn);
            if (current - lastUse > maxLiveTime) {
                destroyConnection(conn);
                i.remove();
            }
        }
    }

    /**
     * One-way: nothing in this class sets the flag back to true.
     */
    private void restrictPoolable() {
        isPoolable = false;
    }

    public boolean isPoolable() {
        return isPoolable;
    }

    /**
     * The null check is repeated under the factory monitor, so concurrent first callers wait and
     * only one of them builds the data source.
     */
    public final FBSADataSource getDataSource() throws SQLException {
        if (fbDataSource == null) {
            synchronized (this) {
                if (fbDataSource == null) {
                    createDataSource();
                }
            }
        }
        return fbDataSource;
    }

    /**
     * Handles three failure cases: login or network errors with a user name, error 336068970, and
     * everything else.
     */
    private void createDataSource() throws SQLException {
        try {
            initDataSource();
        } catch (SQLException e) {
            // 335544472 - "SQLState: 28000. Your user name and password are not defined. Смотри ниже MF
            // 335545106 - "SQLState: 28000. Unable to complete network request to host ...
            int errorCode = e.getErrorCode();
            // Login or network failure with a user name: the factory is renewed, the multi-factor
            // flag is flipped and one retry is made. If that retry fails, the flag is flipped
            // back, the factory is closed and the original error is thrown as the cause of a new
            // error that carries the connection properties in its message.
            if ((ISCConstants.isc_login  == errorCode || 335545106 == errorCode) &&
                !StringUtils.isEmpty(connProps.getUsername())) {
                try { // JIC if multi-factor auth is enabled
                    renewConnection();
                    System.out.println("Connection failed. Retrying with mfAuth " +
                                       (!connProps.isMfAuth()) + " and " +
                                       (StringUtils.isEmpty(connProps.getPassword()) ? "empty"
                                                                                     : "non-empty") +
                                       " password.");
                    // When this retry succeeds, the flipped properties stay in use for the rest of
                    // the factory's life.
                    connProps = new ConnectionProps(connProps, !connProps.isMfAuth());
                    initDataSource();
                } catch (SQLException ignored) {
                    // Restores the original multi-factor setting so the error message describes
                    // the settings the caller gave.
                    connProps = new ConnectionProps(connProps, !connProps.isMfAuth());
                    close();
                    throw new SQLException("Error connecting RDBMS. Connection parameters: " +
                                           connProps.toString(), e.getSQLState(), errorCode, e);
                }
            } else if (336068970 == errorCode) {
                // For error 336068970 it renews and retries up to six times (i from 0 to 5). The
                // first five failures are printed; the sixth closes the factory and rethrows the
                // first error, not the last.
                System.out.println(e.getMessage());
                // повторяем попытки подключения
                synchronized (lock) {
                    for (int i = 0; ; i++) {
                        try {
                            renewConnection();
                            initDataSource();
                            break;
                        } catch (SQLException retryError) {
                            if (i < 5) {
                                System.out.println(retryError.getMessage());
                            } else {
                                close();
                                throw e;
                            }
                        }
                    }
                }
            } else {
                // Any other error is rethrown unchanged, without closing the factory.
                throw e;
            }
        }
    }

    /**
     * Sweeps through a separate factory with this factory's URL, user and plain password but no
     * role. This factory's pools and data source are not touched.
     */
    public synchronized void sweep() throws SQLException {
        JdbcConnectionFactory factory =
            new JdbcConnectionFactory(connProps.getJdbcUrl(),
                                      connProps.getUsername(), connProps.getPassword(), null, false,
                                      false, "[TASK] - Database Sweep", null, ISC_LOCK_TIMEOUT,
                                      false);
        try {
            sweep(factory);
        } finally {
            factory.close();
        }
    }

    /**
     * Creates the map on first use. It is read only in doInitDataSource, so values must be set
     * before the data source is built.
     */
    private void setNonStandardProperty(String key, String value) {
        if (nonStandardProperties == null) {
            nonStandardProperties = new HashMap<String, String>();
        }
        nonStandardProperties.put(key, value);
    }

    /**
     * Every request goes through newConnection, so pooled read-write connections are reused with
     * the requested isolation level.
     */
    @Override
    public SQLConnection getSQLConnection(IsolationLevel il) throws SQLException {
        return newConnection(il);
    }
    /**
     * Read-only connections always use READ_COMMITTED.
     */
    @Override
    public SQLConnection getReadOnlySQLConnection() throws SQLException {
        return newConnection(IsolationLevel.READ_COMMITTED, true);
    }

    /**
     * Reads AUTH_TYPE from the AUTHDATA context. rdb$database has one row, so the single rs.next()
     * positions on the value.
     */
    public String getAuthType(SQLConnection conn) throws SQLException {
        String query = "select rdb$get_context('AUTHDATA', 'AUTH_TYPE') from rdb$database";
        return new JdbcQuery<String>(conn, query) {
            @Override
            protected String processResult(ResultSet rs) throws SQLException {
                rs.next();
                    return rs.getString(1);
            }
        }.execute();
    }


    /**
     * The first call queries through the given connection; later calls return the cached answer
     * and ignore their argument.
     */
    public Boolean isLdapAuth(SQLConnection conn) throws SQLException {
        if (ldapAuth == null) {
            ldapAuth = "LDAP".equals(getAuthType(conn));
        }
        return ldapAuth;
    }

    /**
     * Always a read-write connection.
     */
    public SQLConnection newConnection(IsolationLevel il) throws SQLException {
        return newConnection(il, false);
    }

    /**
     * Tries the matching pool first and opens a new physical connection only when that pool has
     * nothing usable.
     */
    public synchronized SQLConnection newConnection(IsolationLevel il, boolean readOnly)
            throws SQLException {
        if (shutdown){
            System.out.println("Попытка использовать закрытое соединение");
        }

        PooledSQLConnection conn = acquirePooledConnection(il, readOnly);
        if (conn == null) {
            // If initNew fails, the physical connection is closed before the error is rethrown, so
            // it is neither wrapped nor tracked.
            Connection con = getDataSource().getConnection();
            try {
                initNew(con, il, readOnly);
            } catch (SQLException e) {
                con.close();
                throw e;
            }
            // A new wrapper gets the configured statement pool size. Its creation time is recorded
            // so idle scans and closeFactory can find it.
            conn = new PooledSQLConnection(this, con, config.statementPoolSize, readOnly);
            managedConnections.put(conn, System.currentTimeMillis());
        }
        // Runs for both pooled and new connections.
        conn.setOpened();
        // Only the first connection after construction or after closeFactory reaches this block.
        if (isClosed) {             // самый первый коннект
            String clientIP = connProps.getClientIP();
            if (!StringUtils.isEmpty(clientIP)) {
                // USER_IP is set only when the connection does not already report one.
                String userIp = conn.getClientInfo("USER_IP");
                if (StringUtils.isEmpty(userIp)) {
                    conn.setClientInfo("USER_IP", clientIP);
                }
            }
            isClosed = false;
            isAlive = true;
        }
        return conn;
    }


    /**
     * Takes connections from the end of the list, destroying closed ones, until a usable one is
     * found or the list is empty, in which case it returns null. Read-write connections get
     * initNew again because one pool serves every isolation level; read-only ones keep their
     * earlier parameters.
     */
    private synchronized PooledSQLConnection acquirePooledConnection(IsolationLevel il,
                                                                     boolean readOnly)
        throws SQLException {
        List<PooledSQLConnection> pool = readOnly ? roConnPool : connPool;
        while (!pool.isEmpty()) {
            // возьмем последний
            PooledSQLConnection conn = pool.remove(pool.size() - 1);
            if (conn.getConnection().isClosed()) {
                destroyConnection(conn);
                // и попробуем следующий
            } else {
                if (!readOnly) {
                    initNew(conn.getConnection(), il, false);
                }
                return conn;
            }
        }
        return null;
    }

    /**
     * The connection is removed from tracking first, so the factory forgets it even when destroy
     * throws; that exception is swallowed.
     */
    private void destroyConnection(PooledSQLConnection conn) {
        managedConnections.remove(conn);
        try {
            conn.destroy();
        } catch (SQLException ignored) {
        }
    }
    // используется соединением при закрытии
    synchronized void releasePooledConnection(PooledSQLConnection conn, boolean readOnly)
        throws SQLException {
        // The connection is pooled only if all three conditions hold: the pool has room, the
        // connection is open and the generation matches. For example, with poolSize 5 and five
        // idle connections already pooled, a returned connection is destroyed.
        List<PooledSQLConnection> pool = readOnly ? roConnPool : connPool;
        if (pool.size() < (readOnly ? config.roPoolSize : config.poolSize) &&
            !conn.getConnection().isClosed() &&
            (conn.getGeneration() == getGeneration())) {
            pool.add(conn);
            managedConnections.put(conn, System.currentTimeMillis());
        } else {
            destroyConnection(conn);
        }

        // At 180 seconds this threshold is 180000 ms. Scans are triggered only here, so a factory
        // whose connections are never released is never purged.
        if (System.currentTimeMillis() - lastCheckTimeForOldConnections > INACTIVE_CHECK_INTERVAL * 1000) {
            lastCheckTimeForOldConnections = System.currentTimeMillis();
            cleanOldPooledConnections();
        }
    }

    /** Перезапуск соединения */
    public void renewConnection() {
        // closeFactory nulls the data source, so the next connection request rebuilds it. shutdown
        // is cleared to mark the factory usable again.
        closeFactory();
        shutdown = false;
    }

    /** Закрытие фабрики через JdbcFactory */
    @Override
    public void close() {
        // Closing goes through JdbcFactory.closeConnectionFactory. Any exception is printed and
        // swallowed, so close never throws.
        try {
            JdbcFactory.closeConnectionFactory(this);
        } catch (Exception ex) {
            System.out.println("Ошибка зыкрытия " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public String getDbKey() {
        // The JDBC URL serves as the database key.
        return getConnectionProps().getJdbcUrl();
    }

    /**
     * Cleanup runs only when the factory is open, but shutdown is set in every case. If the
     * cleanup throws, the data source is still closed in the finally block.
     */
    protected synchronized void closeFactory() {
        if (!isClosed){
            try {
                isClosed = true;
                isAlive = false;

                // Incremented before the pools are cleared, so connections still handed out are
                // destroyed rather than pooled when they come back.
                generation++;

                clearPool(connPool);
                clearPool(roConnPool);
                destroyManagedConnections();
            } catch (Exception e) {
                System.out.println("closeFactory error "+ e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    // fbDataSource is set to null even when close throws, so getDataSource will
                    // build a fresh one.
                    if (fbDataSource != null) {
                        fbDataSource.close();
                        fbDataSource = null;
                    }
                } catch (Exception ignored) {
                    fbDataSource = null;
                }
            }
        }
        shutdown = true;
    }
    
    private void destroyManagedConnections() {
        // Copies the keys because killConnection removes entries from managedConnections during
        // the loop. The copy includes connections currently handed out, not just pooled ones.
        Set<PooledSQLConnection> conns = new HashSet<PooledSQLConnection>(managedConnections.keySet());
        for (PooledSQLConnection conn : conns) {
            killConnection(conn);
        }
        managedConnections.clear();
    }

    private void clearPool(List<PooledSQLConnection> pool) {
        // killConnection changes managedConnections, not this list, so iterating the list here is
        // not disturbed; the list is cleared afterwards.
        for (PooledSQLConnection conn : pool) {
            killConnection(conn);
        }
        pool.clear();
    }

    private void killConnection(PooledSQLConnection conn) {
        // A close failure is ignored so that destroyConnection still runs.
        try {
            conn.close();
        } catch (SQLException ignored) {
        }
        destroyConnection(conn);
    }

    public String getUserName() {
        return connProps.getUsername();
    }
    public String getUserPassword() {
        return connProps.getPassword();
    }
    
    /**
     * Autocommit is turned off. READ_COMMITTED adds read_committed and rec_version, SNAPSHOT adds
     * concurrency, and any other level adds no isolation argument. readOnly adds READ. Lock
     * handling is either NOWAIT, or WAIT with the configured timeout, which is 10 by default.
     */
    private void initNew(Connection con, IsolationLevel il, boolean readOnly) throws SQLException {
        con.setAutoCommit(false);

        FirebirdConnection fbCon = FbUtil.getFirebirdConnection(con);
        TransactionParameterBuffer buff = fbCon.createTransactionParameterBuffer();

        if (il == IsolationLevel.READ_COMMITTED) {
            buff.addArgument(TransactionParameterBuffer.READ_COMMITTED);
            buff.addArgument(TransactionParameterBuffer.REC_VERSION);
        }

        if (il == IsolationLevel.SNAPSHOT) {
            buff.addArgument(TransactionParameterBuffer.CONCURRENCY);
        }

        if (readOnly) {
            buff.addArgument(TransactionParameterBuffer.READ);
        }

        if (connProps.isLockNoWait()) {
                buff.addArgument(TransactionParameterBuffer.NOWAIT);
            } else {
                buff.addArgument(TransactionParameterBuffer.WAIT);
                buff.addArgument(TransactionParameterBuffer.LOCK_TIMEOUT, connProps.getLockTimeout());
        }
        fbCon.setTransactionParameters(buff);
    }

    @Override
    public ConnectionProps getConnectionProps() {
        return connProps;
    }
    /**
     * With doCheck, runs checkAlive and records the result. Either way, the answer is false once
     * the factory is closed.
     */
    public boolean isAlive(boolean doCheck) {
        if (doCheck) {
            try {
                checkAlive();
                isAlive = true;
            } catch (Exception ignored) {
                isAlive = false;
            }
        }
        return !isClosed && isAlive;
    }
    public void checkAlive() throws SQLException {
        // The probe goes through newConnection, so on a closed factory it rebuilds the data source
        // and reopens it as a side effect.
        try(final SQLConnection conn = this.getReadOnlySQLConnection()) {
            JdbcQuery.exists(conn,"select cast(1 as integer) from rdb$database");
        }
    }

    public String getDbFileName() throws SQLException {
        // A failed lookup leaves the field null, so the next call tries again.
        if(dbFilePath == null)
            dbFilePath = FbUtil.getDBFileName(this);
        return dbFilePath;
    }

    public Charset getJavaEncoding() throws SQLException {
        // The data source encoding is mapped through EncodingFactory. When there is no Java
        // mapping, the platform default charset is returned. Calling this builds the data source
        // if it does not exist.
        String enc = getDataSource().getEncoding();
        String charsetName = EncodingFactory.getJavaEncoding(enc);
        return charsetName == null ? Charset.defaultCharset() : Charset.forName(charsetName);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Calls closeFactory directly, not close, so JdbcFactory is not involved.
        closeFactory();
    }

    public FactoryPoolConfig getPoolConfig() {
        return config;
    }

    /**
     * A new config affects only later calls; pools already larger than the new sizes are not
     * trimmed here.
     */
    public void setPoolConfig(FactoryPoolConfig config) {
        this.config = config;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean enabled) {
        autoReconnect = enabled;
    }

    /** @return поколение фабрики, увеличивается при каждом ее закрытии
     */    
    int getGeneration() {
        return generation;
    }
    
    /**
     * Marks the factory not alive without closing it. The next idle scan then calls
     * renewConnection if autoReconnect is on.
     */
    void dead() {
        isAlive = false;
    }

    public void addConnectionListener(ConnectionListener listener) {
        synchronized (connectionListeners) {
            // Backed by a set, so adding the same listener twice has no effect.
            connectionListeners.add(listener);
        }
    }
    
    public void removeConnectionListener(ConnectionListener listener) {
        synchronized (connectionListeners) {
            connectionListeners.remove(listener);
        }
    }
    
    public enum ErrorTypes {
        CONNECTION_ERROR, REQUEST_ERROR, LOCK_ERROR
    }
    
}
