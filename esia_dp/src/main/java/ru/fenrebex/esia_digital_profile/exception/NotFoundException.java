/*
 * Subtype of SystemException that adds no fields; every constructor forwards its arguments
 * unchanged, and a message-only call selects the non-varargs form rather than the params overload.
 */
package ru.fenrebex.esia_digital_profile.exception;

import ru.fenrebex.exception.SystemException;

/**
 * Ошибка вызванна отсутствием сущности объекта
 */
public class NotFoundException extends SystemException {
    public NotFoundException(String msg) {
       super(msg);
    }

    public NotFoundException(String msg, Object... params) {
        super(msg, params);
    }

    public NotFoundException(Throwable cause) {
        super(cause);
    }

    public NotFoundException(Throwable cause, String msg) {
        super(cause, msg);
    }

    public NotFoundException(Throwable cause, String msg, Object... params) {
        super(cause, msg, params);
    }
}
