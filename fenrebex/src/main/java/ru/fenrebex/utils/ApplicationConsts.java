/*
 * Holds the names of configuration keys as string constants, which are looked up in the property
 * map that ApplicationUtils loads. The groups cover database connection and login, lock and
 * authentication options, connection and statement pool sizing and lifetime, result output, the
 * application type and role cloning.
 */
package ru.fenrebex.utils;

public class ApplicationConsts {

    public static String DB_URL = "db.url";
    public static String DB_USER = "db.user";
    public static String DB_PASSWORD = "db.password";
    public static String DB_PASSWORD_ENC = "db.password.enc";
    public static String DB_ROLE = "db.role";

    public static String DB_LOCK_TIMEOUT = "db.lock.timeout";
    public static String DB_LOCK_NOWAIT = "db.lock.nowait";
    public static String DB_MF_AUTH = "db.mf.auth";
    public static String DB_AUTH_PLAIN = "db.auth.plain";

    public static String DB_FACTORY_POOL_SIZE = "db.factory.pool.size";
    public static String DB_FACTORY_POOL_RO_SIZE = "db.factory.pool.ro.size";
    public static String DB_FACTORY_STATEMENT_POOL_SIZE = "db.factory.statement.pool.size";
    public static String DB_FACTORY_POOL_LIVETIME = "db.factory.pool.livetime";

    public static String RESULT_TO_FILE = "result.to.file";

    public static String APPLICATION_TYPE = "application.type";
    /**
     * These two values sit next to APPLICATION_TYPE and are not keys in their own right.
     */
    public static String APPL_BANK_CLIENT = "bank_client";
    public static String APPL_ARM_BO = "arm_bo";

    public static String ROLES_TO_CLONE = "roles.to.clone";
}
