package ru.fenrebex.jdbc.statpool;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import ru.fenrebex.utils.ErrorLogger;

/**
 * Pools idle prepared statements keyed by SQL text, and tracks statements that are in use so leaks
 * can be found at transaction end. Every method synchronizes on the pool.
 */
final class StatementPool {
    private static final Long ONE = 1L;
    /**
     * Idle time in milliseconds after which an entry loses its release-count protection: 15 * 60 *
     * 1000 = 900000 ms.
     */
    public static final long TIMEOUT = 15 * 60 * 1000;

    private int preparedCount = 0;
    private final Map<String, PreparedItem> preparedStatements = new HashMap<String, PreparedItem>();
    private final int cacheSize;
    private final Map<String, Long> qtyPrepare = new HashMap<>();

    private final IdentityHashMap<SQLPreparedStatement, String> usedStatements =
            new IdentityHashMap<SQLPreparedStatement, String>(10);
    //при обнаружении леакнутых стейтментов в checkUsedStatements надо тут почистить стейтменты
    //иначе есть вероятность, что они закроются после проверки на вызов close в ресултсете,
    //которая будет проходить в SQLStatement в первой же последующей транзакции
    private final IdentityHashMap<SQLStatementBase<?>, Object> statements =
            new IdentityHashMap<SQLStatementBase<?>, Object>(10);


    private final static class StatementData implements Comparable<StatementData> {
        final SQLPreparedStatement stmt;
        final long lastAccessTime;

        StatementData(SQLPreparedStatement stmt) {
            this.stmt = stmt;
            lastAccessTime = System.currentTimeMillis();
        }

        /**
         * Orders by access time, oldest first. A tie goes to hashCode so that two different
         * statements released in the same millisecond both stay in the TreeSet.
         */
        public int compareTo(StatementData another) {
            if(another == null)
                throw new NullPointerException();
            if(this == another)
                return 0;
            else if(lastAccessTime < another.lastAccessTime)
                return -1;
            else if(lastAccessTime > another.lastAccessTime)
                return 1;
            else
                return stmt == another.stmt ? 0 : hashCode() < another.hashCode() ? -1 : 1;
        }
    }

    private static final class PreparedItem {
        long minAccessTime;
        long maxAccessTime;
        /**
         * first() is the oldest idle statement and last() the newest.
         */
        SortedSet<StatementData> statements = new TreeSet<>();

        public PreparedItem() {
            minAccessTime = maxAccessTime = System.currentTimeMillis();
        }

        public void setMaxAccessTime(long maxAccessTime) {
            this.maxAccessTime = maxAccessTime;
        }

        public void setMinAccessTime(long minAccessTime) {
            this.minAccessTime = minAccessTime;
        }

        public boolean isEmpty() {
            return statements.isEmpty();
        }

        public StatementData first() {
            return statements.first();
        }

        public StatementData last() {
            return statements.last();
        }

        public void addStatement(StatementData sd) {
            if (statements.add(sd)) {
                setMaxAccessTime(sd.lastAccessTime);
            }
        }

        /**
         * Once the set is empty, minAccessTime stays unchanged; callers drop empty items from the
         * map.
         */
        public boolean removeStatement(StatementData sd) {
            boolean b = statements.remove(sd);
            if (!isEmpty()) {
                setMinAccessTime(first().lastAccessTime);
            }
            return b;
        }
    }

    /**
     * Constructor
     * @param cacheSize - the size of statement pool
     */
    StatementPool(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    /**
     * Called every time when new ordinal statement is created.
     * @param stmt SQLStatement instance
     */
    synchronized void addStatement(SQLStatementBase<?> stmt) {
        statements.put(stmt, null);
    }

    synchronized void removeStatement(SQLStatementBase<?> stmt) {
        statements.remove(stmt);
    }

    /**
     * Called by SQLStatement when prepareStatement requested.
     * @param sql SQL query string
     * @return prepared statement or null if there is no suitable statement in pool.
     * @throws SQLException propagate
     */
    synchronized SQLPreparedStatement getPreparedStatement(String sql) throws SQLException {
        PreparedItem preparedItem = preparedStatements.get(sql);
        if(preparedItem != null && !preparedItem.isEmpty()) {
            // Hands out the most recently released statement.
            StatementData statementData = preparedItem.last();
            if(!preparedItem.removeStatement(statementData)) {
                throw new SQLException("Internal error");
            }
            // preparedCount counts idle statements across all items. Empty items are removed, so
            // the map holds only non-empty items.
            preparedCount--;
            if(preparedItem.isEmpty())
                preparedStatements.remove(sql);
            return statementData.stmt;
        }
        return null;
    }

    /**
     * Called by SQLStatement after prepareStatement requested and there was no suitable
     * stmt in pool and server statement was prepared.
     * @param stmt SQLPreparedstatement instance
     * @param sql SQL query string
     */
    synchronized void addPrepareStatement(SQLPreparedStatement stmt, String sql) {
        // A statement may be registered as in use only once; a second put with the same instance
        // throws.
        Object res = usedStatements.put(stmt, sql);
        if(res != null)
            throw new IllegalStateException();
    }

    /**
     * Called by SQLPreparedStatement when statement gets free.
     * @param stmt - SQLPreparedStatement instance
     * @throws SQLException propagate
     */
    synchronized void releasePreparedStatement(SQLPreparedStatement stmt) throws SQLException {
        String sql = usedStatements.remove(stmt);
        // An unregistered statement is neither pooled nor closed.
        if(sql == null) return;  // must never happen
        // A cacheSize of zero or less disables pooling, so every released statement is closed.
        if(cacheSize <= 0) {
            stmt.closeEntry();
            return;
        }
        // Counts releases per SQL text. A higher count protects an entry from eviction by
        // less-used SQL.
        Long qty = qtyPrepare.get(sql);
        qty = qty == null ? ONE : qty + 1;
        qtyPrepare.put(sql, qty);
        boolean mayAdd = false;
        if(preparedCount < cacheSize) {
            mayAdd = true;
        } else {
            // search for oldest old statement to delete
            long now = System.currentTimeMillis();
            long oldestTime = now;
            String oldestItemKey = null;
            PreparedItem oldestItem = null;
            for(Map.Entry<String, PreparedItem> entry: preparedStatements.entrySet()) {
                PreparedItem item = entry.getValue();
                String itemKey = entry.getKey();
                // A release never evicts a statement for its own SQL.
                if(itemKey.equals(sql)) continue;
                // After TIMEOUT without a release into this item, its count drops to 1, so any
                // release can evict it.
                if(now - item.maxAccessTime > TIMEOUT) {// reset qty counter so every old statement becomes a candidate for deletion
                    qtyPrepare.put(itemKey, ONE);
                }
                // The count is never null here: it is stored before the item is created and
                // removed together with it. For example, with qty 3, an item counted 5 is skipped
                // unless it is stale.
                if(qty < qtyPrepare.get(itemKey))
                    continue;
                // Among the candidates, the item whose oldest idle statement is oldest wins.
                // Because the comparison is strict against now, entries stamped exactly now never
                // qualify.
                if(item.minAccessTime < oldestTime && !(item.isEmpty())) {
                    oldestTime = item.minAccessTime;
                    oldestItem = item;
                    oldestItemKey = itemKey;
                }
            }
            if(oldestItem != null) {
                // Only one statement is evicted, which frees exactly one slot for the one being
                // released.
                StatementData sd =  oldestItem.first();
                oldestItem.removeStatement(sd);
                preparedCount--;
                sd.stmt.closeEntry();
                if(oldestItem.isEmpty()) {
                    preparedStatements.remove(oldestItemKey);
                    // The count is forgotten with the item, so that SQL starts again from 1.
                    qtyPrepare.remove(oldestItemKey);
                }
                mayAdd = true;
            }
        }
        if(mayAdd) {
            PreparedItem prepItem = preparedStatements.get(sql);
            if(prepItem == null) {
                prepItem = new PreparedItem();
                preparedStatements.put(sql, prepItem);
            }
            prepItem.addStatement(new StatementData(stmt));
            preparedCount++;
        } else
            stmt.closeEntry();
    }

    /**
     * Called when statement pool is ought to be closed.
     * @throws SQLException propagate
     */
    synchronized void killCache() throws SQLException {
        // If a close throws, the remaining statements stay unclosed, but the maps and the count
        // are still reset. In-use statements are not touched.
        try {
            for(PreparedItem item: preparedStatements.values()) {
                for(StatementData statement: item.statements) {
                    statement.stmt.closeEntry();
                }
            }
        } finally {
            qtyPrepare.clear();
            preparedStatements.clear();
            preparedCount = 0;
        }
    }

    /**
     * Called at the end of the transaction.
     * Checks for corresponding JDBC main functions close has been called.
     * If not, print error message with statement creation stack (if it is known),
     * and close the reference.
     * @throws SQLException propagate
     */
    synchronized void checkUsedStatements() throws SQLException {
        // Closes and forgets both plain statements and checked-out prepared ones. If a close
        // throws, the remaining entries stay registered.
        if(!statements.isEmpty() || !usedStatements.isEmpty()) {
            ErrorLogger.logWarn("Some statements were not closed");
            for(Iterator<SQLStatementBase<?>> it = statements.keySet().iterator(); it.hasNext();) {
                SQLStatementBase<?> st = it.next();
                if(st.openStack != null)
                    ErrorLogger.logError("Statement not closed.", st.openStack);
                st.closeEntry();
                it.remove();
            }

            for(Iterator<Map.Entry<SQLPreparedStatement, String>> it = usedStatements.entrySet().iterator(); it.hasNext();) {
                Map.Entry<SQLPreparedStatement, String> entry = it.next();
                SQLPreparedStatement st = entry.getKey();
                if(st.openStack != null)
                    ErrorLogger.logError("Used statement not closed.", st.openStack);
                st.closeEntry();
                it.remove();
            }
        }
    }
}
