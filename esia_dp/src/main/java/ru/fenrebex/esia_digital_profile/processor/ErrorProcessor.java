/*
 * Marks an auth session as failed when the TCP server reports an error while the session waits for
 * its authorization code. The lookup and the status change run inside one SystemCallVoid, and the
 * session is written with saveInTransaction.
 */
package ru.fenrebex.esia_digital_profile.processor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.esia_digital_profile.application.Application;
import ru.fenrebex.esia_digital_profile.application.system.Context;
import ru.fenrebex.esia_digital_profile.application.system.SystemCallVoid;
import ru.fenrebex.esia_digital_profile.model.DataObjetFactory;
import ru.fenrebex.esia_digital_profile.model.IsAuthSession;
import ru.fenrebex.esia_digital_profile.model.StatusCode;
import ru.fenrebex.esia_digital_profile.tcp_client_exchange.TCPClient;
import ru.fenrebex.exception.SystemException;

public class ErrorProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(TCPClient.class);

    /**
     * errDesc is only logged. Any Throwable, including a database failure, is logged and
     * swallowed, so the caller never learns whether the status was written.
     */
    public static void processDocumentErrorWaitingCode(final String sessionId, final String errDesc) {
        try {
            new SystemCallVoid(Application.getApplication()) {
                @Override
                protected void runVoid(Context con) throws SystemException {
                    LOG.debug("Error message from tcpServer sessionId = " + sessionId + ", msg " + errDesc);
                    IsAuthSession authSession = DataObjetFactory.getObject(con, IsAuthSession.class,
                            sessionId);
                    // Only a session in AWAIT_AUTH_CODE moves to AUTH_ERROR; a missing session, or
                    // one in any other state, is left unchanged.
                    if (authSession != null && StatusCode.AWAIT_AUTH_CODE.getCode().equals(authSession.getStatusCode())) {
                        LOG.debug("Error message from tcpServer sessionId = " + sessionId + " document was AWAIT_AUTH_CODE");
                        authSession.setStatusCode(StatusCode.AUTH_ERROR.getCode());
                        authSession.saveInTransaction();
                    }
                }
            }.execute();
        } catch (Throwable e) {
            LOG.error("Error writing failed status ", e);
        }
    }
}
