/*
 * Checks the file logger of LogManager. One logged event must land as one line in the day's file
 * in the given directory, and a directory that does not exist must be refused with
 * ToolSystemException.
 */
package ru.fenrebex.dpo.log;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fenrebex.dpo.exception.ToolSystemException;

class LogManagerTest {

    @TempDir
    Path dir;

    @Test
    void writesLineIntoDailyFile() throws Exception {
        // The expected name is es_ followed by today's year, month and day joined by underscores,
        // then .log.
        String fileName = LocalDate.now().format(DateTimeFormatter.ofPattern("'es_'yyyy_MM_dd'.log'"));
        LogManager manager = LogManager.getInstance("test-daily");
        manager.initFileLogger(dir.toString(), true);

        manager.logProcessingEventSafe(LogItem.PROCESS_ESIA_REQUEST, "SID-1", "текст");
        // Loggers are stopped before the file is read. The check expects exactly one line ending
        // in a tab, the session id, a semicolon and the text.
        manager.stopLoggers();

        List<String> lines = Files.readAllLines(dir.resolve(fileName), StandardCharsets.UTF_8);
        assertTrue(lines.size() == 1 && lines.get(0).endsWith("\tSID-1;текст"), lines.toString());
    }

    @Test
    void refusesMissingDirectory() {
        LogManager manager = LogManager.getInstance("test-missing");
        // The missing directory lies inside the temporary directory but is never created.
        assertThrows(ToolSystemException.class,
                () -> manager.initFileLogger(dir.resolve("missing").toString(), true));
    }
}
