package ru.fenrebex.utils;

/**
 * Immutable pair of two values, either of which may be null.
 */
public class Pair<L, R> {
    private final L leftValue;
    private final R rightValue;

    private Pair(L leftValue, R rightValue) {
        this.leftValue = leftValue;
        this.rightValue = rightValue;
    }

    public static <L, R> Pair<L, R> pair(L leftValue, R rightValue) {
        return new Pair<L, R>(leftValue, rightValue);
    }

    public L getLeftValue() {
        return leftValue;
    }

    public R getRightValue() {
        return rightValue;
    }
}
