/*
 * SystemException subtype whose five constructors each forward to the matching parent constructor;
 * format arguments are applied there only when at least one is passed.
 */
package ru.fenrebex.exception;

public class UnauthorisedException extends SystemException {

    public UnauthorisedException(String msg) {
        super(msg);
    }

    public UnauthorisedException(String format, Object... params) {
        super(format, params);
    }

    public UnauthorisedException(Throwable cause) {
        super(cause);
    }

    public UnauthorisedException(Throwable e, String message) {
        super(e, message);
    }

    public UnauthorisedException(Throwable e, String message, Object... params) {
        super(e, message, params);
    }

}
