/*
 * Adds no state of its own; each constructor passes its message, params and cause unchanged to
 * SystemException. A call with only a message, such as new AuthCreateException("x"), picks the
 * non-varargs overload.
 */
package ru.fenrebex.esia_digital_profile.exception;

import ru.fenrebex.exception.SystemException;

public class AuthCreateException  extends SystemException{
    public AuthCreateException(String msg) {
       super(msg);
    }

    public AuthCreateException(String msg, Object... params) {
        super(msg, params);
    }

    public AuthCreateException(Throwable cause) {
        super(cause);
    }

    public AuthCreateException(Throwable cause, String msg) {
        super(cause, msg);
    }

    public AuthCreateException(Throwable cause, String msg, Object... params) {
        super(cause, msg, params);
    }
}
