package ru.fenrebex.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** FormatUtils: values that do not match a mask of literals, ? and *. */
class FormatUtilsTest {

    @Test
    void rejectsValuesNotMatchingMask() {
        assertFalse(FormatUtils.stringMatchesMask("ab", "ax"));
        assertFalse(FormatUtils.stringMatchesMask("*c", "acb"));
        assertFalse(FormatUtils.stringMatchesMask("a*c", "axd"));
    }
}
