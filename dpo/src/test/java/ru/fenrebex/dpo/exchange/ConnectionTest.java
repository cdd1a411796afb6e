/*
 * Checks Connection against a real loopback socket pair: a whole message crossing intact, a
 * receive timing out, and a receive seeing the other side close. Each test gets a fresh server,
 * client and accepted peer, and all three are closed afterwards.
 */
package ru.fenrebex.dpo.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConnectionTest {

    private ServerSocket server;
    private Connection client;
    private Connection peer;

    @BeforeEach
    void connect() throws Exception {
        // Port 0 lets the system pick a free port. The backlog of 1 is enough to queue the single
        // client until accept takes it.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        client = new Connection(new Socket(server.getInetAddress(), server.getLocalPort()), 5000);
        // The peer's 200 ms timeout keeps receiveTimesOut short. The client's 5000 ms timeout is
        // not reached, since no test receives on the client.
        peer = new Connection(server.accept(), 200);
    }

    @AfterEach
    void close() throws Exception {
        client.close();
        peer.close();
        server.close();
    }

    @Test
    void messageArrivesWhole() throws Exception {
        Message sent = new Message(MessageType.EXCEPTION, "SID-1", true);
        sent.setAuthCode("код");
        sent.setRequestId("REQ-1");
        sent.setError("200");
        sent.setErrorDesc("line 1\nline 2");
        client.send(sent);

        Message got = peer.receive();
        // Equal Base64 means every body byte matched, including the Cyrillic auth code and the
        // newline. The field checks below then show which field came through wrong.
        assertEquals(sent.getBase64(), got.getBase64());
        assertEquals(MessageType.EXCEPTION, got.getType());
        assertEquals("SID-1", got.getSessionId());
        assertTrue(got.isStop());
        assertEquals("код", got.getAuthCode());
        assertEquals("REQ-1", got.getRequestId());
        assertEquals("200", got.getError());
        assertEquals("line 1\nline 2", got.getErrorDesc());
    }

    @Test
    void receiveTimesOut() {
        assertThrows(SocketTimeoutException.class, () -> peer.receive());
    }

    @Test
    void receiveSeesPeerClose() throws Exception {
        // Closing the client ends the peer's input stream, so readInt in receive throws
        // EOFException. The later close in AfterEach then runs on an already closed socket, which
        // Socket allows.
        client.close();
        assertThrows(EOFException.class, () -> peer.receive());
    }
}
