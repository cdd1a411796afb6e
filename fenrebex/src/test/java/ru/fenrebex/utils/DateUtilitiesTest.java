package ru.fenrebex.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/** DateUtilities: the last day of a date's quarter and of the quarter before it. */
class DateUtilitiesTest {

    @Test
    void findsQuarterEnds() {
        assertEquals(Timestamp.valueOf("2021-06-30 00:00:00"),
                DateUtilities.lastDayOfQuarter(Timestamp.valueOf("2021-05-31 00:00:00")));
        assertEquals(Timestamp.valueOf("2021-03-31 00:00:00"),
                DateUtilities.lastDayOfPreviousQuarter(Timestamp.valueOf("2021-05-15 00:00:00")));
    }
}
