/*
 * Sends an EXCEPTION message for one session with an error code and description. It uses the same
 * session lookup as EsiaTcpProcessor, and ServiceApi sends it both for its own failures and for
 * errors returned by ESIA.
 */
package ru.fenrebex.esia_digital_profile.tcp_processor;

import ru.fenrebex.dpo.exchange.Message;
import ru.fenrebex.dpo.exchange.MessageType;

/**
 * Передаёт по TCP сообщение об ошибке
 */
public class EsiaErrorProcessor extends EsiaTcpProcessor {

    String errCode;
    String errMessage;

    public EsiaErrorProcessor(String sessionId, String errCode, String errMessage) {
        super(sessionId);
        this.errCode = errCode;
        this.errMessage = errMessage;
    }

    @Override
    public MessageType getMsgType() {
        return MessageType.EXCEPTION;
    }

    @Override
    public Message getTcpRequest() {
        Message message = new Message(getMsgType(),sessionId, true);
        message.setError(errCode);
        message.setErrorDesc(errMessage);
        return message;
    }
}
