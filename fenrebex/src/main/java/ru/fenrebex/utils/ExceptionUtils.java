/*
 * Turns a Throwable into display text: its message when there is one, otherwise its full stack
 * trace. There is also an HTML form for web pages.
 */
package ru.fenrebex.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    /** When set, exception messages are prefixed with the exception class name */
    private static boolean debugMode = false;

    public static String getWebExceptionMessage(Throwable cause) {
        // With debug mode on, "SQLException:\nbad" becomes "SQLException:<br>bad".
        return getExtendedExceptionMessage(cause).replaceAll("\n", "<br>");
    }

    public static String getExtendedExceptionMessage(Throwable cause) {
        // A message takes priority. A stack trace is printed only when getMessage returns null.
        if(cause.getMessage() != null) {
            return debugMode ?
                    cause.getClass().getSimpleName() + ":\n" + cause.getMessage():
                    cause.getMessage();
        }
        return getStackTrace(cause);
    }

    public static String getStackTrace(Throwable cause) {
        StringWriter res = new StringWriter();
        cause.printStackTrace(new PrintWriter(res));
        return res.toString();
    }
}
