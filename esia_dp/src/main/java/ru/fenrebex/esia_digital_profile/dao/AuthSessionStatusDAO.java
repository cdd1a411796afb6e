/*
 * Reads rows of AUTH_SESSION_STATUS into AuthSessionStatus objects through the inherited
 * select-by-key, with STATUS_CODE as the key column instead of ID. Insert and update are refused,
 * while delete and the existence check are inherited unchanged.
 */
package ru.fenrebex.esia_digital_profile.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.fenrebex.esia_digital_profile.model.AuthSessionStatus;
import ru.fenrebex.exception.SystemException;

public class AuthSessionStatusDAO<T extends AuthSessionStatus> extends AbstractDAO<T> {
    private final static String METANAME = "AUTH_SESSION_STATUS";
    private final static String ID_KEY = "STATUS_CODE";

    @Override
    protected Void parseResultSet(ResultSet rs, T data) throws SQLException {
        // Only the first matching row is copied; when no status has the key, data keeps whatever
        // values it already held.
        if (rs.next()) {
            data.setStatusCode( rs.getInt("STATUS_CODE"));
            data.setStatusName( rs.getString("STATUS_NAME"));
        }
        return null;
    }

    @Override
    protected String getIdKey() {
        return ID_KEY;
    }

    /**
     * Always throws, so status rows can be read or deleted through this DAO but never created or
     * changed.
     */
    @Override
    public void insert(Connection con, T data) {
        throw new SystemException("Операция вставки недопустима для данного объекта");
    }

    @Override
    public void update(Connection con, T data) {
        throw new SystemException("Операция обновления недопустима для данного объекта");
    }

    @Override
    public String getMetaname() {
        return METANAME;
    }
}
