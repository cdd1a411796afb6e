package ru.fenrebex.dpo.exception;

/**
 * Коды ошибок, возвращаемые во внешнюю систему. The code is the number in the constant's name.
 */
public enum DPOError {
    ERR_105_NO_NECESSARY_DATA("Не переданы обязательные данные", false),
    ERR_200_SYSTEM_ERROR("Системная ошибка", true),
    ERR_302_MAX_TIME_WAIT_EXPIRED("Истекло максимальное время ожидания", false),
    ERR_403_DOCUMENT_NOT_FOUND("Документ не найден", true);

    private final String message;
    /**
     * Whether the exception's text is appended to the message in an error status.
     */
    private final boolean addDesc;

    DPOError(String message, boolean addDesc) {
        this.message = message;
        this.addDesc = addDesc;
    }

    /**
     * Example: ERR_403_DOCUMENT_NOT_FOUND gives "403".
     */
    public String getStringCode() {
        return name().split("_")[1];
    }

    public String getMessage() {
        return message;
    }

    public boolean isAddDesc() {
        return addDesc;
    }
}
