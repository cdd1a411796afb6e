package ru.fenrebex.esia_digital_profile.model;

/**
 * Базовый интерфейс для хранения базовой функциональности модели
 */
public interface BaseData {
    /**
     * Сохранить в транзакции
     */
    void saveInTransaction();

    /**
     * Удалить в транзакции
     */
    void delInTransaction();

    /**
     * Инициализация объекта
     * @param id идентификатор объекта
     */
    void init(Object id);


    /**
     * True for an object from DataObjetFactory.createNew that has not been inserted yet.
     */
    boolean isNew();
}
