/*
 * Checks one signature by hand. It decodes a URL-safe Base64 signature and writes it and the
 * signed string to files. It then reads both back and passes them, with a certificate looked up by
 * alias, to CommonCryptTools.verifySign, printing what that returns.
 */
package ru.fenrebex.esia_digital_profile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Base64;

import ru.fenrebex.esia_digital_profile.signature.CommonCryptTools;
import ru.fenrebex.esia_digital_profile.signature.KeyInfoContainer;

public class TEST {

    static String contName = "";
    static String certPath = "";
    static String certPin = "";

    public static void main(String[] args) throws Exception {
        // The URL-safe decoder takes the '-' and '_' alphabet rather than '+' and '/'.
        byte [] sig = Base64.getUrlDecoder().decode("MO0rwDj9zPAt50aWi7m4Q2zjj84QcIy_Mi1CummybL8SV1t5_kYTfHduH3N8RLKgsqJ7GX1AylsOUmb-bOgrRg==");
        // The signed text is the concatenation of its fields with no separators, including
        // "openid" as the scope and a timestamp in URL_DATE_FORMAT.
        String data = "CLIENT_ID_PLACEHOLDERopenid2024.12.13 14:23:27 +03007413F41D-12DE-455B-B9A0-EE92C0F465EDhttp://192.168.1.206:8080/esia_dp_online/RedirectURI/10140";


        // The signature goes to a file named like the data file plus ".sgn".
        try (FileOutputStream outputStream = new FileOutputStream("D:\\#TEMP_IS_DP_SIGN_FILES\\data.txt")) {
            outputStream.write(data.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
        }
        try (FileOutputStream outputStream = new FileOutputStream("D:\\#TEMP_IS_DP_SIGN_FILES\\data.txt.sgn")) {
            outputStream.write(sig);
            outputStream.flush();
        }


        // Both buffers are sized to the lengths just written, so what is read back has the same
        // size as the original bytes.
        byte [] sig2 = new byte[sig.length];
        try (FileInputStream inputStream = new FileInputStream("D:\\#TEMP_IS_DP_SIGN_FILES\\data.txt.sgn")) {
            inputStream.read(sig2);
        }
        byte [] dataBytes2 = new byte[data.getBytes(StandardCharsets.UTF_8).length];
        try (FileInputStream inputStream = new FileInputStream("D:\\#TEMP_IS_DP_SIGN_FILES\\data.txt")) {
            inputStream.read(dataBytes2);
        }

        KeyInfoContainer container = new KeyInfoContainer();
        Security.setProperty("keystore.type", "REGISTRY");
        container.setKeyContName("my_cifr_prof");
        container.setCertStorePin("PIN_PLACEHOLDER");
        container.setKeyContPin("PIN_PLACEHOLDER");
        container.setCertStorePath("my_cifr_prof");

        // The certificate is looked up by the same alias used as the key container name above.
        Certificate cert = CommonCryptTools.retrieveCertificateByAlias("my_cifr_prof");

        System.out.println(CommonCryptTools.verifySign(sig2, dataBytes2, cert, false));
    }
}
