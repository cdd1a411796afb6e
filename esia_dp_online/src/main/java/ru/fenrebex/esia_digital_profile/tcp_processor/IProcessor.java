package ru.fenrebex.esia_digital_profile.tcp_processor;

import ru.fenrebex.dpo.exchange.Message;
import ru.fenrebex.dpo.exchange.MessageType;

/**
 * Implementations supply the message type and the message to send over a session's socket.
 */
public interface IProcessor {

    /**
     * Тип процессора - какой тип сообщения может обрабатывать...
     * @return MessageType
     */
    MessageType getMsgType();

    /**
     * Сообщение которое будет отправлено на сервер
     * @return Message
     */
    Message getTcpRequest();
}
