package ru.fenrebex.dpo.log;

/**
 * Уровень логирования
 */
public enum ESLogLevel {
    /**
     * A lower code means more detail. LogManager writes an item when the item's code is at least
     * the manager level's code.
     */
    FULL(1), // расширенное логгирование
    BRIEF(2); // краткое логгирование

    private int code;

    ESLogLevel(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
