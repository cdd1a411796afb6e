/*
 * GenericException subtype whose two constructors only forward a message and an optional cause.
 */
package ru.fenrebex.exception;

public class IncorrectVersionFormat extends GenericException {

	public IncorrectVersionFormat(String message) {
		super(message);
	}
	
	public IncorrectVersionFormat(Throwable e, String message) {
		super(e, message);
	}
}
