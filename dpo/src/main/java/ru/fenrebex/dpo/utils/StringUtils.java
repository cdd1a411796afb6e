package ru.fenrebex.dpo.utils;

public class StringUtils {

    /**
     * Null, empty and whitespace-only strings are empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Null stays null.
     */
    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }
}
