/*
 * Represents a unique-key violation reported by the database and pulls the offending constraint or
 * unique index name out of the driver's message.
 */
package ru.fenrebex.exception;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UniqueKeyViolationException extends SystemSQLException implements UserRegularException {
	// Extracts the quoted constraint or unique index name from the driver's error message
	private static final Pattern CONSTRAINT_NAME_PATTERN = Pattern.compile("(?:in unique index|constraint)\\s*\"([A-Za-z_0-9]+)\"");

	/**
	 * Stays null when the driver's message has no quoted name the pattern can match.
	 */
	private String constraintName;

	public UniqueKeyViolationException(SQLException cause, String message) {
		super(cause, message);
		parseConstraint(cause.getMessage());
	}

	private void parseConstraint(String messageString) {
		// For example, a message containing constraint "UQ_USER" yields UQ_USER; only the first
		// match is kept.
		Matcher m = CONSTRAINT_NAME_PATTERN.matcher(messageString);
		if (m.find()) {
			constraintName = m.group(1);
		}
	}

	public String getConstraintName() {
		return constraintName;
	}
}
