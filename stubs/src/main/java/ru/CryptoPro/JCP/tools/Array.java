/*
 * Stand-in for CryptoPro JCP's ru.CryptoPro.JCP.tools.Array,
 * a vendor library no registry serves; only the hex formatting CommonCryptTools uses, done for real.
 */
package ru.CryptoPro.JCP.tools;

import java.util.HexFormat;

public class Array {

    public static String toHexString(byte[] data) {
        return HexFormat.of().formatHex(data);
    }
}
