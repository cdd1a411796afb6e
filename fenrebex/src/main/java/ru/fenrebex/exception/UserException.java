/*
 * SystemException subtype that also implements the UserRegularException marker, so callers can
 * tell user errors apart by type; all five constructors just forward to the parent.
 */
package ru.fenrebex.exception;

public class UserException extends SystemException implements UserRegularException {
    public UserException(String msg) {
        super(msg);
    }

    public UserException(String format, Object... params) {
        super(format, params);
    }

    public UserException(Throwable cause) {
        super(cause);
    }

    public UserException(Throwable e, String message) {
        super(e, message);
    }

    public UserException(Throwable e, String message, Object... params) {
        super(e, message, params);
    }

}
