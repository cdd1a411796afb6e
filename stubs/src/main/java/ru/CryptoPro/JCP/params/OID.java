/*
 * Stand-in for CryptoPro JCP's ru.CryptoPro.JCP.params.OID,
 * a vendor library no registry serves; an object identifier: parsed from dotted text or taken from its arcs, compared and printed for real.
 */
package ru.CryptoPro.JCP.params;

import java.util.Arrays;

public class OID {

    public final int[] value;

    public OID(String dotted) {
        String[] arcs = dotted.trim().split("\\.");
        value = new int[arcs.length];
        for (int i = 0; i < arcs.length; i++) {
            value[i] = Integer.parseInt(arcs[i]);
        }
    }

    public OID(int[] value) {
        this.value = value.clone();
    }

    public boolean eq(int[] other) {
        return Arrays.equals(value, other);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OID && Arrays.equals(value, ((OID) other).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int arc : value) {
            if (text.length() > 0) {
                text.append('.');
            }
            text.append(arc);
        }
        return text.toString();
    }
}
