/*
 * UserException subtype, and so also a UserRegularException, whose constructors each forward
 * unchanged to the matching UserException constructor.
 */
package ru.fenrebex.exception;

public class UserCancelException extends UserException {

	public UserCancelException(String msg) {
		super(msg);
	}
	
	public UserCancelException(String format, Object... params) {
		super(format, params);
	}

	public UserCancelException(Throwable cause) {
		super(cause);
	}

	public UserCancelException(Throwable e, String message) {
		super(e, message);
	}
	
	public UserCancelException(Throwable e, String message, Object...params) {
		super(e, message, params);
	}

}
