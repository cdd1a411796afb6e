/*
 * Carries no extra state; its five constructors only forward message, params and cause to
 * SystemException, letting callers catch this failure separately from other SystemException
 * subtypes.
 */
package ru.fenrebex.esia_digital_profile.exception;

import ru.fenrebex.exception.SystemException;

public class ImportEsiaException extends SystemException{
    public ImportEsiaException(String msg) {
       super(msg);
    }

    public ImportEsiaException(String msg, Object... params) {
        super(msg, params);
    }

    public ImportEsiaException(Throwable cause) {
        super(cause);
    }

    public ImportEsiaException(Throwable cause, String msg) {
        super(cause, msg);
    }

    public ImportEsiaException(Throwable cause, String msg, Object... params) {
        super(cause, msg, params);
    }
}
