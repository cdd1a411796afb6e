package ru.fenrebex.utils;

/**
 * Null-safe equality and ordering.
 */
public class CompareUtil {

    /**
     * Two nulls are equal; a null never equals a non-null value.
     */
    public static boolean equals(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * Same as compare(v1, v2, true): null sorts before any value.
     */
    public static <T extends Comparable<? super T>> int compare(T v1, T v2) {
        return compare(v1, v2, true);
    }

    /**
     * Two nulls compare equal. A null sorts before any value when nullsFirst is true and after it
     * otherwise. Non-null values use compareTo.
     */
    public static <T extends Comparable<? super T>> int compare(T v1, T v2, boolean nullsFirst) {
        if (v1 == null && v2 == null) return 0;
        if (v1 == null) return nullsFirst ? -1 : 1;
        if (v2 == null) return nullsFirst ? 1 : -1;
        return v1.compareTo(v2);
    }
}
