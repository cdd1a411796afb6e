package ru.fenrebex.dpo.exchange;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Sends and receives messages over a socket, one frame each: an int length, then the message
 * body (see Message).
 */
public class Connection implements Closeable {

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    /**
     * receive throws SocketTimeoutException when no data comes within timeoutMillis; 0 waits
     * without limit.
     */
    public Connection(Socket socket, int timeoutMillis) throws IOException {
        this.socket = socket;
        socket.setSoTimeout(timeoutMillis);
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /**
     * Synchronized, since a reader thread and another thread may both send on one connection.
     */
    public synchronized void send(Message msg) throws IOException {
        byte[] body = msg.toBytes();
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    /**
     * Blocks for the next message. Throws EOFException when the peer has closed the connection.
     */
    public Message receive() throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Invalid message length " + length);
        }
        byte[] body = new byte[length];
        in.readFully(body);
        return Message.fromBytes(body);
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
