/*
 * Base for messages pushed to a client connection of the TCP server. sendTcpRequest looks up the
 * session id in TCPServer.serverSessionMap and writes the message that the subclass builds in
 * getTcpRequest.
 */
package ru.fenrebex.esia_digital_profile.tcp_processor;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.esia_digital_profile.tcp_server.SocketThread;
import ru.fenrebex.esia_digital_profile.tcp_server.TCPServer;
import ru.fenrebex.exception.SystemException;

/**
 * Базовый процессор, отправляющий сообщение в TCP-сессию по её идентификатору
 */
public abstract class EsiaTcpProcessor implements IProcessor{

    private static final Logger LOG = LoggerFactory.getLogger(EsiaTcpProcessor.class);


    final String sessionId;

    protected EsiaTcpProcessor(String sessionId){
        this.sessionId = sessionId;
    }

    public void sendTcpRequest() throws IOException {
        SocketThread socketThread = TCPServer.serverSessionMap.get(sessionId);
        // A missing entry or a thread that is no longer alive is logged and raised as
        // SystemException, so the caller learns the message was not delivered.
        if (socketThread == null || !socketThread.isAlive()) {
            LOG.error(String.format("socketThread already closed sessionId = %s", sessionId));
            throw new SystemException("socketThread already closed sessionId = %s", sessionId);
        }else {
            LOG.debug(String.format("Sending request id=%s", sessionId));
            socketThread.send(getTcpRequest());
        }
    }
}
