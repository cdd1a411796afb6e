package ru.fenrebex.utils;

/**
 * Родительский интерфейс для ленивых вычислений
 */
public interface ResourceProvider<T> {

    /**
     * Called by LazyValue.lazyValue on first use and again after each reset.
     */
    T getResource();

}
