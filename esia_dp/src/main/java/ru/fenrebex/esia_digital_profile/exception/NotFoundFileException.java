/*
 * Holds nothing beyond SystemException; each constructor hands its message, params and cause
 * straight to the matching superclass constructor, so only the type distinguishes it when caught.
 */
package ru.fenrebex.esia_digital_profile.exception;

import ru.fenrebex.exception.SystemException;

public class NotFoundFileException extends SystemException{
    public NotFoundFileException(String msg) {
       super(msg);
    }

    public NotFoundFileException(String msg, Object... params) {
        super(msg, params);
    }

    public NotFoundFileException(Throwable cause) {
        super(cause);
    }

    public NotFoundFileException(Throwable cause, String msg) {
        super(cause, msg);
    }

    public NotFoundFileException(Throwable cause, String msg, Object... params) {
        super(cause, msg, params);
    }
}
