package ru.fenrebex.exception;

/**
 * Checked base for errors callers are expected to handle, unlike the unchecked SystemException
 * family.
 */
public class GenericException extends Exception {

	public GenericException(String message) {
		super(message);
	}

	public GenericException(Throwable e, String message) {
		super(message, e);
	}
}
