/*
 * Starts the online web app once in an embedded Jetty on free ports, then drives it the way a
 * browser would, over HTTP to RedirectURI, and the way the internal app would, over the TCP socket
 * the app listens on. Each test opens TCP clients through register or connect, and closeClients
 * closes them after the test. Results are checked in three places: the HTTP status and Location
 * header, the Message the session's client receives, and the line the app writes to the day's
 * journal file. The tests run in their Order values because the last one stops Jetty, and stopApp
 * then skips the stop.
 */
package ru.fenrebex.esia_digital_profile;

import static org.junit.jupiter.api.Assertions.*;

import java.io.EOFException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.*;

import ru.fenrebex.dpo.exchange.Connection;
import ru.fenrebex.dpo.exchange.Message;
import ru.fenrebex.dpo.exchange.MessageType;
import ru.fenrebex.esia_digital_profile.tcp_server.TCPServer;

/**
 * The online app run in an embedded Jetty, driven over HTTP and its TCP protocol. TCPServer is a
 * once-only singleton, so Jetty starts once and the stop test runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OnlineAppTest {
    /**
     * Idle limit in milliseconds, passed to the app as MaxSessionDuration; the silent-session test
     * expects a session to last at least this long, and the stop test expects the stop to close
     * sockets sooner.
     */
    private static final int MAX_SESSION = 2000;
    /**
     * These must equal the app's configured SuccessResult and FaultResult exactly, because
     * Location headers are compared with them as whole strings.
     */
    private static final String SUCCESS = "http://localhost:8082/success";
    private static final String FAULT = "http://localhost:8082/fault";
    private static Server server;
    private static String base;
    /**
     * The TCP port picked in startApp; the stop test connects to it again to prove the listener is
     * gone.
     */
    private static int tcpPort;
    /**
     * Journal file named after today's year, month and day, which journalLine searches.
     */
    private static String journal;
    /**
     * Filled by connect. Each test gets its own instance, so each test has a fresh list, and
     * closeClients closes every entry afterwards.
     */
    private final List<Connection> clients = new ArrayList<>();

    @BeforeAll
    static void startApp() throws Exception {
        // Binding port 0 and closing the socket again yields a free port for the app's TCP
        // listener, which is passed on as ConnectionPort.
        try (ServerSocket s = new ServerSocket(0)) {
            tcpPort = s.getLocalPort();
        }
        // Set before server.start so they are in place when the web app starts.
        System.setProperty("ConnectionPort", String.valueOf(tcpPort));
        System.setProperty("MaxSessionDuration", String.valueOf(MAX_SESSION));
        journal = String.format("/tmp/es_%1$tY_%1$tm_%1$td.log", new Date());
        // Port 0 lets Jetty choose a free HTTP port, which is read back from the first connector
        // below.
        server = new Server(0);
        WebAppContext ctx = new WebAppContext();
        ctx.setResourceBase("src/main/webapp");
        ctx.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        ctx.setContextPath("/esia_dp_online");
        // The web app loads classes from the test classpath first, so the TCPServer maps the tests
        // poll are the same ones the app fills.
        ctx.setParentLoaderPriority(true);
        // A failed web app start throws from server.start instead of leaving the tests to run
        // against a context that never started.
        ctx.setThrowUnavailableOnStartupException(true);
        server.setHandler(ctx);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
                + "/esia_dp_online/RedirectURI/";
    }

    @AfterAll
    static void stopApp() throws Exception {
        // The stop test has usually stopped the server already by the time this runs.
        if (server != null && !server.isStopped()) {
            server.stop();
        }
    }

    @AfterEach
    void closeClients() throws Exception {
        for (Connection c : clients) {
            c.close();
        }
    }

    @Test
    @Order(1)
    void timeAnswersServerTime() throws Exception {
        HttpURLConnection http = request("GET", "time");
        assertEquals(200, http.getResponseCode());
        String body = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // The body must parse in this day-first pattern with milliseconds and lie within 10
        // seconds of the test's own clock.
        Date time = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss.SSS").parse(body);
        assertTrue(Math.abs(time.getTime() - System.currentTimeMillis()) < 10_000, body);
    }

    @Test
    @Order(2)
    void codeIsHandedToTheSessionAndBrowserSentToSuccess() throws Exception {
        // Each method gets its own fresh session, so the two runs cannot see each other's messages
        // or journal lines.
        for (String method : new String[] {"GET", "POST"}) {
            String id = UUID.randomUUID().toString();
            Connection client = register(id);
            String params = "code=C-" + method + "&state=S-" + method;
            // GET carries code/state in the query, POST in a form body as an HTML form sends them
            HttpURLConnection http = method.equals("GET") ? request(method, id + "?" + params)
                    : request(method, id, params);
            assertEquals(302, http.getResponseCode(), method);
            // Only id is appended to the success page; code and state reach the session over TCP
            // instead.
            assertEquals(SUCCESS + "?id=" + id, http.getHeaderField("Location"), method);
            Message msg = client.receive();
            assertEquals(MessageType.AUTH_CODE, msg.getType(), method);
            assertEquals(id, msg.getSessionId());
            assertEquals("C-" + method, msg.getAuthCode(), method);
            assertEquals("S-" + method, msg.getRequestId(), method);
            String line = journalLine(id);
            assertFalse(line.endsWith("idbank_error"), line);
            // A POST has no query string, so its journal line holds null where a GET's holds the
            // sent parameters.
            assertTrue(line.contains(id + ";" + (method.equals("GET") ? params : "null") + ";"), line);
        }
    }

    @Test
    @Order(3)
    void esiaErrorGoesToFaultAndToTheSession() throws Exception {
        String id = UUID.randomUUID().toString();
        Connection client = register(id);
        // The request has error and state but no code, so the error branch runs; state is neither
        // forwarded nor put in the redirect.
        HttpURLConnection http = request("GET", id + "?error=access_denied&state=S");
        assertEquals(302, http.getResponseCode());
        // The error comes before id because the app appends it first.
        assertEquals(FAULT + "?error=access_denied&id=" + id, http.getHeaderField("Location"));
        Message msg = client.receive();
        assertEquals(MessageType.EXCEPTION, msg.getType());
        assertEquals(id, msg.getSessionId());
        // The session receives the fixed code idbank_error, with the text from ESIA as the
        // description.
        assertEquals("idbank_error", msg.getError());
        assertEquals("access_denied", msg.getErrorDesc());
        assertTrue(journalLine(id).contains(id + ";error=access_denied&state=S;"));
    }

    @Test
    @Order(4)
    void unknownSessionGoesToFaultWithIdbankError() throws Exception {
        // No client registers this id, so handing over the code fails and the fault branch runs.
        String id = UUID.randomUUID().toString();
        HttpURLConnection http = request("GET", id + "?code=C&state=S");
        assertEquals(302, http.getResponseCode());
        // The fault URL carries code and state back with idbank_error and, unlike the other
        // redirects, has no id.
        assertEquals(FAULT + "?code=C&state=S&error=idbank_error", http.getHeaderField("Location"));
        String line = journalLine(id);
        // The journal's query has error=idbank_error appended, and the entry ends with the
        // idbank_error flag.
        assertTrue(line.contains(id + ";code=C&state=S&error=idbank_error;"), line);
        assertTrue(line.endsWith(";idbank_error"), line);
    }

    @Test
    @Order(5)
    void stopFlagOrExceptionFromClientEndsTheSession() throws Exception {
        for (MessageType type : new MessageType[] {MessageType.AUTH_START, MessageType.EXCEPTION}) {
            String id = UUID.randomUUID().toString();
            Connection client = register(id);
            // AUTH_START is sent with the stop flag set and EXCEPTION without it; each of them
            // must still end the session.
            client.send(new Message(type, id, type == MessageType.AUTH_START));
            Message reply = client.receive();
            // The server answers STOP_SOCKET with the stop flag, then closes the socket, which the
            // client sees as EOF.
            assertEquals(MessageType.STOP_SOCKET, reply.getType(), type.name());
            assertEquals(id, reply.getSessionId());
            assertTrue(reply.isStop());
            assertThrows(EOFException.class, client::receive, type.name());
            // Once the session is closed, its id counts as unknown and a redirect for it goes to
            // the fault page.
            HttpURLConnection http = request("GET", id + "?code=C&state=S");
            assertEquals(FAULT + "?code=C&state=S&error=idbank_error", http.getHeaderField("Location"), type.name());
        }
    }

    @Test
    @Order(6)
    void silentSessionGetsError302AndIsClosed() throws Exception {
        String id = UUID.randomUUID().toString();
        long start = System.currentTimeMillis();
        Connection client = register(id);
        // Nothing is sent, so this receive returns only when the idle limit expires.
        Message msg = client.receive();
        assertTrue(System.currentTimeMillis() - start >= MAX_SESSION);
        assertEquals(MessageType.EXCEPTION, msg.getType());
        // The timeout arrives as an EXCEPTION whose error is 302, and the socket is closed after
        // it.
        assertEquals("302", msg.getError());
        assertThrows(EOFException.class, client::receive);
    }

    @Test
    @Order(7)
    void stoppingTheAppStopsTheTcpServer() throws Exception {
        long start = System.currentTimeMillis();
        // One socket registers a session and the other only connects, so the stop must close both
        // kinds.
        Connection registered = register(UUID.randomUUID().toString());
        // The size is taken before connecting, so any growth past it shows the new socket was
        // accepted.
        int accepted = TCPServer.tempSocketMap.size();
        Connection unregistered = connect();
        waitFor(() -> TCPServer.tempSocketMap.size() > accepted, "socket accepted");
        // Stopping Jetty undeploys the web app, which must take the TCP listener and all its
        // sockets down with it.
        server.stop();
        assertThrows(EOFException.class, registered::receive);
        assertThrows(EOFException.class, unregistered::receive);
        // closed by the stop, not by the idle timeout
        assertTrue(System.currentTimeMillis() - start < MAX_SESSION, "closed after " + (System.currentTimeMillis() - start) + " ms");
        // A refused connection shows that the listening socket itself was closed.
        assertThrows(ConnectException.class, () -> new Socket("localhost", tcpPort).close());
    }

    /** A client connected to the TCP server (retried while the server thread binds its port). */
    private Connection connect() throws Exception {
        // Retries every 50 ms for up to 3 seconds, because the listener may still be binding right
        // after startup.
        long end = System.currentTimeMillis() + 3000;
        while (true) {
            try {
                Connection c = new Connection(new Socket("localhost", tcpPort), 5000);
                clients.add(c);
                return c;
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /**
     * A client that has sent START_SOCKET at once, as the internal app's TCPClient does, once the server holds
     * it under the id.
     */
    private Connection register(String id) throws Exception {
        // START_SOCKET is sent at once, and the wait below makes sure later HTTP requests for the
        // id find the session.
        Connection c = connect();
        c.send(new Message(MessageType.START_SOCKET, id));
        waitFor(() -> TCPServer.serverSessionMap.containsKey(id), "session registered " + id);
        return c;
    }

    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 10 ms and fails the test with the given description after 3 seconds.
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting: " + what);
            Thread.sleep(10);
        }
    }

    private static HttpURLConnection request(String method, String path) throws Exception {
        // The empty form is written only for POST, so GET calls send no body.
        return request(method, path, "");
    }

    private static HttpURLConnection request(String method, String path, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be checked.
        http.setInstanceFollowRedirects(false);
        http.setConnectTimeout(5000);
        http.setReadTimeout(5000);
        http.setRequestMethod(method);
        if (method.equals("POST")) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = http.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the status sends the request and waits for the answer, so the app has handled
        // the request by the time this returns.
        http.getResponseCode();
        return http;
    }

    private static String journalLine(String id) throws Exception {
        // Journal lines have a tab before the session id and a semicolon after it. The first such
        // line is the request's entry, and if none exists the test fails.
        return Files.readAllLines(Paths.get(journal), StandardCharsets.UTF_8).stream()
                .filter(l -> l.contains("\t" + id + ";")).findFirst()
                .orElseThrow(() -> new AssertionError("no journal line for " + id));
    }
}
