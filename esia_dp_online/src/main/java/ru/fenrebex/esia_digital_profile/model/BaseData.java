package ru.fenrebex.esia_digital_profile.model;

/*
 * Объект, данные которого хранятся в БД.
 */
public interface  BaseData {

    /*инициализировать данные объекта по идентификатору*/
    void init(Object id);

    /*
     * true,      если объект еще не существует в БД
     * false,     если объект уже создан и хранится в бд
    */
    boolean isNew();
}
