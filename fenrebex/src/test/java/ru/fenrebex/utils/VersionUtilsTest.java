package ru.fenrebex.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import ru.fenrebex.exception.IncorrectVersionFormat;

/** VersionUtils: comparing version strings and rejecting malformed ones. */
class VersionUtilsTest {

    @Test
    void comparesVersionsNumberByNumber() throws IncorrectVersionFormat {
        assertTrue(VersionUtils.compareVersions("1.2.10.0", "1.2.9.7") > 0);
        assertTrue(VersionUtils.compareVersions("2.0", "10.0") < 0);
        assertEquals(0, VersionUtils.compareVersions(" 4.2.0.1 ", "4.2.0.1"));
        // patchset after '.' or 'p' ranks above none
        assertTrue(VersionUtils.compareVersions("4.2.0.1p2", "4.2.0.1.1") > 0);
        assertTrue(VersionUtils.compareVersions("4.2.0.1.1", "4.2.0.1") > 0);
        // a missing version sorts after any given one
        assertEquals(1, VersionUtils.compareVersions(null, "1.0"));
        assertEquals(-1, VersionUtils.compareVersions("1.0", null));
    }

    @Test
    void rejectsMalformedVersion() {
        assertThrows(IncorrectVersionFormat.class, () -> VersionUtils.compareVersions("1.x.0", "1.0"));
        assertThrows(IncorrectVersionFormat.class, () -> VersionUtils.compareVersions("1.0", "  "));
    }
}
