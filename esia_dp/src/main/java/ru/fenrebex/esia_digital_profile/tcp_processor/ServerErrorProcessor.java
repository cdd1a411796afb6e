/*
 * Handles an EXCEPTION message from the peer by recording its error description against the
 * message's session id; the reply stays the base class's STOP_SOCKET message.
 */
package ru.fenrebex.esia_digital_profile.tcp_processor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.dpo.exchange.Message;
import ru.fenrebex.esia_digital_profile.processor.ErrorProcessor;

public class ServerErrorProcessor extends AServerRequestProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(ServerErrorProcessor.class);

    protected ServerErrorProcessor(Message msgRequest) {
        super(msgRequest);
    }

    @Override
    public void processServerRequest() {
        ErrorProcessor.processDocumentErrorWaitingCode(msgRequest.getSessionId(), msgRequest.getErrorDesc());
    }
}
