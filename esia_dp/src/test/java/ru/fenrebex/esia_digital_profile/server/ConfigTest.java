/*
 * Tests configuration loading: an account read from an ESConfig document, and a document that
 * cannot be parsed.
 */
package ru.fenrebex.esia_digital_profile.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.fenrebex.esia_digital_profile.AppProperties;
import ru.fenrebex.esia_digital_profile.utils.MessageDigestTool;
import ru.fenrebex.exception.SystemException;

/**
 * Settings read from config files: the accounts' login check, and a file that cannot be parsed.
 */
class ConfigTest {

    @Test
    void accountLoginNeedsItsPassword() throws Exception {
        // The password attribute holds the md5 of the fixed salt joined with the plain password
        // "secret".
        String config = "<ESConfig><ESServer><ESAccounts><ESAccount id=\"1\" login=\"client\" password=\""
                + MessageDigestTool.md5("SALT_PLACEHOLDER" + "secret") + "\"/></ESAccounts></ESServer></ESConfig>";
        AppProperties props = new AppProperties();
        // The provider answers every config name with the same document.
        props.loadProperties(List.of("accounts.xml"),
                name -> new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));

        // The login is accepted in upper case, so the check ignores the login's case; an empty or
        // a different password is refused.
        assertTrue(props.checkUser("CLIENT", "secret"));
        assertFalse(props.checkUser("client", ""));
        assertFalse(props.checkUser("client", "other"));
    }

    @Test
    void unreadableConfigFileIsReported() {
        // "<properties>" is never closed, so parsing fails and load must report it as a
        // SystemException.
        ConfigLoader loader = ConfigLoader.create(
                name -> new ByteArrayInputStream("<properties>".getBytes(StandardCharsets.UTF_8)));
        assertThrows(SystemException.class, () -> loader.load("broken.xml", new HashMap<>()));
    }
}
