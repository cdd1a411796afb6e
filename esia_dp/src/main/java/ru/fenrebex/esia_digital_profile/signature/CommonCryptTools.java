/*
 * Static helpers that load keys and certificates from keystores and verify signatures, both raw
 * ones and ones packed in CMS SignedData containers. CMSVerifyEx decodes a container, picks the
 * attached or supplied content and checks that the configured digest algorithm is listed. It then
 * hands each candidate certificate to verifyAllSigners, which runs verifyOnCert on every
 * SignerInfo; verifyOnCert checks the signed attributes and ends in verifySign. Digest and
 * signature algorithm identifiers are chosen once from a system property and cached in shared
 * static fields behind synchronized getters, so the property must be set before the first
 * verification. Provider and keystore type also come from system properties, but those are read on
 * every call.
 */
package ru.fenrebex.esia_digital_profile.signature;

import com.objsys.asn1j.runtime.Asn1BerDecodeBuffer;
import com.objsys.asn1j.runtime.Asn1BerEncodeBuffer;
import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1Type;
import com.objsys.asn1j.runtime.Asn1UTCTime;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.CryptoPro.JCP.ASN.CertificateExtensions.GeneralName;
import ru.CryptoPro.JCP.ASN.CertificateExtensions.GeneralNames;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.ContentInfo;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.DigestAlgorithmIdentifier;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.SignedData;
import ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.SignerInfo;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.ALL_PKIX1Explicit88Values;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.CertHash;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.ESSCertIDv2;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.IssuerSerial;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.SigningCertificateV2;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Time;
import ru.CryptoPro.JCP.ASN.PKIX1Explicit88._SeqOfESSCertIDv2;
import ru.CryptoPro.JCP.params.OID;
import ru.CryptoPro.JCP.tools.Array;
import ru.fenrebex.esia_digital_profile.tcp_client_exchange.TCPClient;
import ru.fenrebex.exception.SystemException;

public class CommonCryptTools {

    private static final Logger LOG = LoggerFactory.getLogger(TCPClient.class);
    /**
     * Names of system properties. Only the provider, storetype and keys-algorithm names are read
     * in this class, each with a fallback default.
     */
    public static final String CUSTOM_CERT_STORE_CONFIG = "ru.fenrebex.crypto.store.custom.path"; //путь к хранилищу
    public static final String CUSTOM_CERT_STORE_PASS_CONFIG = "ru.fenrebex.crypto.store.custom.pin"; //пароль хранилища
    public static final String DEFAULT_CRYPTO_PROVIDER_CONFIG = "ru.fenrebex.crypto.store.private.provider";
    public static final String DEFAULT_PRIVATE_KEY_STORETYPE_CONFIG = "ru.fenrebex.crypto.store.private.storetype";
    public static final String USED_KEYS_TYPE_CONFIG = "ru.fenrebex.crypto.keys.algorithm";
    /**
     * Fallback keystore type that getPrivateKeysStoretype returns when its property is unset.
     */
    public static final String HSM_PRIVATE_KEYS_STORETYPE = "HSMDB";

    /**
     * Identifiers compared with the container's content type and with the type of the
     * content-type, message-digest and signing-time signed attributes.
     */
    public static final String STR_CMS_OID_SIGNED = "1.2.840.113549.1.7.2";
    public static final String STR_CMS_OID_CONT_TYP_ATTR = "1.2.840.113549.1.9.3";
    public static final String STR_CMS_OID_DIGEST_ATTR = "1.2.840.113549.1.9.4";
    public static final String STR_CMS_OID_SIGN_TYM_ATTR = "1.2.840.113549.1.9.5";


    //private
    private static String digestOid = null;
    /**
     * Filled lazily by initGostConsts. All three are set together, so a null in any one of them
     * means none has been set yet.
     */
    private static String signOid = null;
    private static String digestAlg = null;

    /**
     * Loads the file keystore of the JVM default type at certStorePath using pinStore, then reads
     * the entry under alias using pinKey. The checks run in order: missing store PIN, then a null
     * path or absent file, then a null key for an unknown alias, and each raises SystemException.
     * Load and getKey failures propagate as thrown.
     */
    public static PrivateKey retrievePrivateKey(String alias, String certStorePath, String pinStore, String pinKey) throws Exception {
        KeyStore ks;
        PrivateKey key;
        if (pinStore == null) {
            throw new SystemException("Не задан пин хранилища сертификатов");
        }
        ks = KeyStore.getInstance(KeyStore.getDefaultType());
        if (certStorePath == null || !Files.exists(Paths.get(certStorePath))) {
            throw new SystemException("CertStore not found: %s", certStorePath);
        }
        try (InputStream is = new FileInputStream(certStorePath)) {
            ks.load(is, pinStore.toCharArray());
            // The store and the key entry have separate passwords; pinKey must be non-null because
            // toCharArray is called on it.
            key = (PrivateKey) ks.getKey(alias, pinKey.toCharArray());
        }

        if (key == null) {
            throw new SystemException("Unable to load public key certificate with alias %s", alias);
        }

        return key;

    }

    /**
     * Takes the same steps as retrievePrivateKey but reads only the certificate under alias, so no
     * key password is needed. An unknown alias makes getCertificate return null, which leads to
     * the SystemException below.
     */
    public static Certificate retrieveCertificate(String alias, String certStorePath, String pin) throws Exception {
        KeyStore ks;
        Certificate cert;
        if (pin == null) {
            throw new SystemException("Не задан пин хранилища сертификатов");
        }
        ks = KeyStore.getInstance(KeyStore.getDefaultType());
        if (certStorePath == null || !Files.exists(Paths.get(certStorePath))) {
            throw new SystemException("CertStore not found: %s", certStorePath);
        }
        try (InputStream is = new FileInputStream(certStorePath)) {
            ks.load(is, pin.toCharArray());
            cert = ks.getCertificate(alias);
        }

        if (cert == null) {
            throw new SystemException("Unable to load public key certificate with alias %s", alias);
        }

        return cert;
    }

    /**
     * Creates the default-type keystore from no stream, so no file or password is involved. Which
     * aliases exist depends on that type's implementation, and an unknown alias returns null
     * rather than throwing.
     */
    public static Certificate retrieveCertificateByAlias(String alias) throws Exception{
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        return ks.getCertificate(alias);
    }

    /**
     * Lists the aliases of a stream-less default-type keystore, created anew on each call, in the
     * same way as retrieveCertificateByAlias.
     */
    public static Enumeration<String> retrieveCertList() throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException{
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        return ks.aliases();
    }

    /**
     * Provider name used for digests, signatures and the private-key keystore; it falls back to
     * "JCSP" when the property is unset. The property is read on every call, so changing it takes
     * effect immediately.
     */
    public static String getDefaultCryptoProvider() {
        return System.getProperty(
                CommonCryptTools.DEFAULT_CRYPTO_PROVIDER_CONFIG, "JCSP");
    }

    /**
     * Keystore type used by listKeys, defaulting to HSM_PRIVATE_KEYS_STORETYPE.
     */
    public static String getPrivateKeysStoretype() {
        return System.getProperty(
                CommonCryptTools.DEFAULT_PRIVATE_KEY_STORETYPE_CONFIG, CommonCryptTools.HSM_PRIVATE_KEYS_STORETYPE);
    }

    /**
     * Verifies a BER-encoded CMS ContentInfo. With certs null, it returns true once any
     * certificate embedded in the container verifies at least one signer. With certs given, it
     * returns true only if each of them verifies at least one signer, and false at the first one
     * that verifies none; an empty array yields true without any check. It throws when the content
     * type is not signed data, no content is available, the configured digest is not listed, or
     * there is no certificate to try.
     */
    public static boolean CMSVerifyEx(byte[] container, Certificate[] certs, byte[] data) throws Exception {
        //Парсинг контейнера
        Asn1BerDecodeBuffer asnBuf = new Asn1BerDecodeBuffer(container);
        ContentInfo all = new ContentInfo();
        all.decode(asnBuf);
        //Проверка OID
        if (!new OID(STR_CMS_OID_SIGNED).eq(all.contentType.value))
            throw new Exception("Not supported");
        SignedData cms = (SignedData) all.content;

        //Если контейнер присоединенный
        byte[] text;
        // Attached content takes precedence: when eContent is present, the data argument is
        // ignored.
        if (cms.encapContentInfo.eContent != null)
            text = cms.encapContentInfo.eContent.value;
        else {
            //Если контейнер открепленный, но аргумент data не задан
            if (null == data) {
                throw new Exception("No content for verify");
            }
            //Если контейнер открепленный и data задан
            text = data;
        }

        //Поиск digest
        OID digestOid = null;
        // The configured digest OID (see initGostConsts) must appear among the container's
        // digestAlgorithms; the other entries in that list are never used.
        DigestAlgorithmIdentifier digestAlgorithmIdentifier = new DigestAlgorithmIdentifier(new OID(getDigestOid()).value);


        for (int i = 0; i < cms.digestAlgorithms.elements.length; i++) {
            if (cms.digestAlgorithms.elements[i].algorithm.equals(digestAlgorithmIdentifier.algorithm)) {
                digestOid = new OID(cms.digestAlgorithms.elements[i].algorithm.value);
                break;
            }
        }
        if (null == digestOid) {
            throw new Exception("Unknown digest");
        }
        // Passed down so that verifyOnCert can require the content-type signed attribute to equal
        // it.
        OID eContTypeOID = new OID(cms.encapContentInfo.eContentType.value);
        // Embedded certificates are consulted only when the caller supplies none. Each one is
        // re-encoded from its ASN.1 form and parsed as X.509 before being tried.
        if (certs == null && null != cms.certificates) {
            for (int i = 0; i < cms.certificates.elements.length; i++) {
                Asn1BerEncodeBuffer encBuf = new Asn1BerEncodeBuffer();
                cms.certificates.elements[i].encode(encBuf);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(
                        encBuf.getInputStream());
                // The first embedded certificate that verifies any signer ends the search with
                // true. If none does, certs is still null, so control falls through to the
                // exception at the end.
                int signs_verified = verifyAllSigners(cms, text, digestOid, eContTypeOID, cert);
                if (signs_verified > 0) {
                    return true;
                }
            }

        }
        if (certs != null) {
            for (Certificate cert : certs) {
                int signs_verified = verifyAllSigners(cms, text, digestOid, eContTypeOID, (X509Certificate)cert);
                if (signs_verified == 0) {
                    return false;
                }
            }
            return true;
        }
        throw new Exception("No certificates provided or can be found for checking");
    }

    /**
     * Counts how many SignerInfos verify against cert. A signer whose digest algorithm differs
     * from digestOid makes the whole call throw instead of being skipped. Example: with two
     * signers where cert matches only one, the result is 1.
     */
    private static int verifyAllSigners(SignedData cms, byte[] text, OID digestOid, OID eContTypeOID, X509Certificate cert) throws Exception {
        int success = 0;
        for (int j = 0; j < cms.signerInfos.elements.length; j++) {
            SignerInfo info = cms.signerInfos.elements[j];
            if (!digestOid.equals(new OID(info.digestAlgorithm.algorithm.value))) {
                throw new Exception("Not signed on certificate.");
            }

            // Passing true makes verifyOnCert try the sorted signed-attribute encoding first, with
            // its own fallback to the unsorted order.
            boolean checkResult = verifyOnCert(cert, cms.signerInfos.elements[j], text, eContTypeOID, true);
            LOG.debug(
                    String.format("Verifying on certificate %s finished. Valid: %s", cert.getSubjectDN(), checkResult)
            );
            if (checkResult) {
                success++;
            }

        }
        return success;
    }

    /**
     * Formats s with args, prefixes the local time as month.day.year hour:minute:second.millis
     * followed by a tab, and writes the line to standard output rather than to the logger.
     * Example: log("n=%d", 5) prints the timestamp, a tab, then n=5.
     */
    public static void log(String s, Object... args) {
        s = String.format(s, args);
        s = String.format("%1$tm.%1$td.%1$tY %1$tH:%1$tM:%1$tS.%1$tL\t%2$s", new Date(), s);
        System.out.println(s);
    }

    /**
     * Checks one SignerInfo against cert. Without signed attributes the signature covers the
     * content itself. With them, the signing-certificate-v2, content-type and message-digest
     * attributes are checked first, and the signature is then verified over the encoded attribute
     * set. A signing-certificate mismatch returns false, while a missing or mismatched
     * content-type or message-digest throws.
     */
    private static boolean verifyOnCert(X509Certificate cert, SignerInfo info, byte[] text, OID eContentTypeOID, boolean needSortSignedAttributes) throws Exception {
        LOG.debug(String.format("Verifying signature with cert: %s", cert.getSubjectDN()));
        /*Значение sign - подпись хеша за-digest-енных сertificate, eContentType и eContent,
        если не задан signedAttrs или самих аттрибутов, если они заданы*/
        byte[] sign = info.signature.value;
        byte[] data;
        if (info.signedAttrs == null) {
            data = text;
        } else {

            Attribute[] signAttrElem = info.signedAttrs.elements;

//            BEGIN signing certificate
            Asn1ObjectIdentifier signingCertificateV2Oid = new Asn1ObjectIdentifier(new OID(ALL_PKIX1Explicit88Values.id_aa_signingCertificateV2).value);
            Attribute signingCertificateV2Attr = null;
            // Each attribute search here and below keeps the last match, so when an attribute type
            // appears twice only the final occurrence counts; only the first value of each
            // attribute is read.
            for (Attribute aSignAttrElem : signAttrElem) {
                Asn1ObjectIdentifier oid = aSignAttrElem.type;
                if (oid.equals(signingCertificateV2Oid)) {
                    signingCertificateV2Attr = aSignAttrElem;
                }
            }

            // An absent attribute skips this check. When it is present, every listed ESSCertIDv2
            // must match cert, not just one.
            if (signingCertificateV2Attr != null) {
                SigningCertificateV2 signingCertificateV2 = (SigningCertificateV2) signingCertificateV2Attr.values.elements[0];
                _SeqOfESSCertIDv2 essCertIDv2s = signingCertificateV2.certs;
                for (int s = 0; s < essCertIDv2s.elements.length; s++) {
                    ESSCertIDv2 essCertIDv2 = essCertIDv2s.elements[s];
                    CertHash expectedCertHash = essCertIDv2.certHash;
                    AlgorithmIdentifier expectedHashAlgorithm = essCertIDv2.hashAlgorithm;
                    IssuerSerial expectedIssuerSerial = essCertIDv2.issuerSerial;

                    Asn1BerEncodeBuffer encodedExpectedIssuerSerial = new Asn1BerEncodeBuffer();
                    expectedIssuerSerial.encode(encodedExpectedIssuerSerial);

                    OID expectedHashAlgorithmOid = new OID(expectedHashAlgorithm.algorithm.value);

                    // The hash of cert's full encoding uses the algorithm the attribute names, not
                    // the configured one, while the provider is still the configured one.
                    CertHash actualCertHash = new CertHash(digestm(cert.getEncoded(), expectedHashAlgorithmOid.toString(), getDefaultCryptoProvider()));

                    // cert is re-decoded into the ASN.1 certificate type to get its issuer and
                    // serial in the form that IssuerSerial takes.
                    ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Certificate certificate = new ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Certificate();
                    Asn1BerDecodeBuffer decodeBuffer = new Asn1BerDecodeBuffer(cert.getEncoded());
                    certificate.decode(decodeBuffer);

                    //Имя издателя
                    GeneralName[] issuerName = new GeneralName[1];
                    issuerName[0] = new GeneralName((byte) 5, certificate.tbsCertificate.issuer);
                    GeneralNames issuerNames = new GeneralNames(issuerName);
                    // The two IssuerSerial values are compared as encoded bytes, so issuer name
                    // and serial must encode identically to match.
                    IssuerSerial actualIssuerSerial = new IssuerSerial(issuerNames, certificate.tbsCertificate.serialNumber);


                    Asn1BerEncodeBuffer encodedActualIssuerSerial = new Asn1BerEncodeBuffer();
                    actualIssuerSerial.encode(encodedActualIssuerSerial);

                    if (!Arrays.equals(actualCertHash.value, expectedCertHash.value)
                            || !Arrays.equals(encodedActualIssuerSerial.getMsgCopy(), encodedExpectedIssuerSerial.getMsgCopy())) {
                        System.out.println("Certificate stored in signing-certificateV2 is not equal to "+cert.getSubjectDN());
                        // This returns before verifySign, so the unsorted retry at the end of the
                        // method is not reached for this case.
                        return false;
                    }
                }
            }
//            END signing certificate

            //Проверка content-type по OID-у
            Asn1ObjectIdentifier contentTypeOid = new Asn1ObjectIdentifier(new OID(STR_CMS_OID_CONT_TYP_ATTR).value);
            Attribute contentTypeAttr = null;
            for (Attribute aSignAttrElem : signAttrElem) {
                Asn1ObjectIdentifier oid = aSignAttrElem.type;
                if (oid.equals(contentTypeOid)) {
                    contentTypeAttr = aSignAttrElem;
                }
            }
            if (null == contentTypeAttr) {
                throw new Exception("content-type attribute not present");
            }
            // Only the first value of content-type is compared, and it must equal the container's
            // eContentType.
            if (!contentTypeAttr.values.elements[0].equals(new Asn1ObjectIdentifier(eContentTypeOID.value)))
                throw new Exception("content-type attribute OID not equal eContentType OID");

            //Проверка message-digest
            Asn1ObjectIdentifier messageDigestOid = new Asn1ObjectIdentifier(new OID(STR_CMS_OID_DIGEST_ATTR).value);
            Attribute messageDigestAttr = null;
            for (Attribute aSignAttrElem : signAttrElem) {
                Asn1ObjectIdentifier oid = aSignAttrElem.type;
                if (oid.equals(messageDigestOid)) {
                    messageDigestAttr = aSignAttrElem;
                }
            }
            if (null == messageDigestAttr) {
                throw new Exception("message-digest attribute not present");
            }
            // The first value is cast to an octet string, so a value of another type raises
            // ClassCastException.
            Asn1Type open = messageDigestAttr.values.elements[0];

            Asn1OctetString hash = (Asn1OctetString) open;
            byte[] md = hash.value;
            LOG.debug(String.format("Container hash: %s", Base64.getEncoder().encodeToString(md)));
            LOG.debug(String.format("Calculating hash of data (length: %s)", text.length));
            // The content digest uses the configured algorithm name. CMSVerifyEx and
            // verifyAllSigners have already required the signer's digest OID to be the configured
            // one, so both sides use the same algorithm.
            byte[] dm = digestm(text, getDigestAlg(), getDefaultCryptoProvider());
            LOG.debug(String.format("Calculated hash: %s", Base64.getEncoder().encodeToString(dm)));
            // Both arrays are compared as hex strings, which are equal exactly when the bytes are
            // equal.
            if (!Array.toHexString(dm).equals(Array.toHexString(md))) {
                throw new Exception("message-digest attribute verify failed");
            }

            //signing-time attibute
            Asn1ObjectIdentifier signTimeOid = new Asn1ObjectIdentifier(new OID(STR_CMS_OID_SIGN_TYM_ATTR).value);
            Attribute signTimeAttr = null;
            for (Attribute aSignAttrElem : signAttrElem) {
                Asn1ObjectIdentifier oid = aSignAttrElem.type;
                if (oid.equals(signTimeOid)) {
                    signTimeAttr = aSignAttrElem;
                }
            }
            // The signing time is optional and is only printed to standard output; the casts
            // expect its first value to be a Time wrapping a UTC time.
            if (null != signTimeAttr) {
                Time sigTime = (Time) signTimeAttr.values.elements[0];
                Asn1UTCTime time = (Asn1UTCTime) sigTime.getElement();
                System.out.println("Signing Time: " + time);
            }

            Asn1BerEncodeBuffer encBufSignedAttr = new Asn1BerEncodeBuffer();
            // The flag is set on the signedAttrs object itself before encoding, so the retry
            // re-encodes the same attributes in the other order. The bytes verified are this
            // re-encoding, not the bytes as received.
            info.signedAttrs.needSortSignedAttributes = needSortSignedAttributes;
            info.signedAttrs.encode(encBufSignedAttr);
            data = encBufSignedAttr.getMsgCopy();
        }
        boolean verified = verifySign(sign, data, cert);
        // When attributes are present and the check fails, the method retries once with the
        // unsorted encoding and reruns every attribute check. The recursive call passes false, so
        // recursion stops after one level and its result is final.
        if (!verified && info.signedAttrs != null && needSortSignedAttributes) {
            return verifyOnCert(cert, info, text, eContentTypeOID, false);
        }
        return verified;
    }

    /**
     * Hashes bytes with the named algorithm from the named provider by streaming them one byte at
     * a time through a DigestInputStream. On a byte-array stream, available() reports the bytes
     * left, so the loop stops exactly at the end. Empty input yields the digest of zero bytes, and
     * unknown algorithm or provider names throw from getInstance.
     */
    public static byte[] digestm(byte[] bytes, String digestAlgorithmName, String providerName) throws Exception {
        try (ByteArrayInputStream stream = new ByteArrayInputStream(bytes)) {
            MessageDigest digest = MessageDigest.getInstance(digestAlgorithmName, providerName);
            try (DigestInputStream digestStream = new DigestInputStream(stream, digest)) {
                while (digestStream.available() != 0)
                    digestStream.read();
                return digest.digest();
            }
        }
    }

    /**
     * Synchronized like the other two getters, so the first caller runs initGostConsts under the
     * class lock and later callers see the cached values.
     */
    protected static synchronized String getDigestOid() {
        if (digestOid == null)
            initGostConsts();
        return digestOid;
    }

    private static void initGostConsts() {
        // The property is read only on first use, and later changes have no effect. Values other
        // than the two 2012 ones, including "2001", fall to the last branch; for example,
        // "2012_512" sets digestAlg to GOST3411_2012_512.
        switch (System.getProperty(USED_KEYS_TYPE_CONFIG, "2012_256")) {
            case "2012_256":// 2012 256 bit
                digestOid = "1.2.643.7.1.1.2.2";
                signOid = "1.2.643.7.1.1.3.2";
                digestAlg = "GOST3411_2012_256";
                break;
            case "2012_512":// 2012 512 bit
                digestOid = "1.2.643.7.1.1.2.3";
                signOid = "1.2.643.7.1.1.3.3";
                digestAlg = "GOST3411_2012_512";
                break;
            case "2001":    // 2001
            default:
                digestOid = "1.2.643.2.2.9";
                signOid = "1.2.643.2.2.3";
                digestAlg = "GOST3411";
                break;
        }
    }

    /**
     * Signature algorithm identifier that verifySign passes to Signature.getInstance as an OID
     * string.
     */
    private static synchronized String getSignOid() {
        if (signOid == null)
            initGostConsts();
        return signOid;
    }

    private static synchronized String getDigestAlg() {
        if (digestAlg == null)
            initGostConsts();
        return digestAlg;
    }

    /**
     * Independent of the configured algorithms: it always uses SHA256withRSA from whichever
     * installed provider supplies it first, verifying the signature over data with the
     * certificate's public key.
     */
    public static boolean verifyRsa(byte[] data, byte[] signature, Certificate cert) throws GeneralSecurityException {
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(cert);
        sig.update(data);
        return sig.verify(signature);
    }


    /**
     * When pkcs7 is false, signature is treated as a raw signature over data. When it is true,
     * signature is treated as a CMS container, data as detached content that is ignored if the
     * container carries its own, and cert as the single certificate that must verify a signer.
     */
    public static boolean verifySign(byte[] signature, byte[] data, Certificate cert, boolean pkcs7) throws Exception {
        if (!pkcs7) {
            return verifySign(signature, data, cert);
        } else {
            return CommonCryptTools.CMSVerifyEx(signature, new Certificate[]{cert}, data);
        }
    }

    /**
     * Looks up the Signature by the configured signature OID in the configured provider and checks
     * the signature over the whole of data.
     */
    public static boolean verifySign(byte[] signature, byte[] data, Certificate cert) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, NoSuchProviderException {
        Signature s = Signature.getInstance(getSignOid(), getDefaultCryptoProvider());
        s.initVerify(cert);
        s.update(data);
        return s.verify(signature);

    }

    /**
     * Logs every alias in the private-key keystore of the configured type and provider with its
     * certificate subject, or "unknown" when the alias has no certificate. Failures are printed as
     * stack traces and not rethrown, so callers get no signal.
     */
    public static void listKeys() {
        KeyStore ks;
        try {
            ks = KeyStore.getInstance(getPrivateKeysStoretype(), getDefaultCryptoProvider());
            ks.load(null, null);
            Enumeration<String> en = ks.aliases();
            LOG.debug("Next keys found:");
            while (en.hasMoreElements()) {
                String next = en.nextElement();
                X509Certificate cert = (X509Certificate) ks.getCertificate(next);
                LOG.debug(next + ": " + (cert == null ? "unknown" : cert.getSubjectDN().getName()));
            }
        } catch (KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException | CertificateException | IOException e) {
            e.printStackTrace();
        }
    }


}
