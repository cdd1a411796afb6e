/*
 * Holds the read-only and read-write pool sizes, the statement pool size and a maxLiveTime value.
 * They can be given directly, taken from fixed defaults, or read from the application properties,
 * with caller defaults passed to TypeConverter.get.
 */
package ru.fenrebex.jdbc;

import java.util.Map;

import ru.fenrebex.utils.ApplicationConsts;
import ru.fenrebex.utils.ApplicationUtils;
import ru.fenrebex.utils.TypeConverter;

public class FactoryPoolConfig {

    public final int roPoolSize;
    public final int poolSize;
    public final int statementPoolSize;
    /**
     * Built with the no-argument constructor: both pool sizes 0, statement pool 150, maxLiveTime
     * 300.
     */
    public static final FactoryPoolConfig DEFAULT_CONFIG = new FactoryPoolConfig();
    public int maxLiveTime;

    public FactoryPoolConfig(int roPoolSize, int poolSize, int statementPoolSize, int maxLiveTime) {
        this.roPoolSize = roPoolSize;
        this.poolSize = poolSize;
        this.statementPoolSize = statementPoolSize;
        this.maxLiveTime = maxLiveTime;
    }

    public FactoryPoolConfig() {
        this.roPoolSize = 0;
        this.poolSize = 0;
        this.statementPoolSize = 150;
        this.maxLiveTime = 300;
    }

    /**
     * Note the parameter order differs from the four-argument constructor: the pool size comes
     * before the read-only size. maxLiveTime's default is fixed at 300.
     */
    public FactoryPoolConfig(int defaultPoolSize, int defaultRoPoolSize, int defaultStatementPoolSize) {
        Map<Object, Object> properties = ApplicationUtils.getProperties();
        poolSize = TypeConverter.get(properties.get(ApplicationConsts.DB_FACTORY_POOL_SIZE), defaultPoolSize).intValue();
        roPoolSize = TypeConverter.get(properties.get(ApplicationConsts.DB_FACTORY_POOL_RO_SIZE), defaultRoPoolSize).intValue();
        statementPoolSize = TypeConverter.get(properties.get(ApplicationConsts.DB_FACTORY_STATEMENT_POOL_SIZE), defaultStatementPoolSize).intValue();
        maxLiveTime = TypeConverter.get(properties.get(ApplicationConsts.DB_FACTORY_POOL_LIVETIME), 300).intValue();
    }
}
