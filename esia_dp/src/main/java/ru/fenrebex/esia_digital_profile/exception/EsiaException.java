/*
 * SystemException subtype that also carries a string code; every constructor forwards message,
 * params and cause to SystemException first and then stores the code.
 */
package ru.fenrebex.esia_digital_profile.exception;

import ru.fenrebex.exception.SystemException;

public class EsiaException extends SystemException {
    /**
     * Set from the constructor argument without checks, so it may be null; setCode can replace it
     * after construction.
     */
    private String code;

    public EsiaException(String msg, String code) {
        super(msg);
        this.code = code;
    }

    /**
     * A call such as new EsiaException("text", "E1") binds to the two-string constructor, since
     * Java prefers the non-varargs overload.
     */
    public EsiaException(String msg, String code, Object... params) {
        super(msg, params);
        this.code = code;
    }

    public EsiaException(Throwable cause, String code) {
        super(cause);
        this.code = code;
    }

    public EsiaException(Throwable cause, String msg, String code) {
        super(cause, msg);
        this.code = code;
    }

    public EsiaException(Throwable cause, String msg, String code, Object... params) {
        super(cause, msg, params);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
