/*
 * Maps IS_AUTH_SESSION rows, keyed by SESSION_ID, to IsAuthSession objects. The inherited
 * initDBObject runs the keyed select and hands the cursor to parseResultSet, which fills the
 * object from the first row and also loads the linked AuthSessionStatus. Insert and update write
 * the same twelve columns back with positional parameters. CREATE_DATE is read but written by
 * neither.
 */
package ru.fenrebex.esia_digital_profile.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.fenrebex.esia_digital_profile.model.AuthSessionStatus;
import ru.fenrebex.esia_digital_profile.model.DataObjetFactory;
import ru.fenrebex.esia_digital_profile.model.IsAuthSession;
import ru.fenrebex.jdbc.JdbcUpdate;

public class IsAuthSessionDAO<T extends IsAuthSession> extends AbstractDAO<T>{
    public final static String METANAME = "IS_AUTH_SESSION";
    public final static String ID_KEY = "SESSION_ID";

    @Override
    protected Void parseResultSet(ResultSet rs, T data) throws SQLException {
        // Only the first row is used; with no matching session the object is left as it was.
        if (rs.next()) {
            data.setSessionId(rs.getString ("SESSION_ID"));
            data.setRequestId(rs.getString("REQUEST_ID"));
            // JDBC getInt returns 0 for a NULL column, as getLong does for TOKEN_EXPIRATION_TIME,
            // so these fields never come back null from here.
            data.setStatusCode (rs.getInt("STATUS_CODE"));
            data.setAttemptsNumber( rs.getInt("ATTEMPTS_NUMBER"));
            data.setEsiaSessionId(rs.getString("ESIA_SESSION_ID"));
            data.setCreateDate(rs.getTimestamp("CREATE_DATE"));
            data.setScenario(rs.getString("SCENARIO"));

            // The status object comes from DataObjetFactory using the session's context and code;
            // when the code is null no lookup is made and the previous status reference stays.
            if (data.getStatusCode() != null) {
                data.setAuthSessionStatus(DataObjetFactory.getObject(data.getContext(), AuthSessionStatus.class, data.getStatusCode()));
            }

            data.setAuthCode(rs.getString("AUTH_CODE"));
            data.setEsiaUserId(rs.getString("ESIA_USER_ID"));
            data.setIdentificationToken(rs.getString("IDENTIFICATION_TOKEN"));
            data.setTokenExpirationTime(rs.getLong("TOKEN_EXPIRATION_TIME"));
            data.setTokenTime(rs.getTimestamp("TOKEN_TIME"));
            data.setAccessToken(rs.getString("ACCESS_TOKEN"));
        }

        return null;
    }

    @Override
    public void insert(Connection con, T data) {
        // The parameters below are bound in exactly this column order, twelve of them; reordering
        // either list silently stores values in the wrong columns.
        String sql =  "insert into IS_AUTH_SESSION (SESSION_ID, REQUEST_ID, STATUS_CODE, ATTEMPTS_NUMBER, ESIA_SESSION_ID, SCENARIO," +
                "AUTH_CODE, ESIA_USER_ID, IDENTIFICATION_TOKEN, TOKEN_EXPIRATION_TIME, TOKEN_TIME, ACCESS_TOKEN)\n" +
                 "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        JdbcUpdate.update(con, sql, data.getSessionId(), data.getRequestId(), data.getStatusCode(), data.getAttemptsNumber(), data.getEsiaSessionId(), data.getScenario(),
                data.getAuthCode(), data.getEsiaUserId(), data.getIdentificationToken(), data.getTokenExpirationTime(), data.getTokenTime(),
                data.getAccessToken());
    }

    @Override
    public void update(Connection con, T data) {

        // Parameter order follows the SET list, where ACCESS_TOKEN comes before TOKEN_TIME, then
        // SESSION_ID last for the WHERE clause; SESSION_ID itself and CREATE_DATE are never
        // changed.
        String sql = "update IS_AUTH_SESSION\n set REQUEST_ID = ?,\n" +
                "    STATUS_CODE = ?,\n" +
                "    ATTEMPTS_NUMBER = ?,\n" +
                "    ESIA_SESSION_ID = ?,\n" +
                "    SCENARIO = ?,\n" +
                "    AUTH_CODE = ?,\n" +
                "    ESIA_USER_ID = ?,\n" +
                "    IDENTIFICATION_TOKEN = ?,\n" +
                "    TOKEN_EXPIRATION_TIME = ?,\n" +
                "    ACCESS_TOKEN = ?,\n" +
                "    TOKEN_TIME = ? where (SESSION_ID = ?)   ";
        JdbcUpdate.update(con, sql, data.getRequestId(), data.getStatusCode(), data.getAttemptsNumber(), data.getEsiaSessionId(), data.getScenario(),
                data.getAuthCode(), data.getEsiaUserId(), data.getIdentificationToken(), data.getTokenExpirationTime(), data.getAccessToken(),
                data.getTokenTime(), data.getSessionId());
    }

    /**
     * This key makes the inherited initDBObject, isExists and delete match rows by SESSION_ID.
     */
    @Override
    protected String getIdKey() {
        return ID_KEY;
    }

    @Override
    public String getMetaname() {
        return METANAME;
    }
}
