package ru.fenrebex.utils;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class StringUtils {

    /**
     * True for null and "". A string of spaces is not empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Null gives null, anything else its toString().
     */
    public static String toString(Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * Returns defaultValue when value is null or empty, otherwise value.
     */
    public static String nvl(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }

    /**
     * Joins the parts with the separator between them. Null and empty parts are left out, so no
     * separator is doubled: glue(" ", "a", null, "b") gives "a b".
     */
    public static String glue(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (isEmpty(part)) continue;
            if (sb.length() > 0) sb.append(separator);
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Shortens s to maxLength characters by cutting out its middle: the first headLength
     * characters are kept, then filler, then as many of the last characters as still fit. A
     * string no longer than maxLength, or null, is returned as is. For example
     * reduce("abcdefghij", 8, 3, "..") gives "abc..hij".
     */
    public static String reduce(String s, int maxLength, int headLength, String filler) {
        if (s == null || s.length() <= maxLength) return s;
        int tailLength = Math.max(0, maxLength - headLength - filler.length());
        return s.substring(0, headLength) + filler + s.substring(s.length() - tailLength);
    }

    /**
     * Upper case by locale-independent rules; null stays null.
     */
    public static String upcase(String s) {
        return s == null ? null : s.toUpperCase(Locale.ROOT);
    }

    /**
     * Compares two strings by their bytes in the given charset, each byte taken as unsigned, the
     * way the database orders text of that character set without a collation. A string that is
     * a prefix of the other sorts first. Two nulls are equal; a null sorts before any string when
     * nullsFirst is true and after it otherwise.
     *
     * @throws UnsupportedEncodingException when the charset is not known to Java
     */
    public static int compare(String s1, String s2, String charset, boolean nullsFirst)
            throws UnsupportedEncodingException {
        if (s1 == null && s2 == null) return 0;
        if (s1 == null) return nullsFirst ? -1 : 1;
        if (s2 == null) return nullsFirst ? 1 : -1;
        byte[] b1 = s1.getBytes(charset);
        byte[] b2 = s2.getBytes(charset);
        int len = Math.min(b1.length, b2.length);
        for (int i = 0; i < len; i++) {
            int c = (b1[i] & 0xFF) - (b2[i] & 0xFF);
            if (c != 0) return c;
        }
        return b1.length - b2.length;
    }

    /**
     * Pads s on the left with fill up to length characters, e.g. alignStringLeft("5", 2, '0')
     * gives "05". A string already that long or longer is returned unchanged.
     */
    public static String alignStringLeft(String s, int length, char fill) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = s.length(); i < length; i++) {
            sb.append(fill);
        }
        return sb.append(s).toString();
    }

    /**
     * Joins the values with the delimiter between them, leaving nulls out:
     * toDelimitedString('.', new String[]{"1", "2", null}) gives "1.2".
     */
    public static String toDelimitedString(char delimiter, String[] values) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String value : values) {
            if (value == null) continue;
            if (!first) sb.append(delimiter);
            sb.append(value);
            first = false;
        }
        return sb.toString();
    }
}
