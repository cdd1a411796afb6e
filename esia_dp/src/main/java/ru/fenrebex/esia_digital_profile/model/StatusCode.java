/*
 * Lists the session statuses with the integer codes stored in IsAuthSession.statusCode and their
 * Russian display names, and maps a code back to its constant.
 */
package ru.fenrebex.esia_digital_profile.model;

public enum StatusCode {
    NEW(1, "Новый"),
    AWAIT_AUTH_CODE(2, "Ожидает получения авторизационного кода"),
    RECEIVED_AUTH_CODE(3, "Получен авторизационный код"),
    AUTH_CODE_ERROR(4, "Закончилось время ожидания авторизационного кода"),
    AUTH_ERROR(5, "Ошибка аутентификации"),
    AUTH_COMPLETE(6, "Аутентификация выполнена");

    private Integer code;
    private String name;

    StatusCode(Integer code, String name) {
        this.code = code;
        this.name = name;
    }

    public Integer getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Scans the constants in declaration order and returns null for a null code or any code
     * outside 1 to 6.
     */
    public static StatusCode getByCode(Integer code) {
        for (StatusCode statusCode : values())
            if (statusCode.getCode().equals(code)) return statusCode;
        return null;
    }
}
