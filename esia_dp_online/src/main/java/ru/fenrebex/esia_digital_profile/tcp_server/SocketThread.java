/*
 * Runs one client TCP connection on its own thread, started as soon as it is constructed, reading
 * messages in a loop until a stop, an error or close(). A connection is first tracked in
 * TCPServer.tempSocketMap under a generated socket id. A START_SOCKET message moves it into
 * TCPServer.serverSessionMap under the session id it carries. A stop or EXCEPTION message makes it
 * reply STOP_SOCKET and drop out. Any exit path ends in close(), which releases the connection.
 */
package ru.fenrebex.esia_digital_profile.tcp_server;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.dpo.exception.DPOError;
import ru.fenrebex.dpo.exception.ToolSystemException;
import ru.fenrebex.dpo.exchange.Connection;
import ru.fenrebex.dpo.exchange.Message;
import ru.fenrebex.dpo.exchange.MessageType;
import ru.fenrebex.dpo.utils.Utils;
import ru.fenrebex.esia_digital_profile.tcp_processor.EsiaErrorProcessor;

public class SocketThread extends Thread implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(SocketThread.class);
    private final Connection connection;
    /**
     * Cleared only by close(). Once false, the read loop ends and processTcpException neither
     * removes the session nor rethrows.
     */
    private boolean isRunning = true;
    /**
     * Key in TCPServer.tempSocketMap while no session id is known yet.
     */
    private String socketId = Utils.getUUID();
    /**
     * Stays null until a START_SOCKET message arrives, so log prefixes and timeout errors before
     * that show null.
     */
    private String sessionId = null;

    /**
     * Calls start() inside the constructor, so the receive loop may already be running when the
     * caller gets the object.
     */
    SocketThread(Socket clientSocket, int maxSessionDuration) throws IOException {
        this.connection = new Connection(clientSocket, maxSessionDuration);
        start();
    }

    String getSocketId(){
        return socketId;
    }

    public void run() {
        try {
            while (isRunning) {
                // Blocks until a message arrives. Read failures leave the loop through the catch
                // blocks below.
                Message msg = connection.receive();
                LOG.debug(getMsgLogPrefix() +  "message received: " + msg.getBase64());
                if (MessageType.START_SOCKET.equals(msg.getType())) {
                    // the session is known now: move this thread from the temporary map to the session map
                    sessionId = msg.getSessionId();
                    TCPServer.serverSessionMap.put(sessionId, this);
                    TCPServer.tempSocketMap.remove(socketId);
                    LOG.debug(getMsgLogPrefix() +  "serviceProcessor started");

                } else if(msg.isStop() || MessageType.EXCEPTION.equals(msg.getType())) {
                    // The reply uses the incoming message's session id, not the stored field. The
                    // break then leads to close() in finally.
                    send(new Message(MessageType.STOP_SOCKET, msg.getSessionId(), true));
                    TCPServer.serverSessionMap.remove(sessionId);
                    break;
                }
            }

        } catch(EOFException ex) {
            processTcpException(ex, "Client closed connection", false);
        } catch(SocketTimeoutException ex) {
            // On a read timeout, an error with code 302 is sent for this session before the usual
            // cleanup. If that send fails, the failure is only logged.
            EsiaErrorProcessor timeoutErrorProcessor = new EsiaErrorProcessor(sessionId, DPOError.ERR_302_MAX_TIME_WAIT_EXPIRED.getStringCode(), "Max time wait expired");
            try {
                timeoutErrorProcessor.sendTcpRequest();
            } catch (IOException e) {
                LOG.error("Error send tcp_exception message", e);
            }
            processTcpException(ex, "Server timeout exception", false);
        } catch (Exception ex) {
            // Any other failure is wrapped and rethrown by processTcpException. The finally block
            // still closes the connection first.
            processTcpException(ex);
        } finally {
            try {
                close();
            } catch (IOException e) {
                LOG.error("err closing socketThread", e);
            }
        }
    }

    private void processTcpException(Exception ex) {
        processTcpException(ex, null, true);
    }

    private void processTcpException(Exception ex, String message, boolean rethrowException){
        if(message == null) {
            message = getMsgLogPrefix() + "Error reading InputSteam";
        }

            // If close() already ran, for example during server shutdown, the exception is an
            // expected result of closing and is ignored.
            if(isRunning) {
                if(sessionId != null) {
                    TCPServer.serverSessionMap.remove(sessionId);
                }
                if(rethrowException) {
                    throw new ToolSystemException(ex, message);
                }
            }
    }

    private String getMsgLogPrefix(){
        return String.format("SessionId = %s, SocketId = %s. ", sessionId, socketId);
    }

    public void send(Message msg) throws IOException {
        connection.send(msg);
        LOG.debug(getMsgLogPrefix() + " message send: " + msg.getBase64());
    }

    @Override
    public void close() throws IOException {
        // Clearing the flag first means an exception raised by closing the connection is treated
        // as shutdown by processTcpException.
        isRunning = false;
        TCPServer.tempSocketMap.remove(socketId);
        try {
            if(!connection.isClosed()) {
                connection.close();
            }
            LOG.debug("Connection closed sid = " + sessionId);
        }catch(IOException e){
            LOG.error(getMsgLogPrefix() + "Error closing socket", e);
        }
    }
}
