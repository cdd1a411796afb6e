/*
 * Work run inside a Context that returns no result and may throw SQLException.
 */
package ru.fenrebex.esia_digital_profile.application.system;

import java.sql.SQLException;

public interface SystemCallVoidOperation {
    void invoke(Context con) throws SQLException;
}
