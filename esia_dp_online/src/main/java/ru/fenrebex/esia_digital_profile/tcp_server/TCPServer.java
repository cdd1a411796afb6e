/*
 * Accepts TCP clients on a configured port and hands each accepted socket to a new SocketThread,
 * which reads it on its own thread. The server itself runs as a lazily created singleton thread.
 * Its two static maps are shared with SocketThread. A connection waits in tempSocketMap until
 * SocketThread re-registers it in serverSessionMap under its session id. close() shuts down every
 * tracked connection and then the listening socket.
 */
package ru.fenrebex.esia_digital_profile.tcp_server;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.dpo.exception.ToolSystemException;
import ru.fenrebex.esia_digital_profile.AppProperties;

public class TCPServer extends Thread implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(TCPServer.class);
    /**
     * Keyed by SocketThread socket id until a session starts. serverSessionMap is keyed by session
     * id. Both are concurrent maps because socket threads update them while the server reads them.
     */
    public static Map<String, SocketThread> tempSocketMap = new ConcurrentHashMap<>();
    public static Map<String, SocketThread> serverSessionMap = new ConcurrentHashMap<>();
    private static TCPServer server = null;
    private boolean isRunning = true;
    private ServerSocket serverSocket;

    public static synchronized TCPServer getInstance() {
        if (server == null) {
            server = new TCPServer();
        }
        return server;
    }

    @Override
    public void run() {
        try {
            startServer();
        } catch (IOException e){
            LOG.error("Error running TCPServer", e);
            // Wrapping the error ends this thread with an unchecked exception after logging it.
            throw new ToolSystemException(e);
        }
    }

    public void startServer() throws IOException {
        AppProperties appProperties = AppProperties.getInstance();
        // The second argument is the accept backlog, not a limit on active sessions.
        serverSocket = new ServerSocket(appProperties.getIntProperty("ConnectionPort"), appProperties.getIntProperty("MaxConnections"));
        try {
            while (isRunning) {
                // Blocks until a client connects. close() closing this socket makes accept throw a
                // SocketException, which ends the loop.
                Socket clientSocket = serverSocket.accept();
                LOG.debug("Connected new client");
                try {
                    SocketThread socketThread = new SocketThread(clientSocket, appProperties.getIntProperty("MaxSessionDuration"));
                    tempSocketMap.put(socketThread.getSocketId(), socketThread);
                }catch(IOException e) {
                    LOG.error("Connection closed", e);
                    clientSocket.close();
                }
            }
        } catch(SocketException ex) {
            LOG.debug("Error listening TCPServer", ex);
            // A "socket closed" message marks a normal shutdown through close(). Any other socket
            // error is rethrown.
            if(ex.getMessage() != null && ex.getMessage().toLowerCase().contains("socket closed")) {
                LOG.debug("TCPServer Socket closed");
            }else {
                throw new ToolSystemException(ex);
            }
        } catch(Exception ex) {
            LOG.error("Error listening TCPServer", ex);
            throw new ToolSystemException(ex);
        } finally {
            // Releases the listening socket and all client threads when the loop ends by an error
            // rather than by close().
            if(serverSocket != null && !serverSocket.isClosed()) {
                stopServer();
            }
        }
    }

    public void stopServer() {
        try {
            close();
        }catch(Exception ignored) {
        }
    }

    public void close() throws IOException {
        isRunning = false;
        try {
            LOG.debug("Socket stoped");
            // Each SocketThread.close() removes itself from tempSocketMap during this iteration.
            // ConcurrentHashMap iterators tolerate that without throwing.
            for (SocketThread socketThread : tempSocketMap.values()) {
                socketThread.close();
            }
            tempSocketMap.clear();
            for (SocketThread socketThread : serverSessionMap.values()) {
                socketThread.close();
            }
            serverSessionMap.clear();
            if(!serverSocket.isClosed()) {
                serverSocket.close();
            }
            // After this, close() or stopServer() cannot be called again successfully, because
            // serverSocket.isClosed() would then throw a NullPointerException.
            serverSocket = null;
        }catch(IOException e){
            LOG.error("Error stopping TCPServer", e);
        }
    }
}
