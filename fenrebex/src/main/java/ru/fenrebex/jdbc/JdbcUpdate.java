/*
 * Executes a non-query statement through a fresh PreparedStatement on each call and returns the
 * update count. update binds its varargs in order through setParamAsObject, after any parameters
 * JdbcCommand sets.
 */
package ru.fenrebex.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.fenrebex.exception.DbException;

public class JdbcUpdate extends JdbcCommand {


    public JdbcUpdate(Connection con, String sql) {
    	super(con, sql);
    }

    /**
     * Shorthand: binds the given parameters and executes the update in one call,
     * e.g. <code>JdbcUpdate.update(conn, sql, params)</code>.
     */
	public static int update(Connection conn, String sql, final Object... args) throws DbException {
        return new JdbcUpdate(conn, sql) {
            @Override
            protected int setParameters(PreparedStatement pstmt, int offset) throws SQLException {
                offset = super.setParameters(pstmt, offset);
                if (args != null) {
                	for (Object arg : args) {
                		offset = setParamAsObject(pstmt, offset, arg);
                	}
                }
                return offset;
            }
        }.executeUpdate();
    }

	/**
	 * Nothing is cached: the statement is prepared, bound from offset 0, executed and closed in
	 * the finally block. Errors from both preparation and execution are printed to standard output
	 * and converted by FbUtil.processException.
	 */
	public int executeUpdate() throws DbException {
		PreparedStatement pstmt;
		try {
			pstmt = conn.prepareStatement(sql);
		} catch (SQLException e) {
			System.out.println("SQL: " + sql + e.getMessage());
			e.printStackTrace();
			throw FbUtil.processException(conn, e);
		}
		try {
			try {
				setParameters(pstmt, 0);
				return pstmt.executeUpdate();
			} finally {
				pstmt.close();
			}
		} catch (SQLException e) {
			System.out.println("SQL: " + sql + e.getMessage());
			e.printStackTrace();
			throw FbUtil.processException(conn, e);
		}
	}


}
