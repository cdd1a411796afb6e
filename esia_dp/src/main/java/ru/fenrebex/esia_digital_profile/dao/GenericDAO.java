/*
 * Declares the per-table create, read, update and delete operations plus the select query and
 * table name; each data method works on a Connection the caller supplies.
 */
package ru.fenrebex.esia_digital_profile.dao;

import java.sql.Connection;
import java.sql.SQLException;

import ru.fenrebex.esia_digital_profile.model.BaseDataImpl;

public interface GenericDAO<T extends BaseDataImpl> {
    void  insert(Connection con, T data);
    void  initDBObject(Connection con, Object key, final T data) throws SQLException;
    void  update(Connection con, T data);
    void delete(Connection con, T data);
    String getSelectQuery();

    String getMetaname();
}
