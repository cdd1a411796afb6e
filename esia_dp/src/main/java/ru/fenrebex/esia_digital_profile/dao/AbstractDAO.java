package ru.fenrebex.esia_digital_profile.dao;

import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

import ru.fenrebex.esia_digital_profile.model.BaseDataImpl;
import ru.fenrebex.jdbc.JdbcQuery;
import ru.fenrebex.jdbc.JdbcUpdate;

/**
 * Базовая реализация дао.
 * Все операции выполняются с переданным методу Connection.
 *
 * @param <T> тип класса для которого формируется дао
 */
public abstract class AbstractDAO<T extends BaseDataImpl> implements GenericDAO<T> {
    /**
     * Must advance the cursor itself; AuthSessionStatusDAO and IsAuthSessionDAO read at most the
     * first row and leave data untouched when there is none.
     */
    abstract protected Void parseResultSet(ResultSet rs, T data) throws SQLException;

    /**
     * Key column used in every WHERE clause here; subclasses override it when their key is not
     * "ID".
     */
    protected String getIdKey() {
        return "ID";
    }

    /**
     * Table or view name, concatenated straight into the SQL text.
     */
    abstract public String getMetaname();

    /**
     * Returns null when the column is SQL NULL; otherwise the whole stream is read into memory.
     */
    public static byte[] getBlobByteArray(ResultSet rsData, String fieldName) throws SQLException, IOException {
        Blob rsBlob = rsData.getBlob(fieldName);
        return (rsBlob != null) ? IOUtils.toByteArray(rsBlob.getBinaryStream()) : null;
    }

    /**
     * Возвращает SQL запрос для выборки данных об обхекте
     *
     * @return SQL запрос для выборки данных об обхекте
     */
    public String getSelectQuery() {
        return "select * from " + getMetaname();
    }

    @Override
    public void initDBObject(Connection con, Object key, final T data) {
        // The key is bound as a parameter, while table and key column names come from getMetaname
        // and getIdKey.
        new JdbcQuery<Void>(con, getSelectQuery() + " where " + getIdKey() + " = ?") {
            protected int setParameters(PreparedStatement pstmt, int offset) throws SQLException {
                return setParamAsObject(pstmt, offset, key);
            }

            @Override
            protected Void processResult(ResultSet rs) throws SQLException {
                return parseResultSet(rs, data);
            }
        }.execute();
    }

    /**
     * True when at least one row has this key; only the key column is selected.
     */
    public boolean isExists(Connection con, Object key) {
        return new JdbcQuery<Boolean>(con, "select " + getIdKey() + " from " + getMetaname()
                + " where " + getIdKey() + " = ?") {
            protected int setParameters(PreparedStatement pstmt, int offset) throws SQLException {
                return setParamAsObject(pstmt, offset, key);
            }

            @Override
            protected Boolean processResult(ResultSet rs) throws SQLException {
                return rs.next();
            }
        }.execute();
    }

    @Override
    public void delete(Connection connection, T data) {
        String sql = "delete from " + getMetaname() + " where " + getIdKey() + " = ?";

        JdbcUpdate.update(connection, sql, data.getId());
    }

    /**
     * По списку полей запроса insert формирует часть запроса только со значениями без названий полей
     *
     * @param sql - список полей запроса inset
     * @return - часть запроса insert в виде values(...)
     */
    protected String addValuesParam(String sql) {
        // Emits one placeholder per comma-separated column, e.g. "A, B, C" gives "values(?, ?,
        // ?)"; an empty string still gives "values(?)".
        StringBuilder res = new StringBuilder("values(");
        int cnt = sql.split(",").length;
        for (int i = 0; i < cnt; i++) {
            if (i > 0) {
                res.append(", ");
            }
            res.append("?");
        }
        res.append(")");
        return res.toString();
    }

    /**
     * Формирует ограничение выборки в виде FIRST / SKIP
     */
    protected static String getSkipSql(Integer firstIdx, Integer skipIdx) {
        // SKIP is added only together with FIRST, e.g. (10, 20) gives " FIRST 10 SKIP 20"; a null
        // firstIdx gives "". The leading space lets the result be appended directly.
        String skipSql = "";
        if (firstIdx != null) {
            skipSql = " FIRST " + firstIdx;
            if (skipIdx != null && skipIdx > 0) {
                skipSql += " SKIP " + skipIdx;
            }
        }
        return skipSql;
    }
}
