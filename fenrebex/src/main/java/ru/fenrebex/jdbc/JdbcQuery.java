/*
 * Runs a parameterised query and converts its ResultSet into a T through the subclass's
 * processResult. The PreparedStatement is prepared on the first execute and held in pstmt.
 * execute(false) leaves it open for reuse or for a result set still being read, while execute()
 * closes it afterwards. QueryExecutor binds varargs and returns the open ResultSet inside a
 * ResourceKeeper whose close releases the statement.
 */
package ru.fenrebex.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.fenrebex.exception.DbException;
import ru.fenrebex.exception.SystemException;
import ru.fenrebex.utils.ErrorLogger;
import ru.fenrebex.utils.ResourceKeeper;

public abstract class JdbcQuery<T> extends JdbcCommand {
	public static final int FETCH_SIZE = 100;

    /**
     * Reused across execute(false) calls; null means the next execute prepares it again.
     */
    private PreparedStatement pstmt = null;


    public JdbcQuery(Connection con, String sql) {
    	super(con, sql);
    }

    public static ResourceKeeper<ResultSet> execute(Connection conn, String sql, Object... args) {
		return new QueryExecutor(conn, sql, args).execute(false);
    }

	/**
	 * True when the query returns at least one row; try-with-resources closes the statement even
	 * if next() throws.
	 */
	public static boolean exists(Connection conn, String sql, Object... args) throws DbException {
		try {
			try (ResourceKeeper<ResultSet> rk = execute(conn, sql, args)) {
				return rk.getResource().next();
			}
		} catch (SQLException e) {
			throw SystemException.sqlException(e, conn);
		}
	}

	/**
	 * @param closeStatement indicates if prepared statement should be closed after execution or should be stored to be reused.
	 * */
	public T execute(boolean closeStatement) throws DbException {
        try {
        	if (pstmt == null) {
        		prepareStatement();
        	}
            return executeStatement(closeStatement);
        }
        catch (SQLException e) {
            // Errors from binding, executing or processResult end up here, so the statement is
            // dropped and the next execute prepares a fresh one.
            closeStatement();
			throw FbUtil.processException(conn, e);
        }
    }

    private void prepareStatement() {
    	try {
			pstmt = conn.prepareStatement(sql);
			// Fetch size is FETCH_SIZE+2, i.e. 102 rows per fetch.
			pstmt.setFetchSize(FETCH_SIZE+2);
		} catch (SQLException e) {
			ErrorLogger.logWarn("SQL: " + sql);
			throw FbUtil.processException(conn, e);
		}
    }

    private T executeStatement(boolean closeStatement) throws SQLException {
    	try {
			ResultSet rs;
			try {
				setParameters(pstmt, 0);
				rs = pstmt.executeQuery();
			} catch (SQLException e) {
				ErrorLogger.logError("SQL: " + sql, e);
				closeStatement();
				throw FbUtil.processException(conn, e);
			}
			return processResult(rs);
    	} finally {
    		// This close runs after processResult has consumed rs, which matters because closing a
    		// statement also closes its result set.
    		if (closeStatement) {
    			closeStatement();
    		}
    	}
    }

	public T execute() throws DbException {
		return execute(true);
	}

	public void closeStatement() {
		if (pstmt != null) {
			try {
				if (!pstmt.isClosed()) {
					pstmt.close();
				}
			} catch (SQLException e) {
		    	ErrorLogger.logError("Error closing statement: ", e);
			}
		}
		// Cleared even when closing failed, so a closed statement is never reused.
		pstmt = null;
    }

	protected abstract T processResult(ResultSet rs) throws SQLException;

	public static class QueryExecutor extends JdbcQuery<ResourceKeeper<ResultSet>> {
	    private Object[] args;
	    public QueryExecutor(Connection conn, String sql, Object... args) {
			super(conn, sql);
	        this.args = args;
	    }
	    @Override
	    protected int setParameters(PreparedStatement pstmt, int offset) throws SQLException {
	        offset = super.setParameters(pstmt, offset);
	        if (args != null) {
	        	for (Object arg : args) {
	        		// bound as JdbcUpdate binds its arguments: offset 0 from super with two args binds
	        		// indexes 1 and 2 and returns 2
	        		offset = setParamAsObject(pstmt, offset, arg);
	            }
	        }
	        return offset;
	    }
	    @Override
	    protected ResourceKeeper<ResultSet> processResult(final ResultSet rs) throws SQLException {
	    	// The statement stays open until the caller closes this keeper, which is why the
	    	// static execute passes false.
	    	return new ResourceKeeper<ResultSet>() {
				@Override
				public ResultSet getResource() {
					return rs;
				}
				@Override
				public void close() {
					closeStatement();
				}
			};
	    }
	}
}
