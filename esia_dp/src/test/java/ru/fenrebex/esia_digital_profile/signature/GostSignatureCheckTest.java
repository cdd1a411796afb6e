/*
 * Checks that CommonCryptTools.verifySign accepts a GOST 2012-256 signature made by the JCSP
 * provider when the signer's certificate was issued with an RSA signature. A GOST key pair and an
 * RSA issuer key are generated, and the certificate carries the GOST public key but an RSA
 * signature. The verification must therefore pick its algorithm from the certificate's key, not
 * from the issuer's signature algorithm.
 */
package ru.fenrebex.esia_digital_profile.signature;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/**
 * The GOST signature check of markers (CommonCryptTools.verifySign, provider JCSP): the algorithm follows the
 * signer's GOST key, whatever algorithm its certificate's issuer signed with.
 */
class GostSignatureCheckTest {

    @Test
    void gostSignatureVerifiesOnCertificateIssuedWithRsa() throws Exception {
        // The provider is passed explicitly to each call and is not registered globally.
        BouncyCastleProvider bc = new BouncyCastleProvider();
        KeyPairGenerator gost = KeyPairGenerator.getInstance("ECGOST3410-2012", bc);
        gost.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        KeyPair signer = gost.generateKeyPair();
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", bc);
        rsa.initialize(2048);
        KeyPair issuer = rsa.generateKeyPair();
        // The certificate is valid from a minute ago to an hour ahead, so clock skew cannot make
        // it not yet valid.
        X509Certificate cert = new JcaX509CertificateConverter().setProvider(bc).getCertificate(
                new JcaX509v3CertificateBuilder(new X500Name("CN=issuer"), BigInteger.ONE,
                        new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 3_600_000),
                        new X500Name("CN=signer"), signer.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(issuer.getPrivate())));

        byte[] data = "header.payload".getBytes(StandardCharsets.UTF_8);
        Signature sig = Signature.getInstance("GOST3411_2012_256withGOST3410_2012_256", "JCSP");
        sig.initSign(signer.getPrivate());
        sig.update(data);

        // A false result would mean the algorithm was picked from the certificate's SHA256withRSA
        // signature and not from its GOST key.
        assertTrue(CommonCryptTools.verifySign(sig.sign(), data, cert));
    }
}
