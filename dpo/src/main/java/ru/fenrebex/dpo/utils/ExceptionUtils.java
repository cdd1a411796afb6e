/*
 * Turns a Throwable into display text: its message, prefixed by the class's simple name when
 * debugMode is set, or the full stack trace when it has no message; the web variant turns newlines
 * into <br> tags.
 */
package ru.fenrebex.dpo.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Утилиты для обработки / маскирования исключений
 */
public class ExceptionUtils {

    private static boolean debugMode = false;

    public static String getWebExceptionMessage(Throwable cause) {
        return getExtendedExceptionMessage(cause).replaceAll("\n", "<br>");
    }

    public static String getExtendedExceptionMessage(Throwable cause) {
        if (cause.getMessage() != null)
            return debugMode ? cause.getClass().getSimpleName() + ":\n" + cause.getMessage() : cause.getMessage();
        else
            return ExceptionUtils.getStackTrace(cause);
    }

    public static String getStackTrace(Throwable cause) {
        StringWriter res = new StringWriter();
        cause.printStackTrace(new PrintWriter(res));

        return res.toString();
    }

}
