package ru.fenrebex.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.fenrebex.jdbc.JdbcQuery;

public class SqlUtil {

    /**
     * Получение следующего значения из последовательности с заданным именем. Последовательность должна быть
     * предварительно создана.
     *
     * @param con     - соединение с БД
     * @param seqName - имя последовательности, из которой нужно получить значение
     * @return новый идентификатор из последовательности
     * @throws SQLException ошибка при работе с БД
     */
    public static Long getNextId(Connection con, String seqName) throws SQLException {
        // имя подставляется в текст запроса, поэтому допускается только идентификатор
        if (!FormatUtils.validate(seqName, "[A-Za-z][A-Za-z0-9_$]*|\"[^\"]+\"")) {
            throw new SQLException("Invalid sequence name: " + seqName);
        }
        // gen_id with step 1 advances the generator and returns the new value. rdb$database has
        // one row; null comes back only if no row is returned.
        return new JdbcQuery<Long>(con, "select gen_id(" + seqName + ", 1) from rdb$database") {
            protected Long processResult(ResultSet rs) throws SQLException {
                return rs.next() ? rs.getLong(1) : null;
            }
        }.execute();
    }

    public static String[] parseBatch(String script, String regexp) {
        // regexp is a regular expression. String.split drops trailing empty pieces.
        return script.split(regexp);
    }

}
