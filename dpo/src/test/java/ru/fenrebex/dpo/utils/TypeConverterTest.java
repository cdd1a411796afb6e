/*
 * Checks that BigDecimal conversion goes through a number's text, not its binary value.
 */
package ru.fenrebex.dpo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Numbers converted to BigDecimal keep their decimal value.
 */
class TypeConverterTest {

    @Test
    void bigDecimalKeepsDecimalValue() {
        // The text "0.1" gives scale 1, which BigDecimal.equals needs to match.
        assertEquals(new BigDecimal("0.1"), TypeConverter.getBigDecimal(0.1d));
        // 9007199254740993 is 2^53 + 1, which a double cannot hold exactly, so going through
        // doubleValue would lose the last digit.
        assertEquals(new BigDecimal("9007199254740993"), TypeConverter.getBigDecimal(9007199254740993L));
    }
}
