/*
 * Runs one TCP session with a peer, tagged by a session id: the constructor connects, and start()
 * launches a daemon reader thread and then sends START_SOCKET. The reader closes the session on
 * STOP_SOCKET. Any other message goes to the processor chosen for its type; the processor's reply
 * is sent unless the message is marked stop, and then post-processing runs. A receive or
 * processing error is recorded for the session, reported to the peer as an EXCEPTION message, and
 * ends the loop. On exit the reader removes the session from TCPExchange.TCP_CLIENTS and closes
 * the connection.
 */
package ru.fenrebex.esia_digital_profile.tcp_client_exchange;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.dpo.exception.DPOError;
import ru.fenrebex.dpo.exchange.Connection;
import ru.fenrebex.dpo.exchange.Message;
import ru.fenrebex.dpo.exchange.MessageType;
import ru.fenrebex.esia_digital_profile.exception.ExceptionUtils;
import ru.fenrebex.esia_digital_profile.processor.ErrorProcessor;
import ru.fenrebex.esia_digital_profile.tcp_processor.AServerRequestProcessor;

public class TCPClient implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(TCPClient.class);

    /**
     * Sent with START_SOCKET and every EXCEPTION message, and used as the registry key and in
     * error records.
     */
    private final String sessionId;
    private final Connection connection;

    private MsgHandler handler;
    /**
     * Holds the processor for the last handled message; in this code only the reader thread writes
     * it.
     */
    private AServerRequestProcessor processor;

    public TCPClient(String host, int port, Integer maxTimeout, String sessionId) throws IOException {
        // The socket connects here, so a failed connect throws before any thread exists.
        this.connection = new Connection(new Socket(host, port), maxTimeout);
        this.sessionId = sessionId;
    }

    public void start() throws IOException {
        // The reader starts before START_SOCKET goes out, so it is already receiving when the peer
        // answers; daemon status keeps it from holding the JVM open.
        handler = new MsgHandler();
        handler.setDaemon(true);
        handler.start();
        sendMessage(new Message(MessageType.START_SOCKET, this.sessionId));
        LOG.debug("TCPClient started sid = " + this.sessionId);
    }

    @Override
    public void close() throws IOException {
        LOG.debug("TCPClient closing sid = " + this.sessionId);
        // close() must follow start(), because handler is only set there. Interrupt only sets a
        // flag, and the reader checks it between messages, not while blocked in receive; the
        // receive that closing the connection breaks off ends the reader without an error.
        handler.interrupt();
        if (!connection.isClosed())
            connection.close();
    }

    private void sendMessage(Message msg) throws IOException {
        try {
            // Logging the Base64 form is best-effort; a failure there is swallowed so that the
            // send still happens.
            LOG.debug("Sending tcp message: " + msg.getBase64());
        } catch (Exception ignore) {}

        connection.send(msg);
        LOG.debug("msg send sid = " + this.sessionId);
    }

    private void processTcpException(Exception e) {
        processTcpException(e, null);
    }

    /**
     * Records the error for the session, then tries to tell the peer with an EXCEPTION message. If
     * that send fails, it is only logged. The log line always uses the default text; errDesc
     * carries the specific one. Nothing is done for a client that close() has ended.
     */
    private void processTcpException(Exception e, String msg) {
        if (handler.isInterrupted())
            return;
        if (msg == null)
            msg = "TCP Error read/write msg from RBIClient";

        // Example: an EOF during receive gives "RbiClient closed connection: " followed by the
        // extended text of the exception.
        String errDesc = msg + ": " + ExceptionUtils.getExtendedExceptionMessage(e);
        LOG.error("TCP Error read/write msg from RBIClient", e);
        ErrorProcessor.processDocumentErrorWaitingCode(sessionId, errDesc);

        try {
            Message tcpMsg = new Message(MessageType.EXCEPTION, sessionId, true);
            tcpMsg.setError(DPOError.ERR_200_SYSTEM_ERROR.getStringCode());
            tcpMsg.setErrorDesc(errDesc);
            sendMessage(tcpMsg);
        } catch (IOException ie) {
            LOG.error("Error sending error message to RBI Client", ie);
        }
    }

    private class MsgHandler extends Thread {
        @Override
        public void run() {
            try {
                // The loop ends when close() interrupts this thread, when the connection closes,
                // or when a branch below breaks out.
                while (!currentThread().isInterrupted() && !connection.isClosed()) {
                    Message msg = null;
                    try {
                        msg = connection.receive();
                        LOG.debug(String.format("msg sid = %s received: %s ", sessionId, msg.getBase64()));

                        // STOP_SOCKET has no processor mapping, so it is handled here; close()
                        // interrupts this very thread, and the finally block still runs.
                        if (MessageType.STOP_SOCKET.equals(msg.getType())) {
                            close();
                            break;
                        }

                        handle(msg);

                        // A stop-marked message ends the session once its processor has run, and
                        // no reply is sent for it.
                        if (msg.isStop())
                            break;
                    } catch (EOFException e) {
                        processTcpException(e, "RbiClient closed connection");
                        break;
                    } catch (SocketTimeoutException e) {
                        processTcpException(e, "RbiServer timeout exception");
                        break;
                    } catch (Exception e) {
                        processTcpException(e);
                        break;
                    }
                }
            } finally {
                // Runs on every exit, including an exception thrown from processTcpException
                // itself, so the registry keeps no finished session.
                TCPExchange.TCP_CLIENTS.remove(sessionId);

                try {
                    if (!connection.isClosed())
                        connection.close();
                    LOG.debug("Connection closed sid = " + sessionId);
                } catch (IOException e) {
                    LOG.error("Error closing socket", e);
                }
            }
        }

        /**
         * A new processor is built for each message from its type; an unknown type throws
         * SystemException, which the reader's general catch reports. Post-processing runs after
         * the reply is sent, so the peer gets its answer before the follow-up work starts.
         */
        private void handle(Message msg) throws IOException {
            processor = AServerRequestProcessor.getProcessor(msg.getType(), msg);
            processor.processServerRequest();

            if (!msg.isStop())
                sendMessage(processor.getClientResponse());

            processor.postProcessing();
        }
    }
}
