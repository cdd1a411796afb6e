/*
 * Keeps one LogManager per string key, each sending messages to its own list of ILogger instances.
 * initFileLogger adds a FileLogger. logProcessingEventSafe filters an event by level, joins its
 * arguments with semicolons, prefixes a timestamp and passes the line to every logger. stopLoggers
 * closes them.
 */
package ru.fenrebex.dpo.log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.dpo.exception.ToolSystemException;

public class LogManager {
    private static final Logger LOG = LoggerFactory.getLogger(LogManager.class);


    public static final String IS_LOG = "IsLog";
    public static final String ESIA_LOG = "EsiaLog";

    private static Map<String, LogManager> instances = new ConcurrentHashMap<>();

    private ESLogLevel level = ESLogLevel.FULL;
    // Логгеры
    private final List<ILogger> loggers = new ArrayList<>();

    private LogManager() {
    }

    /**
     * The whole check-then-put runs under the class lock, so two threads asking for the same new
     * key get one shared manager.
     */
    public static LogManager getInstance(String key) {
        synchronized (LogManager.class) {
            LogManager manager = instances.get(key);
            if (manager == null) {
                manager = new LogManager();
                instances.put(key, manager);
            }
            return manager;
        }
    }

    /**
     * The timestamp is written as year.day.month hour:minute:second.millis, followed by a tab and
     * the body.
     */
    private static String prepareMessage(String description) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%1$tY.%1$td.%1$tm %1$tH:%1$tM:%1$tS.%1$tL", new Date()))
                .append("\t").append(description);
        return sb.toString();
    }

    /**
     * Resets the level to FULL on every call and creates the log file whenever isActive is true.
     * The new logger is added only when the list holds fewer than two loggers and its first slot
     * is not already a FileLogger.
     */
    public synchronized void initFileLogger (String path, boolean isActive){
        level = ESLogLevel.FULL;
        if (isActive){
            FileLogger logger = new FileLogger();
            try {
                logger.newLog(path);
            } catch (IOException e) {
                LOG.error("Error init file log",e);
                throw new ToolSystemException(e);
            }
            if (loggers.size() >= 2) {return;}

            if (!loggers.isEmpty() && loggers.get(0) instanceof FileLogger)
                return;

            loggers.add(logger);
        }

        LOG.debug("File journal manager has been initialized");
    }


    private synchronized void logProcessingEvent(Object... args) throws IOException {
        String message;
        for (ILogger logger : loggers) {
            message = prepareMessage(prepareLogBody(";", args));
            logger.log(message);
        }
    }

    private synchronized void logProcessingEvent(LogItem item, Object... args) throws IOException {
        // проверяем уровень логирования
        if (item.getLogLevel().getCode() >= level.getCode()) {
            String message;
            for (ILogger logger : loggers) {
                message = prepareMessage(prepareLogBody(";", args));
                logger.log(message);
            }
        }
    }

    public synchronized void logProcessingEventSafe(LogItem item, Object... args) {
        try {
            logProcessingEvent(item, args);
        } catch (Exception e) {
            LOG.error("Ошибка при попытке записи сообщения в журнал", e);
        }
    }

    /**
     * Each field is followed by the delimiter and the last delimiter is cut off, so ("a", 1)
     * becomes "a;1". With no fields the length would be -1 and setLength throws, which
     * logProcessingEventSafe catches.
     */
    private String prepareLogBody(String delimiter, Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object field : args) {
            sb.append(field).append(delimiter);
        }
        sb.setLength(sb.length() - delimiter.length());
        return sb.toString();
    }

    private synchronized void logProcessingEventSafe(Object... args){
        try {
            logProcessingEvent (args);
        } catch (Exception e) {
            LOG.error("Error writing log message", e);
        }
    }

    /**
     * For example ("Timeout", "E42") gives "Timeout (E42)".
     */
    public static String prepareErrorMessage (String message, String code){
        return String.format("%s (%s)", message, code);
    }
    
    public void stopLoggers (){
        for (ILogger logger : loggers) {
            logger.close();
        }

    }
}
