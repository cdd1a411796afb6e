/*
 * Holds the process-wide database setup. init merges system properties into the given map and
 * publishes it to AppProperties and JdbcFactory. start then builds a connection factory from the
 * DB URL, user and password properties and opens the main read-committed Context on it. A
 * read-only Context is created lazily on first request and dropped whenever the connection factory
 * is replaced, so later requests reopen it from the new factory. stop tears down the read-only
 * context, the factory and then the main context, and clears the static instance field.
 */
package ru.fenrebex.esia_digital_profile.application;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.esia_digital_profile.AppProperties;
import ru.fenrebex.esia_digital_profile.application.system.Context;
import ru.fenrebex.esia_digital_profile.application.system.ReadOnlyContext;
import ru.fenrebex.exception.SystemException;
import ru.fenrebex.jdbc.ConnectionProps;
import ru.fenrebex.jdbc.IsolationLevel;
import ru.fenrebex.jdbc.JdbcConnectionFactory;
import ru.fenrebex.jdbc.JdbcFactory;
import ru.fenrebex.jdbc.statpool.SQLConnection;
import ru.fenrebex.utils.ApplicationConsts;
import ru.fenrebex.utils.StringUtils;
import ru.fenrebex.utils.TypeConverter;

public abstract class Application {
    private static final Logger LOGGER = LoggerFactory.getLogger(Application.class);

    /**
     * Static instance read by getApplication; stop sets it to null, and nothing in this class
     * assigns it.
     */
    protected static Application application;
    Context applContext;
    private JdbcConnectionFactory connectionFactory;
    private Context readOnlyContext;

    protected Application() {
    }

    public static synchronized Application getApplication() {
        return application;
    }

    /**
     * Returns defaultValue only when the property is absent; any present value, whatever its type,
     * goes through TypeConverter.getBoolean.
     */
    public static Boolean getProperty(Application app, String name, boolean defaultValue) {
        Object prop = AppProperties.getInstance().getProperty(name);
        return prop == null ? defaultValue : TypeConverter.getBoolean(prop);
    }

    public static String getProperty(Application app, String name) {
        return StringUtils.toString(AppProperties.getInstance().getProperty(name));
    }

    public JdbcConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    /**
     * Closes the cached read-only context before swapping factories, because that context's
     * connection came from the old factory; the next getReadOnlyContext call reopens it from the
     * new one.
     */
    public synchronized void setConnectionFactory(JdbcConnectionFactory connectionFactory) {
        closeReadOnlyContext();
        this.connectionFactory = connectionFactory;
    }

    public void init(Map<Object, Object> props) throws IOException {
        // The supplied map is changed in place, and system properties are copied over its entries,
        // so a JVM -D setting wins over a map entry with the same key.
        props.putAll(System.getProperties());
        AppProperties.getInstance().setProperties(props);
        JdbcFactory.initFactory(props);
    }

    protected ConnectionProps getConnectionProps() {
        return new ConnectionProps(AppProperties.getInstance().getStringProperty(ApplicationConsts.DB_URL),
                                   AppProperties.getInstance().getStringProperty(ApplicationConsts.DB_USER),
                                   AppProperties.getInstance().getStringProperty(ApplicationConsts.DB_PASSWORD),
                                   null, null, JdbcConnectionFactory.ISC_LOCK_TIMEOUT, null, null);
    }

    /**
     * Requires init to have run, because the DB URL, user and password come from AppProperties.
     * Replaces the connection factory, which drops any read-only context, and then opens the main
     * context on a fresh read-committed connection.
     */
    public Context initApplContext() throws SQLException {
        ConnectionProps connectionProps = getConnectionProps();
        setConnectionFactory(JdbcConnectionFactory.getConnectionFactory(connectionProps));
        SQLConnection connection = getConnectionFactory().newConnection(IsolationLevel.READ_COMMITTED);
        applContext = new Context(this, connection, connectionProps);
        return applContext;
    }

    public void start() throws SQLException {
        initApplContext();
    }

    /**
     * Close failures are swallowed, and the field is nulled either way so a later stop or
     * replacement does not close the same factory again.
     */
    protected void closeConnectionFactory() {
        try {
            if (connectionFactory != null) connectionFactory.close();
        } catch (Exception ignored) {
        }
        connectionFactory = null;
    }

    public void stop() {
        closeReadOnlyContext();
        closeConnectionFactory();
        applContext.close();
        application = null;
    }

    /**
     * Lazily creates the shared read-only context on the first call, and a SQLException there is
     * rethrown unchecked as a SystemException. The method is synchronized so that concurrent
     * callers share one instance.
     */
    public synchronized Context getReadOnlyContext() {
        try {
            initReadOnlyContext();
        } catch (SQLException e) {
            throw SystemException.sqlException(e, null);
        }
        return readOnlyContext;
    }

    public void setReadOnlyContext(Context con) {
        readOnlyContext = con;
    }

    private void initReadOnlyContext() throws SQLException {
        if (readOnlyContext == null) readOnlyContext = new ReadOnlyContext(this);
    }

    /**
     * Clears the field before closing, so the context is forgotten even if close fails; such
     * failures are only logged.
     */
    private void closeReadOnlyContext() {
        Context con = readOnlyContext;
        if (con != null) {
            readOnlyContext = null;
            try {
                con.close();
            } catch (Exception ignored) {
                LOGGER.warn("Exception closing application main RO context", ignored);
            }
        }
    }
}
