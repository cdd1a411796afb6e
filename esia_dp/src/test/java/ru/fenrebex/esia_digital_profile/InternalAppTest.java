/*
 * Runs the web app end to end against a Firebird database and checks its HTTP answers, the stored
 * session rows, the journal file and its TCP clients. startApp starts and stops the app once in a
 * class loader of its own, inserts three session rows, then starts it again on the test classpath
 * so the tests can reach its static state directly. The tests depend on their order. The session
 * tests accept each TCP client the app opens on the test's listener and keep it in onlineSessions.
 * The last test stops the server and checks that jobs, application and clients have ended. cleanUp
 * deletes every row whose id starts with this run's prefix.
 */
package ru.fenrebex.esia_digital_profile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.json.Json;
import javax.json.JsonObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.*;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import ru.fenrebex.dpo.exchange.Connection;
import ru.fenrebex.dpo.exchange.Message;
import ru.fenrebex.dpo.exchange.MessageType;
import ru.fenrebex.esia_digital_profile.application.Application;
import ru.fenrebex.esia_digital_profile.application.system.SystemCall;
import ru.fenrebex.esia_digital_profile.model.DataObjetFactory;
import ru.fenrebex.esia_digital_profile.model.IsAuthSession;
import ru.fenrebex.esia_digital_profile.model.StatusCode;
import ru.fenrebex.esia_digital_profile.tcp_client_exchange.TCPExchange;

/**
 * The internal app in an embedded Jetty on the local Firebird, a TCP listener standing in for the online app. The
 * app keeps static singletons: it is started once for the jobs and stopped by the last test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InternalAppTest {
    /**
     * A random prefix per run keeps rows from other runs apart and lets cleanUp delete only this
     * run's rows, e.g. "it004-1a2b3c4d-waiting".
     */
    private static final String RUN = "it004-" + UUID.randomUUID().toString().substring(0, 8) + "-";
    private static final String WAITING = RUN + "waiting", RECEIVED = RUN + "received", DONE = RUN + "done";
    private static final Timestamp TOKEN_TIME = Timestamp.valueOf("2024-05-06 07:08:09");
    private static final String AUTH_URL =
            System.getProperty(AppProperties.AUTH_SERVICE_URL, "http://localhost:8090/aas/oauth2/ac") + "?";
    private static final SimpleDateFormat URL_DATE = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z");
    private static java.sql.Connection db;
    private static ServerSocket online;
    private static final List<Connection> onlineSessions = new ArrayList<>();
    private static Server server;
    private static String base;
    private static Path journal;
    private static boolean startedWithoutJobs;
    private static Exception firstStopError;
    private static Object appAfterFirstStop;

    @BeforeAll
    static void startApp() throws Exception {
        db = DriverManager.getConnection("jdbc:firebirdsql:localhost/3050:/var/lib/firebird/3.0/data/esiadp.fdb"
                + "?lc_ctype=UTF8", "ESIADP", "esiadp");
        // Port 0 takes any free port, and the accept timeout makes acceptStartSocket fail after 5
        // s instead of hanging when no client connects.
        online = new ServerSocket(0);
        online.setSoTimeout(5000);
        // Published as a system property so the starting app connects its TCP clients to this
        // listener.
        System.setProperty("ConnectionPort", String.valueOf(online.getLocalPort()));
        // %1$t reuses the one Date argument for year, month and day, so the path names today's
        // journal file.
        journal = Paths.get(String.format("/var/tmp/es_%1$tY_%1$tm_%1$td.log", new Date()));
        // First a start and stop without jobs (unless others' sessions wait), in classes of its own as a container
        // loads a web app: its statics, the job scheduler above all, are not those of the start below.
        ClassLoader own = startJetty(false);
        // If a job scheduler already exists after this first start, the test asserting a clean
        // stop without jobs is skipped instead of failing.
        startedWithoutJobs = new StdSchedulerFactory().getAllSchedulers().isEmpty();
        try {
            server.stop();
        } catch (Exception e) {
            firstStopError = e;
        }
        // After the stop, getApplication is called reflectively on the web app's own copy of
        // Application; stopping should have reset it to null.
        appAfterFirstStop = own.loadClass(Application.class.getName()).getMethod("getApplication").invoke(null);

        // These rows go in between the two starts so that the second start finds them; only the
        // completed row carries token fields.
        insert(WAITING, 2, null);
        insert(RECEIVED, 3, null);
        insert(DONE, 6, "oid-1");
        // This start prefers the test classpath, so Application, AppProperties and TCPExchange in
        // the tests are the same statics the app uses.
        startJetty(true);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        try {
            // The last test may already have stopped the server.
            if (server != null && !server.isStopped()) server.stop();
            for (Connection c : onlineSessions) c.close();
            online.close();
            System.clearProperty("ConnectionPort");
        } finally {
            // The delete runs in finally, so rows are removed even when closing the sockets fails;
            // "starting with" matches by prefix.
            try (PreparedStatement ps = db.prepareStatement("delete from IS_AUTH_SESSION where SESSION_ID starting with ?")) {
                ps.setString(1, RUN);
                ps.executeUpdate();
            }
            db.close();
        }
    }

    @Test
    @Order(1)
    void stopIsCleanWhenNoJobWasEverScheduled() {
        // Reported as skipped rather than failed when the first start had to schedule jobs.
        assumeTrue(startedWithoutJobs, "others' sessions waited for their code: no start without jobs");
        assertNull(firstStopError);
        assertNull(appAfterFirstStop, "application left running");
    }

    @Test
    @Order(2)
    void startTurnsSessionsLeftWaitingIntoCodeErrors() throws Exception {
        // The status change may land after startup returns, so the row is polled every 100 ms for
        // up to 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (status(WAITING) == 2 && System.currentTimeMillis() < end) Thread.sleep(100);
        // Only the waiting row moves, from 2 to 4; received (3) and completed (6) rows stay as
        // they are.
        assertEquals(4, status(WAITING)); // AUTH_CODE_ERROR
        assertEquals(3, status(RECEIVED));
        assertEquals(6, status(DONE));
    }

    @Test
    @Order(3)
    void timeAnswersServerTime() throws Exception {
        Date time = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss.SSS").parse(call("GET", "time").trim());
        assertTrue(Math.abs(time.getTime() - System.currentTimeMillis()) < 10_000, time.toString());
    }

    @Test
    @Order(4)
    void authStatusAnswersTheSessionAndIsJournaled() throws Exception {
        // Each field of the answer comes from the completed row inserted in startApp.
        String body = call("GET", "AuthStatus?id=" + DONE);
        JsonObject st = json(body);
        assertEquals(6, st.getInt("Status_code"));
        assertEquals(StatusCode.AUTH_COMPLETE.getName(), st.getString("Status_name"));
        assertEquals("oid-1", st.getString("oid"));
        assertEquals("marker-1", st.getString("Marker"));
        assertEquals(1700000000123L, st.getJsonNumber("Expire").longValueExact());
        // ReceiveTime uses the same pattern as the URL timestamp, zone offset included.
        assertEquals(URL_DATE.format(TOKEN_TIME), st.getString("ReceiveTime"));
        assertJournaled(DONE, body);

        String unknown = RUN + "unknown";
        body = call("GET", "AuthStatus?id=" + unknown);
        // Errors still arrive with HTTP 200; call asserts that status, and the code is inside the
        // JSON body.
        assertEquals("403", json(body).getJsonObject("errorStatusInfo").getString("code"), body);
        assertJournaled(unknown, body);
    }

    @Test
    @Order(5)
    void authCreateAnswersSignedUrlAndStartsTheTcpClient() throws Exception {
        String id = RUN + "create";
        // Rounded down to whole seconds because the URL timestamp has no milliseconds, e.g.
        // 1234567 ms becomes 1234000.
        long before = System.currentTimeMillis() / 1000 * 1000;
        JsonObject res = json(call("POST", "AuthCreate?id=" + id));
        // Creating a session makes the app connect a TCP client here; the connection waits in the
        // listener's backlog until it is accepted.
        acceptStartSocket(id);
        assertEquals(Set.of("id", "url"), res.keySet());
        assertEquals(id, res.getString("id"));
        Map<String, String> p = params(res.getString("url"));
        assertEquals(Set.of("client_id", "client_secret", "redirect_uri", "scope", "response_type", "state",
                "timestamp", "permissions", "client_certificate_hash"), p.keySet());
        assertEquals("CLIENT_ID", p.get("client_id"));
        assertEquals("http://localhost:8081/esia_dp_online/RedirectURI/" + id, p.get("redirect_uri"));
        assertEquals("openid fullname", p.get("scope"));
        assertEquals("code", p.get("response_type"));
        // state must equal the REQUEST_ID the app stored for this session.
        assertEquals(column("REQUEST_ID", id), p.get("state"));
        long ts = URL_DATE.parse(p.get("timestamp")).getTime();
        assertTrue(ts >= before && ts <= System.currentTimeMillis(), p.get("timestamp"));
        assertEquals(base64(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/permissions/PERM_DEFAULT.json"))),
                p.get("permissions"));
        assertEquals("CLIENT_CERTIFICATE_HASH", p.get("client_certificate_hash"));

        Signature sig = Signature.getInstance("GOST3411_2012_256withGOST3410_2012_256", "JCSP");
        try (FileInputStream in = new FileInputStream("../stubs/jcsp/esia_request.cer")) {
            sig.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        // The signed text is client_id, scope, timestamp, state and redirect_uri joined with no
        // separators, in that order.
        sig.update((p.get("client_id") + p.get("scope") + p.get("timestamp") + p.get("state") + p.get("redirect_uri"))
                .getBytes(UTF_8));
        assertTrue(sig.verify(Base64.getUrlDecoder().decode(p.get("client_secret"))), "client_secret does not verify");

        // A newly created session is stored with status 2, the same status as the waiting row.
        assertEquals(2, status(id));
    }

    @Test
    @Order(6)
    void scenarioPermissionsAreReadBesideTheDefaultFile() throws Exception {
        AppProperties props = AppProperties.getInstance();
        // The old value is kept so the finally block can restore it for later tests.
        Object file = props.getProperty(AppProperties.PERMISSIONS_FILE);
        Path dir = Files.createTempDirectory("perm");
        // Characters 6 to 13 of the prefix are its 8 random characters, so the scenario file name
        // is unique per run.
        String scenario = "SCEN_" + RUN.substring(6, 14);
        byte[] perm = "[{\"sysname\":\"SCEN\"}]".getBytes(UTF_8);
        Files.write(dir.resolve(scenario + ".json"), perm);
        // Only the directory of this path matters: PERM_DEFAULT.json is never created there, and
        // scenario files are looked up beside it.
        props.setProperty(AppProperties.PERMISSIONS_FILE, dir.resolve("PERM_DEFAULT.json").toString());
        try {
            String id = RUN + "scenario";
            String url = json(call("POST", "AuthCreate?id=" + id + "&scenario=" + scenario)).getString("url");
            acceptStartSocket(id);
            assertEquals(base64(perm), params(url).get("permissions"));
            assertEquals(2, status(id));

            String missing = RUN + "missing";
            // An unknown scenario ends the session with status 5; the answer has no url and no TCP
            // client is registered.
            JsonObject res = json(call("POST", "AuthCreate?id=" + missing + "&scenario=NO_SUCH_" + scenario));
            assertEquals("403", res.getJsonObject("errorStatusInfo").getString("code"), res.toString());
            assertFalse(res.containsKey("url"));
            assertEquals(5, status(missing)); // AUTH_ERROR
            assertFalse(TCPExchange.TCP_CLIENTS.containsKey(missing));
        } finally {
            props.setProperty(AppProperties.PERMISSIONS_FILE, file);
            Files.delete(dir.resolve(scenario + ".json"));
            Files.delete(dir);
        }
    }

    @Test
    @Order(7)
    void authCreateWithoutIdOrOnlineAppAnswersErrors() throws Exception {
        JsonObject res = json(call("POST", "AuthCreate"));
        assertEquals("105", res.getJsonObject("errorStatusInfo").getString("code"), res.toString());

        AppProperties props = AppProperties.getInstance();
        Object port = props.getProperty(AppProperties.CONNECTION_PORT);
        int dead;
        // The socket is closed right away, so nothing listens on the port it got.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        props.setProperty(AppProperties.CONNECTION_PORT, String.valueOf(dead));
        try {
            res = json(call("POST", "AuthCreate?id=" + RUN + "offline"));
        } finally {
            // Restored before the assertions so that a failure cannot leave later tests pointed at
            // the closed port.
            props.setProperty(AppProperties.CONNECTION_PORT, port);
        }
        // Code 200 in the body means the online app could not be reached, while code 105 above
        // means the id was missing.
        assertEquals("200", res.getJsonObject("errorStatusInfo").getString("code"), res.toString());
        assertFalse(res.containsKey("url"));
    }

    @Test
    @Order(7)
    void newSessionSavedTwiceKeepsItsLaterChange() throws Exception {
        String id = RUN + "saved-twice";
        // The second save after a status change must update the stored row; reading back 5 shows
        // the later change was kept.
        SystemCall.systemCall(Application.getApplication(), con -> {
            IsAuthSession session = DataObjetFactory.createNew(con, IsAuthSession.class);
            session.setSessionId(id);
            session.saveInTransaction();
            session.setStatusCode(StatusCode.AUTH_ERROR.getCode());
            session.saveInTransaction();
            return null;
        });
        assertEquals(5, status(id));
    }

    @Test
    @Order(8)
    void stopEndsJobsApplicationAndTcpClients() throws Exception {
        // The schedulers are collected before the stop so the same objects can be checked
        // afterwards.
        Collection<Scheduler> schedulers = new StdSchedulerFactory().getAllSchedulers();
        assertFalse(schedulers.isEmpty(), "no job scheduler running");
        assertFalse(onlineSessions.isEmpty(), "no TCP client open");
        server.stop();
        for (Scheduler s : schedulers) assertTrue(s.isShutdown(), s.getSchedulerName());
        assertNull(Application.getApplication());
        // EOFException on every accepted socket shows the app closed each of its TCP clients when
        // it stopped.
        for (Connection c : onlineSessions) assertThrows(EOFException.class, c::receive);
    }

    private static ClassLoader startJetty(boolean testClasses) throws Exception {
        // Port 0 lets Jetty choose a free port; base is then built from the port it really bound.
        server = new Server(0);
        WebAppContext ctx = new WebAppContext();
        ctx.setResourceBase("src/main/webapp");
        ctx.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        ctx.setContextPath("/esia_dp");
        // true lets the web app take classes from the test classpath; false loads the app first
        // from target/classes given as extra classpath, so it gets its own statics.
        ctx.setParentLoaderPriority(testClasses);
        if (!testClasses) ctx.setExtraClasspath("target/classes");
        // A failure during startup makes server.start throw instead of leaving the context
        // unavailable.
        ctx.setThrowUnavailableOnStartupException(true);
        server.setHandler(ctx);
        server.start();
        Class<?> app = ctx.getClassLoader().loadClass(Application.class.getName());
        // Checks which copy of Application the web app loaded, matching the class loader mode
        // chosen above.
        assertEquals(testClasses, app == Application.class, "the web app's classes");
        assertNotNull(app.getMethod("getApplication").invoke(null), "application not started");
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/esia_dp/";
        return ctx.getClassLoader();
    }

    /** The online app's side: the TCP client of the session connects and announces it. */
    private static void acceptStartSocket(String id) throws Exception {
        Connection c = new Connection(online.accept(), 5000);
        onlineSessions.add(c);
        Message msg = c.receive();
        assertEquals(MessageType.START_SOCKET, msg.getType());
        assertEquals(id, msg.getSessionId());
        // By the time the client sends START_SOCKET, the app must have registered it under the
        // session id.
        assertTrue(TCPExchange.TCP_CLIENTS.containsKey(id));
    }

    private static String call(String method, String path) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(base + path).openConnection();
        http.setConnectTimeout(5000);
        http.setReadTimeout(10000);
        http.setRequestMethod(method);
        // Any HTTP status other than 200 fails the test; the path is shown in the failure message.
        assertEquals(200, http.getResponseCode(), path);
        return new String(http.getInputStream().readAllBytes(), UTF_8);
    }

    private static JsonObject json(String body) {
        return Json.createReader(new StringReader(body)).readObject();
    }

    private static Map<String, String> params(String url) {
        // Every sign-in URL must start with the auth service URL followed by "?".
        assertTrue(url.startsWith(AUTH_URL), url);
        Map<String, String> p = new HashMap<>();
        for (String kv : url.substring(AUTH_URL.length()).split("&")) {
            int i = kv.indexOf('=');
            // Values are URL-decoded, e.g. "scope=openid+fullname" gives "openid fullname"; put
            // returning an earlier value means a key appeared twice, which fails.
            assertNull(p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), UTF_8)), kv);
        }
        return p;
    }

    private static String base64(byte[] b) {
        // URL-safe alphabet with padding, the encoding expected for permissions and used to decode
        // client_secret.
        return Base64.getUrlEncoder().encodeToString(b);
    }

    private static void assertJournaled(String id, String body) throws Exception {
        // The whole journal is read, and a line must contain a tab, the id and a semicolon
        // together with the full answer body.
        assertTrue(Files.readAllLines(journal, UTF_8).stream()
                .anyMatch(l -> l.contains("\t" + id + ";") && l.contains(body)), "no journal line for " + id);
    }

    private static void insert(String id, int status, String oid) throws Exception {
        try (PreparedStatement ps = db.prepareStatement("insert into IS_AUTH_SESSION (SESSION_ID, REQUEST_ID, "
                + "STATUS_CODE, ESIA_USER_ID, IDENTIFICATION_TOKEN, TOKEN_EXPIRATION_TIME, TOKEN_TIME) values (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, id);
            ps.setString(2, "req-" + id);
            ps.setInt(3, status);
            ps.setString(4, oid);
            // Without an oid, all token fields are stored as null, as for a session not yet
            // completed.
            ps.setString(5, oid == null ? null : "marker-1");
            ps.setObject(6, oid == null ? null : 1700000000123L);
            ps.setTimestamp(7, oid == null ? null : TOKEN_TIME);
            ps.executeUpdate();
        }
    }

    private static int status(String id) throws Exception {
        return Integer.parseInt(column("STATUS_CODE", id));
    }

    private static String column(String column, String id) throws Exception {
        // The column name is spliced into the SQL, so only the column names in this class are
        // passed.
        try (PreparedStatement ps = db.prepareStatement("select " + column + " from IS_AUTH_SESSION where SESSION_ID = ?")) {
            ps.setString(1, id);
            ResultSet rs = ps.executeQuery();
            // A missing row fails the test and names the id.
            assertTrue(rs.next(), "no row " + id);
            return rs.getString(1);
        }
    }
}
