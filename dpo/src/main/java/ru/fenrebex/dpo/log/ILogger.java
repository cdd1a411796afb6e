package ru.fenrebex.dpo.log;

/**
 * LogManager calls log once per formatted line and calls close from stopLoggers.
 */
public interface ILogger {
    /**
     * Записать сообщение
     *
     * @param description текст сообщения
     */
    void log(String description);
    
    /**
     * Закрытие логгера (при закрытии приложения)
     */
    void close();
}
