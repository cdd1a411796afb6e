/*
 * Stand-in for CryptoPro JCP's ASN.1 class ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.DigestAlgorithmIdentifier,
 * a vendor library no registry serves; the constructor CommonCryptTools calls (the algorithm field comes from AlgorithmIdentifier).
 */
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;

import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.AlgorithmIdentifier;

public class DigestAlgorithmIdentifier extends AlgorithmIdentifier {

    public DigestAlgorithmIdentifier(int[] algorithm) {
        this.algorithm = new Asn1ObjectIdentifier(algorithm);
    }
}
