package ru.fenrebex.utils;

/**
 * Создает ленивое выражение
 * calculateValue динамически вычисляет значение, для вывода уже готового значения используется getValue
 */
public abstract class LazyValue<T> {

    /**
     * Null doubles as "not yet computed", so a calculateValue that returns null runs again on
     * every getValue.
     */
    private T value;

    /**
     * There is no locking, so concurrent first calls may each run calculateValue.
     */
    public final T getValue() {
        if (value == null) {
            value = calculateValue();
        }
        return value;
    }

    /**
     * Вычисляет новое значение по существующим выражениям, данное значение расчитывается только 1 раз
     * в дальнейшем возвращается закешированное. Сброс через LazyValue.reset()
     */
    protected abstract T calculateValue();

    /**
     * Сбрасывает закешированное значение, после чего при вызове getValue будет произведен пересчет
     * по прежним формулам
     */
    public void reset() {
        this.value = null;
    }


    public static <T> LazyValue<T> lazyValue(final ResourceProvider<T> res) {
        return new LazyValue<T>() {
            protected T calculateValue() {
                return res.getResource();
            }
        };
    }
}
