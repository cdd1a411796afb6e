/*
 * Lists the event kinds the log records, each with a code, a display name, a format template and
 * an ESLogLevel; the three-argument constructor sets the level to BRIEF.
 */
package ru.fenrebex.dpo.log;

public enum LogItem {
    PROCESS_ESIA_REQUEST("1", "Обработка запросов ЕСИА",
            "Идентификатор сеанса: %s. Текст сообщения: %s. Время получения запроса: %s",
            ESLogLevel.FULL),

    AUTH_STATUS_REQUEST("1", "Получение запроса статуса сеанса аутентификации",
            "Идентификатор сеанса: %s. Время получения сообщения: %s. Текст ответа в ВИС: %s. Время отправки ответа: %s.",
            ESLogLevel.FULL);

    private String code;
    private String name;
    private String desc;
    private ESLogLevel logLevel;

    LogItem(String code, String name, String desc) {
        this.code = code;
        this.name = name;
        this.desc = desc;
        this.logLevel = ESLogLevel.BRIEF;
    }

    LogItem(String code, String name, String desc, ESLogLevel logLevel) {
        this.code = code;
        this.name = name;
        this.desc = desc;
        this.logLevel = logLevel;
    }

    public ESLogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Each argument's text is followed by a tab and the result ends with a newline, so ("a", 5)
     * gives "a\t5\t\n" and no arguments give just "\n".
     */
    public String getDescFormatted(Object... args) {

        StringBuilder line = new StringBuilder();

        for (Object arg : args) {
            line.append(arg).append("\t");
        }

        return line.append("\n").toString();
    }
}
