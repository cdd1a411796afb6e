package ru.fenrebex.esia_digital_profile.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.fenrebex.exception.SystemException;

/**
 * Message digests of strings, as hex text.
 */
public class MessageDigestTool {

    /**
     * MD5 of the UTF-8 bytes of str, as 32 lower-case hex digits.
     */
    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder res = new StringBuilder();
            for (byte b : digest) {
                res.append(String.format("%02x", b));
            }
            return res.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new SystemException(e, "MD5 is not available");
        }
    }
}
