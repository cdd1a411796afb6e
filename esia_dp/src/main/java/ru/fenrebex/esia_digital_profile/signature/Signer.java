package ru.fenrebex.esia_digital_profile.signature;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import ru.fenrebex.exception.SystemException;

/**
 * Signs with a GOST key container of the private key store (CryptoPro: type "Registry", provider "JCSP"; see
 * CommonCryptTools.getPrivateKeysStoretype/getDefaultCryptoProvider): alias = container name, key password = pin.
 */
public class Signer {

    /**
     * Raw GOST R 34.10 signature of data with the container's key.
     */
    public static byte[] createSignature(byte[] data, String container, String pin)
            throws GeneralSecurityException, IOException {
        String provider = CommonCryptTools.getDefaultCryptoProvider();
        KeyStore keyStore = loadKeyStore(provider);
        PrivateKey key = getPrivateKey(keyStore, container, pin);

        Signature signature = Signature.getInstance(getSignatureAlgorithm(), provider);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    /**
     * CMS SignedData (DER) of data signed with the container's key, carrying its certificate; with detached the data
     * itself is left out.
     */
    public static byte[] createCMSEx(byte[] data, String container, String pin, boolean detached)
            throws GeneralSecurityException, IOException, OperatorCreationException, CMSException {
        String provider = CommonCryptTools.getDefaultCryptoProvider();
        KeyStore keyStore = loadKeyStore(provider);
        PrivateKey key = getPrivateKey(keyStore, container, pin);
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(container);
        if (cert == null) {
            throw new SystemException("Не найден сертификат контейнера %s", container);
        }

        ContentSigner contentSigner = new JcaContentSignerBuilder(getCmsSignatureAlgorithm())
                .setProvider(provider)
                .build(key);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
                .build(contentSigner, cert));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));

        CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(data), !detached);
        return signedData.getEncoded();
    }

    private static KeyStore loadKeyStore(String provider) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(CommonCryptTools.getPrivateKeysStoretype(), provider);
        keyStore.load(null, null);
        return keyStore;
    }

    private static PrivateKey getPrivateKey(KeyStore keyStore, String container, String pin)
            throws GeneralSecurityException {
        PrivateKey key = (PrivateKey) keyStore.getKey(container, pin == null ? null : pin.toCharArray());
        if (key == null) {
            throw new SystemException("Не найден ключевой контейнер %s", container);
        }
        return key;
    }

    /**
     * CryptoPro's signature algorithm name for the configured keys (CommonCryptTools.USED_KEYS_TYPE_CONFIG).
     */
    private static String getSignatureAlgorithm() {
        switch (System.getProperty(CommonCryptTools.USED_KEYS_TYPE_CONFIG, "2012_256")) {
            case "2012_256":
                return "GOST3411_2012_256withGOST3410_2012_256";
            case "2012_512":
                return "GOST3411_2012_512withGOST3410_2012_512";
            case "2001":
            default:
                return "GOST3411withGOST3410EL";
        }
    }

    /**
     * The same algorithm under the name BouncyCastle's CMS builder knows (it maps the name to the algorithm OID
     * written into the SignerInfo); the signature itself is still made by the configured provider.
     */
    private static String getCmsSignatureAlgorithm() {
        switch (System.getProperty(CommonCryptTools.USED_KEYS_TYPE_CONFIG, "2012_256")) {
            case "2012_256":
                return "GOST3411-2012-256WITHECGOST3410-2012-256";
            case "2012_512":
                return "GOST3411-2012-512WITHECGOST3410-2012-512";
            case "2001":
            default:
                return "GOST3411WITHECGOST3410";
        }
    }
}
