/*
 * Sends an AUTH_CODE message for one session, carrying the authorization code and request id from
 * the given EsiaAuthSession. The session lookup and delivery come from
 * EsiaTcpProcessor.sendTcpRequest.
 */
package ru.fenrebex.esia_digital_profile.tcp_processor;

import ru.fenrebex.dpo.exchange.Message;
import ru.fenrebex.dpo.exchange.MessageType;
import ru.fenrebex.esia_digital_profile.model.EsiaAuthSession;

/**
 * Передаёт по TCP код авторизации ЕСИА
 */
public class EsiaAuthCodeProcessor extends EsiaTcpProcessor {

    EsiaAuthSession authSession;

    public EsiaAuthCodeProcessor(String sessionId, EsiaAuthSession authSession) {
        super(sessionId);
        this.authSession = authSession;
    }

    @Override
    public MessageType getMsgType() {
        return MessageType.AUTH_CODE;
    }

    @Override
    public Message getTcpRequest() {
        Message msg = new Message(getMsgType(), sessionId);
        // Values are read when the message is built; ServiceApi sets them only for non-empty
        // parameters.
        msg.setAuthCode(authSession.getAuthCode());
        msg.setRequestId(authSession.getRequestId());
        return msg;
    }
}
