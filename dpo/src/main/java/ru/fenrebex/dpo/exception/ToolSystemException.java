package ru.fenrebex.dpo.exception;

/**
 * Unchecked error of the dpo tools (journals, conversions, the TCP exchange).
 */
public class ToolSystemException extends RuntimeException {

    public ToolSystemException(String message) {
        super(message);
    }

    public ToolSystemException(Throwable cause) {
        super(cause);
    }

    public ToolSystemException(Throwable cause, String message) {
        super(message, cause);
    }
}
