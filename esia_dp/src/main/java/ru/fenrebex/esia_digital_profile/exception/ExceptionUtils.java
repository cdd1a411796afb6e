package ru.fenrebex.esia_digital_profile.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {
    private static boolean debugMode = false;

    /**
     * Получить расширенное сообщение об исключении для отображения на веб странице
     */
    public static String getWebExceptionMessage(Throwable cause) {
        // Only "\n" becomes "<br>"; other characters are passed through as they are.
        return getExtendedExceptionMessage(cause).replaceAll("\n", "<br>");
    }

    /**
     * Получить сообщение об исключении в расширенном формате.
     * Если сообщение пусто - выводится стек вызовов, в режиме отладки к сообщению добавляется имя класса исключения
     */
    public static String getExtendedExceptionMessage(Throwable cause) {
        // A null message falls back to the full stack trace; a null cause throws
        // NullPointerException.
        if (cause.getMessage() != null) {
            return debugMode ? cause.getClass().getSimpleName() + ":\n" + cause.getMessage() :
                    cause.getMessage();
        }

        return getStackTrace(cause);
    }

    /**
     * Получить стек вызовов
     */
    public static String getStackTrace(Throwable cause) {
        StringWriter res = new StringWriter();
        cause.printStackTrace(new PrintWriter(res));

        return res.toString();
    }
}
