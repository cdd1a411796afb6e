/*
 * Writes warnings and errors to standard output, and error stack traces to standard error.
 */
package ru.fenrebex.utils;

public class ErrorLogger {
    public static void logWarn(String message) {
        System.out.println(message);
    }

    public static void logError(String name, Throwable e) {
        System.out.println(name+" "+e.getMessage());
        e.printStackTrace();
    }
}
