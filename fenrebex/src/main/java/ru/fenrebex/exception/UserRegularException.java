package ru.fenrebex.exception;

/**
 * Интерфейс для исключений, связанных с ошибками пользователя.
 *
 */
public interface UserRegularException {

}
