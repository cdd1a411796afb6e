/*
 * Holds a password as a char array, with equality and hashing based on the array contents. valueOf
 * maps null to null, while the constructor and parsePassword give a Password whose value is null,
 * which toString shows as "".
 */
package ru.fenrebex.utils;

import java.util.Arrays;

public class Password {
    public char[] value;

    public Password(String str) {
        this.value = str == null ? null : str.toCharArray();
    }

    public static Password parsePassword(String str) {
        return new Password(str);
    }

    public static Password valueOf(String str) {
        return str == null ? null : parsePassword(str);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : Arrays.hashCode(value);
    }

    @Override
    public boolean equals(Object obj) {
        // A Password whose value is null equals another such Password and also a null reference.
        return (value == null && obj == null) ||
                obj instanceof Password &&
                        (value == null ? ((Password) obj).value == null : Arrays.equals(value, ((Password) obj).value));
    }

    public String toString() {
        return value == null ? "" : new String(value);
    }
}
