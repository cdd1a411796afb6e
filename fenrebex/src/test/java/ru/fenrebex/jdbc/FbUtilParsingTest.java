/*
 * Each test passes fixed input to a static FbUtil method and asserts the result: URL strings,
 * config text read from an in-memory stream, a firebird.conf written to a JUnit temporary
 * directory, and a pattern.
 */
package ru.fenrebex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FbUtil's parsing: a JDBC URL into host, port and database; firebird.conf lines and its port; a
 * SIMILAR TO pattern with an escaped wildcard.
 */
class FbUtilParsingTest {

    @Test
    void splitsJdbcUrlIntoHostPortAndDatabase() throws SQLException {
        // The host is the text before '/', the port is the digits before the next ':', and the
        // database stops at '?', so lc_ctype is not part of it.
        String url = "jdbc:firebirdsql:localhost/3051:armbodb?lc_ctype=WIN1251";
        assertEquals("localhost", FbUtil.getHostFromURL(url));
        assertEquals(3051, FbUtil.getPortFromURL(url, 3050));
        assertEquals("armbodb", FbUtil.getDatabaseFromURL(url));

        // no port: the default; a Windows path keeps its drive colon
        String win = "jdbc:firebirdsql:srv:C:/db/x.fdb";
        // With no '/', the host ends at the first colon and the database is the rest, drive letter
        // included; the port falls back to the default passed in.
        assertEquals(3050, FbUtil.getPortFromURL(win, 3050));
        assertEquals("srv", FbUtil.getHostFromURL(win));
        assertEquals("C:/db/x.fdb", FbUtil.getDatabaseFromURL(win));
    }

    @Test
    void readsConfigLinesSkippingCommentsAndBlanks() throws IOException {
        // The commented and blank lines give no entry. Keys and values are trimmed, only the first
        // '=' splits a line, and a line without '=' is dropped.
        String conf = "# RemoteServicePort = 3051\n"
                + "\n"
                + "RemoteServicePort = 3052\n"
                + "AuthServer=Srp, Legacy_Auth\n"
                + "   DatabaseAccess  =  Restrict a=b  \n"
                + "NoDelimiterHere\n";
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("RemoteServicePort", "3052");
        expected.put("AuthServer", "Srp, Legacy_Auth");
        expected.put("DatabaseAccess", "Restrict a=b");
        assertEquals(expected, FbUtil.readPlainConfig(
                new ByteArrayInputStream(conf.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void takesPortFromFirebirdConfOrDefault(@TempDir Path dir) throws IOException {
        // Only the uncommented 3055 counts. Rewriting the file without RemoteServicePort brings
        // back the default.
        Files.write(dir.resolve("firebird.conf"), "#RemoteServicePort = 1\nRemoteServicePort = 3055\n".getBytes());
        assertEquals(3055, FbUtil.getPortFromConfig(dir.toString(), 3050));
        Files.write(dir.resolve("firebird.conf"), "WireCrypt = Enabled\n".getBytes());
        assertEquals(3050, FbUtil.getPortFromConfig(dir.toString(), 3050));
    }

    @Test
    void similarToTakesEscapedWildcardLiterally() {
        // '!' escapes the first %, so it must match a literal percent sign; the last % matches
        // "off".
        assertTrue(FbUtil.similarTo("50% off", "50!% %", '!'));
    }
}
