/*
 * Model of one authorization session status row, an integer code and its name, persisted through
 * AuthSessionStatusDAO by BaseDataImpl's save and delete logic.
 */
package ru.fenrebex.esia_digital_profile.model;

import java.util.Map;
import java.util.TreeMap;

import ru.fenrebex.esia_digital_profile.application.system.Context;
import ru.fenrebex.esia_digital_profile.dao.AbstractDAO;
import ru.fenrebex.esia_digital_profile.dao.AuthSessionStatusDAO;

/**
 * Класс для взаимодействия с БД, таблица AuthSessionStatus
 */

public class AuthSessionStatus extends BaseDataImpl {
    private Integer statusCode;
    private String statusName;

    public AuthSessionStatus(Context con) {
        super(con);
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        // Called before the assignment because it compares against the old value; a change marks
        // the object modified only once init or insert has run.
        checkModified(this.statusCode, statusCode);
        this.statusCode = statusCode;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        checkModified(this.statusName, statusName);
        this.statusName = statusName;
    }

    @Override
    protected AbstractDAO newObjectDao() {
        return new AuthSessionStatusDAO<>();
    }

    @Override
    public Map<Integer, BaseDataField> getFieldsForm() {
        // TreeMap keeps the fields ordered by key, so statusCode (1) precedes statusName (2).
        Map<Integer, BaseDataField> fields = new TreeMap<>();

        fields.put(1, new BaseDataField("statusCode"));
        fields.put(2, new BaseDataField("statusName"));
        return fields;
    }
}
