package ru.fenrebex.utils;

/**
 * Специальный LazyValue для работы с String
 */
public abstract class LazyString<T> extends LazyValue<T> {
    /**
     * Computes the value if needed. A null value gives null, not "null".
     */
    public String toString() {
        T value = getValue();
        return value == null ? null : value.toString();
    }
}
