/*
 * Watches an authorization session that is waiting for its code and ends that wait. At startup,
 * startJobCheckAuthStatusAfterReboot reads the id of every session still in AWAIT_AUTH_CODE. It
 * schedules one job per session through SysJobController, keyed by the session id and firing every
 * second. Each run loads the session inside a SystemCall: a session that has left AWAIT_AUTH_CODE
 * is left as it is, and one still waiting is set to AUTH_CODE_ERROR and saved. Both outcomes, a
 * missing session and any failure all lead to stopJob with this job's key.
 */
package ru.fenrebex.esia_digital_profile.job;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.esia_digital_profile.AppProperties;
import ru.fenrebex.esia_digital_profile.application.Application;
import ru.fenrebex.esia_digital_profile.application.system.Context;
import ru.fenrebex.esia_digital_profile.application.system.SystemCall;
import ru.fenrebex.esia_digital_profile.model.DataObjetFactory;
import ru.fenrebex.esia_digital_profile.model.IsAuthSession;
import ru.fenrebex.esia_digital_profile.model.StatusCode;
import ru.fenrebex.exception.SystemException;
import ru.fenrebex.jdbc.JdbcQuery;

public class CheckAuthStatusJob extends SysJob {
    private static final Logger LOG = LoggerFactory.getLogger(CheckAuthStatusJob.class);

    private final String sessionId;

    public CheckAuthStatusJob(Application appl, String sessionId) {
        // The session id doubles as the Quartz job and trigger key, so stopJob(getKey()) targets
        // exactly this session's trigger; Quartz rejects a second job for the same session, and
        // addJob only logs that.
        super(appl, CheckAuthStatusJob.getJobPeriod(), sessionId);
        this.sessionId = sessionId;
    }

    /**
     * Period in milliseconds, since SysJobController passes it to withIntervalInMilliseconds:
     * 1000L means one firing per second.
     */
    public static long getJobPeriod() {
        return 1000L;
    }

    /**
     * Добавить в планировщик проверки авторизации
     * @param appl приложение
     */
    public static void startJobCheckAuthStatusAfterReboot(Application appl) {
        String sql = "SELECT SESSION_ID from IS_AUTH_SESSION where status_code = ?";
        List<String> sessions = new SystemCall<List<String>>(appl) {
            @Override
            protected List<String> run(Context con) throws SQLException, SystemException {
                return new JdbcQuery<List<String>>(con.getConnection(), sql) {
                    @Override
                    protected int setParameters(PreparedStatement pstmt, int offset) throws SQLException {
                        // Advances the offset before binding, so the single placeholder gets index
                        // offset + 1 (1 when starting from 0), and returns that last index used.
                        offset++;
                        pstmt.setInt(offset, StatusCode.AWAIT_AUTH_CODE.getCode());
                        return offset;
                    }

                    @Override
                    protected List<String> processResult(ResultSet rs) throws SQLException {
                        List<String> res = new ArrayList<>();
                        while (rs.next()) {
                            res.add(rs.getString("SESSION_ID"));
                        }
                        return res;
                    }
                }.execute();
            }
        }.execute();

        // An empty result schedules nothing.
        for (String session : sessions) {
            SysJobController.addJob(new CheckAuthStatusJob(appl, session));
        }
    }

    @Override
    public void run() {
        LOG.debug("JOB by sessionId = " + sessionId + " started");
        boolean stopJob = false;

        AppProperties.getInstance();

        try {
            stopJob = new SystemCall<Boolean>(appl) {
                @Override
                protected Boolean run(Context con) throws SQLException, SystemException {
                    // getObject returns null when no row exists for this id, which leads to the
                    // error branch below.
                    IsAuthSession authSession = DataObjetFactory.getObject(con, IsAuthSession.class, sessionId);

                    if (authSession != null) {
                        // Any other status, including null, counts as already settled and stops
                        // the job without writing anything.
                        if (!StatusCode.AWAIT_AUTH_CODE.getCode().equals(authSession.getStatusCode())) {
                            LOG.debug("JOB by sessionId = " + sessionId + " not AWAIT_AUTH_CODE");
                            return true;
                        }

                        // устанавливаем код ошибки истечение ожидания получения кода авторизации
                        authSession.setStatusCode(StatusCode.AUTH_CODE_ERROR.getCode());
                        authSession.saveInTransaction();

                        return true;
                    } else {
                        String msg = "IsAuthSession with sessiondId = " + sessionId + " not found";
                        LOG.error(msg);
                        // Thrown out of the SystemCall; the catch below logs it and unschedules
                        // the trigger, so a vanished session is not polled again.
                        throw new SystemException(msg);
                    }
                }
            }.execute();
        } catch (Exception e) {
            // The exception is logged here. stopJob stays false, so the trigger is removed only
            // once.
            LOG.error("JOB by sessionId = " + sessionId + " failed", e);
            SysJobController.stopJob(getKey());
        }

        if (stopJob) {
            SysJobController.stopJob(getKey());
        }
    }
}
