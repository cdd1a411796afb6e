/*
 * Runs whole logins against the web app in embedded Jetty. The ESIA stub serves the authorization,
 * marker and user-data addresses, and a ServerSocket plays the online app's TCP side. start() sets
 * the app's system properties to both before Jetty starts, so they are in place when the web app
 * deploys. Each test creates a session through AuthCreate, accepts the app's TCP connection,
 * follows the authorization redirect to get code and state, and sends them back; it then polls
 * AuthStatus and, where needed, calls ClientInfo. Session ids share a per-run prefix, so stop()
 * deletes only this run's rows.
 */
package ru.fenrebex.esia_digital_profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ru.fenrebex.dpo.exchange.Connection;
import ru.fenrebex.dpo.exchange.Message;
import ru.fenrebex.dpo.exchange.MessageType;
import stub.esia.EsiaStub;

/**
 * The login's second half in the internal app: the code comes back over TCP, the marker is fetched from ESIA and
 * checked, AuthStatus reports it and ClientInfo fetches user data with it. ESIA is the stubs' stand-in (in-process),
 * the online app is played by the test itself on the TCP side.
 */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class EsiaLoginTest {

    /**
     * Used as the online socket's accept timeout, the TCP connection timeout, the HTTP connect and
     * read timeouts and the AuthStatus polling deadline.
     */
    private static final int WAIT_MS = 15_000;
    /**
     * Prefix of every session id in this run, for example login-1a2b3c4d-. stop() deletes the
     * IS_AUTH_SESSION rows whose SESSION_ID starts with it and leaves other runs' rows alone.
     */
    private static final String RUN = "login-" + UUID.randomUUID().toString().substring(0, 8) + "-";

    private static EsiaStub esia;
    private static ServerSocket online;
    private static Server jetty;
    /**
     * Root of the deployed app, ending in a slash so that call() can append an endpoint path.
     */
    private static String base;

    /** A session the app has created and announced on its TCP socket, with what ESIA gave the browser. */
    private static final class Login {
        String id;
        Connection tcp;
        /**
         * code and state are parsed from the stub's redirect Location. state is what the app
         * expects back as the request id.
         */
        String code;
        String state;
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the stub pick a free port. The key store path is relative to the module's
        // working directory.
        esia = EsiaStub.start(0, Paths.get("../stubs/esia/esia-stub.p12"));
        String esiaUrl = "http://localhost:" + esia.getPort();
        // All three ESIA addresses point at the stub. They must be set before jetty.start() so
        // that the deployed app sees them.
        System.setProperty(AppProperties.AUTH_SERVICE_URL, esiaUrl + "/aas/oauth2/ac");
        System.setProperty(AppProperties.MARKER_SERVICE_URL, esiaUrl + "/aas/oauth2/te");
        System.setProperty(AppProperties.USER_DATA_SERVICE_URL, esiaUrl);
        // Its free port becomes CONNECTION_PORT, so the app connects here as if to the online app.
        online = new ServerSocket(0);
        online.setSoTimeout(WAIT_MS);
        System.setProperty(AppProperties.CONNECTION_PORT, String.valueOf(online.getLocalPort()));

        jetty = new Server(0);
        WebAppContext app = new WebAppContext();
        app.setResourceBase("src/main/webapp");
        app.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        app.setContextPath("/esia_dp");
        // With parent-first loading, the web app takes classes from the test classpath before its
        // own.
        app.setParentLoaderPriority(true);
        jetty.setHandler(app);
        jetty.start();
        // The connector was opened on port 0, so the real port is read back after start.
        base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/esia_dp/";
    }

    @AfterAll
    static void stop() throws Exception {
        // The null checks let stop() run even after a start() that failed part-way.
        if (jetty != null) jetty.stop();
        if (online != null) online.close();
        if (esia != null) esia.close();
        // Only rows with this run's prefix are removed, including sessions left by failed tests.
        try (java.sql.Connection db = database();
             PreparedStatement ps = db.prepareStatement("delete from IS_AUTH_SESSION where SESSION_ID starting with ?")) {
            ps.setString(1, RUN);
            ps.executeUpdate();
        }
    }

    @Test
    void wholeLoginCompletesAndClientInfoFetchesTheRecordForTheOid() throws Exception {
        Login login = login();
        // The state from the redirect is sent back unchanged, which is the successful path.
        sendCode(login, login.state);
        assertStopAndClose(login.tcp);

        JsonObject status = awaitStatus(login.id);
        // A completed login must reach 6. The marker's claims must carry the same oid, and exp
        // must equal Expire.
        assertEquals(6, status.getInt("Status_code"), status.toString());
        String oid = status.getString("oid");
        JsonObject claims = claims(status.getString("Marker"));
        assertEquals(oid, claims.getJsonObject("urn:esia:sbj").get("urn:esia:sbj:oid").toString());
        assertEquals(claims.getJsonNumber("exp").longValue(), status.getJsonNumber("Expire").longValue());
        assertNotNull(status.getString("ReceiveTime"));

        // the session id in the url is replaced by the oid, and the stand-in answers only its own Bearer token
        JsonObject person = json(get("ClientInfo?url=" + enc("/rs/prns/" + login.id + "/")));
        assertEquals(oid, String.valueOf(person.get("oid")), person.toString());
        assertEquals("Ivan", person.getString("firstName"));
        // the session id as the url's last segment
        person = json(get("ClientInfo?url=" + enc("/rs/prns/" + login.id)));
        assertEquals(oid, String.valueOf(person.get("oid")), person.toString());
    }

    @Test
    void expiredMarkerIsRenewedBeforeUserDataIsFetched() throws Exception {
        Login login;
        JsonObject first;
        // A one-second lifetime makes the marker expire almost at once. The finally block restores
        // 3600 so the renewal and later tests get normal markers.
        esia.setExpiresIn(1);
        try {
            login = login();
            sendCode(login, login.state);
            assertStopAndClose(login.tcp);
            first = awaitStatus(login.id);
            assertEquals(6, first.getInt("Status_code"), first.toString());
        } finally {
            esia.setExpiresIn(3600);
        }
        long expire = first.getJsonNumber("Expire").longValue();
        // Expire is in epoch seconds, so this waits until 100 ms past it; the old marker has then
        // expired when ClientInfo runs.
        while (System.currentTimeMillis() <= expire * 1000 + 100) {
            Thread.sleep(100);
        }

        // the old access token is dead at the stand-in: only a renewed marker gets the record
        JsonObject person = json(get("ClientInfo?url=" + enc("/rs/prns/" + login.id + "/")));
        assertEquals(first.getString("oid"), String.valueOf(person.get("oid")), person.toString());

        // Expire must now be more than 1000 seconds past the old value. With the restored
        // 3600-second lifetime, only a renewal produces that.
        JsonObject renewed = json(get("AuthStatus?id=" + login.id));
        assertEquals(6, renewed.getInt("Status_code"));
        assertTrue(renewed.getJsonNumber("Expire").longValue() > expire + 1000, renewed.toString());
        assertNotEquals(first.getString("Marker"), renewed.getString("Marker"));
    }

    @Test
    void clientInfoRefusesUnknownAndUnfinishedSessionsAndForeignUrls() throws Exception {
        // An id with no session yields code 403 in the body, while the HTTP status stays 200 as
        // call() asserts.
        assertEquals("403", errorCode(get("ClientInfo?url=" + enc("/rs/prns/" + UUID.randomUUID() + "/"))));

        Login waiting = login();
        try {
            // A session still waiting for its code gets 403 as well, while a path outside
            // /rs/prns/ yields code 200 in errorStatusInfo.
            assertEquals("403", errorCode(get("ClientInfo?url=" + enc("/rs/prns/" + waiting.id + "/"))));
            assertEquals("200", errorCode(get("ClientInfo?url=" + enc("/rs/other/" + waiting.id + "/"))));
        } finally {
            // No code is ever sent for this session, so its socket is closed here.
            waiting.tcp.close();
        }
    }

    @Test
    void failuresOnTheOnlineSideEndTheSessionInError() throws Exception {
        // a code with another state than the session's request id
        Login wrongState = login();
        // A random state does not match the session's request id, so the app stops the socket and
        // the session ends with 5.
        sendCode(wrongState, UUID.randomUUID().toString());
        assertStopAndClose(wrongState.tcp);
        assertEquals(5, awaitStatus(wrongState.id).getInt("Status_code"));

        // ESIA's error forwarded by the online app: no answer, the app closes its socket
        Login failed = login();
        Message error = new Message(MessageType.EXCEPTION, failed.id, true);
        error.setError("idbank_error");
        error.setErrorDesc("access_denied");
        failed.tcp.send(error);
        // No STOP_SOCKET answer comes. The app closes the socket, which shows up as EOFException
        // on receive.
        assertThrows(EOFException.class, failed.tcp::receive);
        assertEquals(5, awaitStatus(failed.id).getInt("Status_code"));

        // the right code and state for a session no longer waiting (the restart check gave it 4)
        Login late = login();
        // Setting 4 directly moves the session out of waiting, as the restart check would, before
        // the correct code arrives.
        try (java.sql.Connection db = database();
             PreparedStatement ps = db.prepareStatement("update IS_AUTH_SESSION set STATUS_CODE = 4 where SESSION_ID = ?")) {
            ps.setString(1, late.id);
            ps.executeUpdate();
        }
        sendCode(late, late.state);
        assertStopAndClose(late.tcp);
        assertEquals(5, awaitStatus(late.id).getInt("Status_code"));
    }

    @Test
    void markerFailingItsChecksEndsTheSessionInError() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A fresh RSA key unrelated to the stub's certificate makes the marker's signature check
        // fail.
        PrivateKey otherKey = generator.generateKeyPair().getPrivate();
        Runnable[] breakages = {
                () -> esia.setExpiresIn(-1),             // exp already past
                () -> esia.setIssuer("not-esia"),        // iss is not the configured Mnemonic
                () -> esia.setSigningKey(otherKey)};     // signature does not match the CHECK certificate
        // Each breakage gets its own session. The finally block resets all three stub settings, so
        // one breakage cannot leak into the next one or into later tests.
        for (Runnable breakage : breakages) {
            breakage.run();
            try {
                Login login = login();
                sendCode(login, login.state);
                assertStopAndClose(login.tcp);
                assertEquals(5, awaitStatus(login.id).getInt("Status_code"));
            } finally {
                esia.setExpiresIn(3600);
                esia.setIssuer("esia-stub");
                esia.setSigningKey(null);
            }
        }
    }

    // ---- the online app's part and the browser's -------------------------------------------------------------------

    /** AuthCreate, the app's START_SOCKET, and the browser's trip to ESIA's authorization address. */
    private static Login login() throws Exception {
        Login login = new Login();
        login.id = RUN + UUID.randomUUID().toString().substring(0, 8);
        // AuthCreate answers with the authorization url, and the app then connects to the online
        // socket.
        String url = json(post("AuthCreate?id=" + login.id)).getString("url");

        // accept() waits up to WAIT_MS. The first message on the new connection must be
        // START_SOCKET for this session id.
        login.tcp = new Connection(online.accept(), WAIT_MS);
        Message start = login.tcp.receive();
        assertEquals(MessageType.START_SOCKET, start.getType());
        assertEquals(login.id, start.getSessionId());

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302's Location, where the stub puts code and state,
        // can be read.
        con.setInstanceFollowRedirects(false);
        assertEquals(302, con.getResponseCode());
        String location = con.getHeaderField("Location");
        con.disconnect();
        Map<String, String> query = new HashMap<>();
        // Takes the query after '?' and splits it into pairs. The limit of 2 keeps an '=' inside a
        // value, so code=a%3Db maps code to a=b.
        for (String pair : location.substring(location.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        login.code = query.get("code");
        login.state = query.get("state");
        return login;
    }

    /** What the online app sends when ESIA's redirect comes back with code and state. */
    private static void sendCode(Login login, String state) throws IOException {
        // Carries the code, with state as the request id. Tests pass a different state to provoke
        // a mismatch.
        Message msg = new Message(MessageType.AUTH_CODE, login.id);
        msg.setAuthCode(login.code);
        msg.setRequestId(state);
        login.tcp.send(msg);
    }

    /** The app answers a code with STOP_SOCKET; the online app's STOP_SOCKET back makes it close the socket. */
    private static void assertStopAndClose(Connection tcp) throws IOException {
        // The app's STOP_SOCKET must have the stop flag set. Echoing a STOP_SOCKET with the flag
        // makes the app close the socket, seen as EOFException on the next receive.
        Message answer = tcp.receive();
        assertEquals(MessageType.STOP_SOCKET, answer.getType());
        assertTrue(answer.isStop());
        tcp.send(new Message(MessageType.STOP_SOCKET, answer.getSessionId(), true));
        assertThrows(EOFException.class, tcp::receive);
        tcp.close();
    }

    private static java.sql.Connection database() throws java.sql.SQLException {
        return DriverManager.getConnection("jdbc:firebirdsql:localhost/3050:/var/lib/firebird/3.0/data/esiadp.fdb",
                "ESIADP", "esiadp");
    }

    /**
     * Polls every 100 ms while Status_code is 2, for up to WAIT_MS. If the status is still 2 it is
     * returned anyway, so the caller's assertion shows it.
     */
    private static JsonObject awaitStatus(String id) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        JsonObject status = json(get("AuthStatus?id=" + id));
        while (status.getInt("Status_code") == 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            status = json(get("AuthStatus?id=" + id));
        }
        return status;
    }

    // ---- HTTP and JSON ----------------------------------------------------------------------------------------------

    private static String get(String path) throws IOException {
        return call("GET", path);
    }

    private static String post(String path) throws IOException {
        return call("POST", path);
    }

    private static String call(String method, String path) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
        con.setRequestMethod(method);
        con.setConnectTimeout(WAIT_MS);
        con.setReadTimeout(WAIT_MS);
        // Every endpoint, including error cases, must answer HTTP 200; errors are read from the
        // body.
        assertEquals(200, con.getResponseCode(), method + " " + path);
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }

    private static String errorCode(String body) {
        // Reads errorStatusInfo.code from an error body, such as "403".
        return json(body).getJsonObject("errorStatusInfo").getString("code");
    }

    private static JsonObject claims(String jwt) {
        // Decodes the JWT's middle part, the payload, with the URL-safe decoder, without checking
        // the signature.
        return json(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8));
    }

    private static String enc(String s) throws IOException {
        // Encodes the whole path so its slashes survive inside a single query parameter.
        return URLEncoder.encode(s, "UTF-8");
    }
}
