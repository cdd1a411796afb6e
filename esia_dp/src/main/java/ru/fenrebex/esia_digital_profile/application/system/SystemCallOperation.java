/*
 * Work run inside a Context that returns a result and may throw SQLException.
 */
package ru.fenrebex.esia_digital_profile.application.system;

import java.sql.SQLException;

public interface SystemCallOperation<T> {
    T invoke(Context con) throws SQLException;
}
