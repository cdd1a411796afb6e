/*
 * Runs against a live server. One factory, cf, is built in @BeforeAll and used by all the tests;
 * TEST_JDBC is created if missing, and the fixed-id rows are cleared before and after the class.
 * Tests work through JdbcQuery and JdbcUpdate and never commit ID4, leaving its removal to release
 * or rollback. The pool test restores the config it changes, and the renew test closes the factory
 * it builds.
 */
package ru.fenrebex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.fenrebex.exception.SystemException;
import ru.fenrebex.jdbc.statpool.ConnectionClosedException;
import ru.fenrebex.jdbc.statpool.SQLConnection;
import ru.fenrebex.utils.ResourceKeeper;

/**
 * Firebird connections against the local server (alias armbodb), the factories built as the internal
 * app's Application builds them: queries, updates, commit, rollback and read-only transactions; a released
 * connection handed out again by the pool with its uncommitted work rolled back; a closed connection
 * refusing further use; date arguments bound with their time of day; a renewed factory connecting
 * anew; an external query without commit rolled back.
 */
class JdbcConnectionJobTest {
    private static final String URL = "jdbc:firebirdsql:localhost/3050:armbodb?lc_ctype=WIN1251";
    /**
     * cleanRows deletes only ID1 to ID3, because no test commits ID4; a committed ID4 would make
     * the next insert of it fail on the primary key.
     */
    private static final int ID1 = 8101, ID2 = 8102, ID3 = 8103, ID4 = 8104;
    private static JdbcConnectionFactory cf;

    @BeforeAll
    static void connect() throws SQLException {
        Map<Object, Object> props = new HashMap<>();
        props.put("db.url", URL);
        props.put("db.user", "SYSDBA");
        props.put("db.password", "masterkey");
        props.put("db.auth.plain", "true");
        // initFactory gets the same properties before the factory is looked up by name, and
        // disconnect closes cf before JdbcFactory.
        JdbcFactory.initFactory(props);
        cf = JdbcConnectionFactory.getConnectionFactory(props, "SYS_CORE");
        try (SQLConnection c = cf.getSQLConnection()) {
            // The DDL is committed before any test inserts into the table.
            if (!FbUtil.tableExists(c, "TEST_JDBC")) {
                JdbcUpdate.update(c, "create table TEST_JDBC(id integer primary key, name varchar(100))");
                c.commit();
            }
        }
        // Clears rows that an aborted earlier run may have committed, so the fixed-id inserts
        // don't collide on the primary key.
        cleanRows();
    }

    @AfterAll
    static void disconnect() throws Exception {
        cleanRows();
        cf.close();
        JdbcFactory.close();
    }

    private static void cleanRows() throws SQLException {
        try (SQLConnection c = cf.getSQLConnection()) {
            JdbcUpdate.update(c, "delete from TEST_JDBC where id in (?, ?, ?)", ID1, ID2, ID3);
            c.commit();
        }
    }

    private static String name(Connection c, int id) throws SQLException {
        try (ResourceKeeper<ResultSet> rk = JdbcQuery.execute(c, "select name from TEST_JDBC where id = ?", id)) {
            // Gives null when the row is absent; the keeper closes the result set when the try
            // block ends.
            return rk.getResource().next() ? rk.getResource().getString(1) : null;
        }
    }

    @Test
    void queriesUpdatesCommitsRollsBackAndReadsOnly() throws SQLException {
        try (SQLConnection c = cf.getSQLConnection(IsolationLevel.READ_COMMITTED)) {
            // Needs an arm_bo_config row with id 1 whose name is "test".
            String cfg = new JdbcQuery<String>(c, "select name from arm_bo_config where id = 1") {
                @Override
                protected String processResult(ResultSet rs) throws SQLException {
                    return rs.next() ? rs.getString(1) : null;
                }
            }.execute();
            assertEquals("test", cfg);

            assertEquals(1, JdbcUpdate.update(c, "insert into TEST_JDBC(id, name) values (?, ?)", ID1, "kept"));
            c.commit();
            assertEquals(1, JdbcUpdate.update(c, "insert into TEST_JDBC(id, name) values (?, ?)", ID2, "dropped"));
            // The uncommitted insert is visible inside its own transaction and is gone after
            // rollback.
            assertEquals("dropped", name(c, ID2));
            c.rollback();
            assertNull(name(c, ID2));
        }
        try (SQLConnection ro = cf.getReadOnlySQLConnection()) {
            assertEquals("kept", name(ro, ID1));
            // A write on a read-only connection surfaces as SystemException, not SQLException, and
            // its message must mention read-only.
            SystemException e = assertThrows(SystemException.class,
                    () -> JdbcUpdate.update(ro, "delete from TEST_JDBC where id = ?", ID1));
            assertTrue(e.getMessage().contains("read-only"), e.getMessage());
        }
    }

    @Test
    void releasedConnectionIsHandedOutAgainWithItsWorkRolledBack() throws SQLException {
        // The pool config is swapped for this test only; finally restores DEFAULT_CONFIG so later
        // tests get the usual pool.
        cf.setPoolConfig(new FactoryPoolConfig(1, 1, 150, 300));
        try {
            SQLConnection first = cf.getSQLConnection();
            JdbcUpdate.update(first, "insert into TEST_JDBC(id, name) values (?, ?)", ID3, "uncommitted");
            // Closing without commit hands the connection back to the pool; the next request must
            // return the very same object, with the ID3 insert rolled back.
            first.close();
            try (SQLConnection again = cf.getSQLConnection()) {
                assertSame(first, again);
                assertNull(name(again, ID3));
            }
        } finally {
            cf.setPoolConfig(FactoryPoolConfig.DEFAULT_CONFIG);
        }
    }

    @Test
    void connectionUsedAfterCloseThrows() throws SQLException {
        SQLConnection c = cf.getSQLConnection();
        c.close();
        assertTrue(c.isClosed());
        // After close, both commit and a query through the connection must throw
        // ConnectionClosedException.
        assertThrows(ConnectionClosedException.class, c::commit);
        assertThrows(ConnectionClosedException.class,
                () -> JdbcQuery.exists(c, "select 1 from rdb$database"));
    }

    @Test
    void dateArgumentsKeepTheirTimeOfDay() throws SQLException {
        Timestamp ts = Timestamp.valueOf("2021-05-31 10:20:30");
        try (SQLConnection c = cf.getSQLConnection();
             ResourceKeeper<ResultSet> rk = JdbcQuery.execute(c, "select cast(? as varchar(30)) from rdb$database", ts)) {
            assertTrue(rk.getResource().next());
            // The cast shows that the bound Timestamp kept its time of day, printed with a
            // trailing .0 fraction.
            assertEquals("2021-05-31 10:20:30.0", rk.getResource().getString(1));
            // uncommitted, so rolled back when the connection is released
            JdbcUpdate.update(c, "insert into TEST_JDBC(id, name) values (?, ?)", ID4, new Date(ts.getTime()));
            // A java.util.Date written into the varchar column reads back as the full timestamp
            // text, so binding kept the time of day as well as the date.
            assertEquals("2021-05-31 10:20:30.0", name(c, ID4));
        }
    }

    @Test
    void renewedFactoryConnectsAnew() throws SQLException {
        // A one-element array lets the listener lambda count connects, since a captured local must
        // be effectively final.
        int[] connects = {0};
        // This is a separate factory built from cf's props, so renewing it leaves cf's pool alone.
        // The listener must fire once for the first connect and once more after renewConnection.
        JdbcConnectionFactory f = new JdbcConnectionFactory(cf.getConnectionProps());
        f.addConnectionListener(factory -> connects[0]++);
        try {
            f.getSQLConnection().close();
            f.renewConnection();
            f.getSQLConnection().close();
            assertEquals(2, connects[0]);
        } finally {
            f.close();
        }
    }

    @Test
    void externalQueryWithoutCommitRollsBack() throws SQLException {
        boolean[] rolledBack = {false};
        Transactional t = new Transactional() {
            public void beforeCommit(TransactionalManager tm) {}
            public void afterCommit(TransactionalManager tm) {}
            public void commitError(TransactionalManager tm, SQLException e) {}
            public void beforeRollback(TransactionalManager tm) {}
            public void afterRollback(TransactionalManager tm) { rolledBack[0] = true; }
            public void rollbackError(TransactionalManager tm, SQLException e) {}
        };
        // With false, the test expects the work not to be committed: the subscribed Transactional
        // must see afterRollback, and the ID4 insert is discarded.
        new ExternalQuery<Integer>(cf.getConnectionProps(), IsolationLevel.READ_COMMITTED).execute(conn -> {
            ((SQLConnection) conn).subscribeTransactional(t);
            return JdbcUpdate.update(conn, "insert into TEST_JDBC(id, name) values (?, ?)", ID4, "external");
        }, false);
        assertTrue(rolledBack[0]);
    }
}
