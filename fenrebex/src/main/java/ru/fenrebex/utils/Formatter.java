/*
 * Single-method contract that renders a value of type T as a String.
 */
package ru.fenrebex.utils;

public interface Formatter<T> {
    String formatValue(T value);
}
