package ru.fenrebex.esia_digital_profile.model;

import java.util.Map;

/*
 * Интерфейс объекта, данные которого хранится в БД.
 */
public interface BaseDataForm {

    /**
     * Keys give the field order; EsiaAuthSession uses a TreeMap so iteration follows the numbers.
     */
    Map<Integer, BaseDataField> getFieldsForm();

}
