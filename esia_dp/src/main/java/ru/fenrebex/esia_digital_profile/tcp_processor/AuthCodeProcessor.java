/*
 * Handles an AUTH_CODE message by loading the auth session stored under the message's session id
 * inside one system call. The code is accepted only while the session still awaits it and its
 * stored request id matches the message. If it is accepted, the code and session id are stored;
 * otherwise the status becomes AUTH_ERROR, and in both cases the session is saved. After that
 * call, and after the reply is sent, postProcessing reloads the session and runs
 * MarkerGetterProcessor on it, but only when the code was accepted.
 */
package ru.fenrebex.esia_digital_profile.tcp_processor;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.dpo.exchange.Message;
import ru.fenrebex.esia_digital_profile.application.Application;
import ru.fenrebex.esia_digital_profile.application.system.Context;
import ru.fenrebex.esia_digital_profile.application.system.SystemCallVoid;
import ru.fenrebex.esia_digital_profile.model.DataObjetFactory;
import ru.fenrebex.esia_digital_profile.model.IsAuthSession;
import ru.fenrebex.esia_digital_profile.model.StatusCode;
import ru.fenrebex.esia_digital_profile.processor.MarkerGetterProcessor;
import ru.fenrebex.exception.SystemException;

public class AuthCodeProcessor extends AServerRequestProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(AuthCodeProcessor.class);

    /**
     * Set during processing and read by postProcessing; it stays null if processing never got this
     * far.
     */
    private String sessionId = null;
    /**
     * True only after the code is accepted, and reset when the system call fails, so that
     * postProcessing then skips marker retrieval.
     */
    private boolean processedSuccessfully = false;

    protected AuthCodeProcessor(Message msgRequest) {
        super(msgRequest);
    }

    @Override
    public void processServerRequest() {
        new SystemCallVoid(Application.getApplication()) {
            @Override
            protected void runVoid(Context con) throws SQLException, SystemException {
                try {
                    sessionId = msgRequest.getSessionId();

                    IsAuthSession authSession = DataObjetFactory.getObject(con, IsAuthSession.class, sessionId);
                    // With no stored session nothing is saved, and processedSuccessfully stays
                    // false.
                    if (authSession != null) {
                        try {
                            // На всякий случай проверяем, что еще ждем
                            if (!StatusCode.AWAIT_AUTH_CODE.getCode().equals(authSession.getStatusCode())) {
                                LOG.debug("JOB by sessionId = " + sessionId + " not AWAIT_AUTH_CODE");
                                // Setting AUTH_ERROR here makes the next condition fail, so the
                                // else branch logs and sets it again.
                                authSession.setStatusCode(StatusCode.AUTH_ERROR.getCode());
                            }

                            // Case-insensitive match. A session no longer waiting, a null auth code
                            // or a mismatched id marks AUTH_ERROR; a null stored request id throws
                            // and is caught below.
                            if (StatusCode.AWAIT_AUTH_CODE.getCode().equals(authSession.getStatusCode())
                                    && authSession.getRequestId().equalsIgnoreCase(msgRequest.getRequestId())
                                    && msgRequest.getAuthCode() != null) {
                                authSession.setAuthCode(msgRequest.getAuthCode());
                                authSession.setEsiaSessionId(msgRequest.getSessionId());
                                processedSuccessfully = true;
                            } else {
                                LOG.debug("JOB by sessionId = " + sessionId + " esia_tcp_msg not correct");
                                authSession.setStatusCode(StatusCode.AUTH_ERROR.getCode());
                            }

                        } catch (Exception e) {
                            LOG.error("Error checking auth status sessiondId " + sessionId, e);
                            // A failed check leaves the session in AUTH_ERROR without rethrowing,
                            // so the save below still runs.
                            authSession.setStatusCode(StatusCode.AUTH_ERROR.getCode());
                        }
                        // Saved on every path through the inner try, whether the code was accepted
                        // or the status is AUTH_ERROR.
                        authSession.saveInTransaction();
                    }
                } catch (Exception e) {
                    // Only load or save failures get here; the flag is cleared before rethrowing
                    // so that postProcessing does nothing.
                    processedSuccessfully = false;
                    throw e;
                }
            }
        }.execute();
    }

    @Override
    public void postProcessing() {
        // Runs in its own system call, apart from the one in processServerRequest, and needs both
        // a known session id and an accepted code.
        if (sessionId != null && processedSuccessfully) {
            new SystemCallVoid(Application.getApplication()) {
                @Override
                protected void runVoid(Context con) throws SQLException, SystemException {

                    // Reloaded rather than reused, so it reflects what the first call saved.
                    IsAuthSession authSession = DataObjetFactory.getObject(con, IsAuthSession.class, sessionId);
                    try {
                        // Запускаем получение маркера сразу после завершения транзакции, которой принят код подтверждения
                        new MarkerGetterProcessor(authSession).process();
                        authSession.saveInTransaction();
                    } catch (Exception e) {
                        // Marker errors are only logged; the session is not saved in that case and
                        // nothing is rethrown.
                        LOG.error("Error getting marker sessionId " + sessionId, e);
                    }

                }
            }.execute();
        }
    }
}
