/*
 * Stand-in for CryptoPro JCP's ASN.1 class ru.CryptoPro.JCP.ASN.PKIX1Explicit88.ESSCertIDv2,
 * a vendor library no registry serves; the fields CommonCryptTools reads.
 */
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Type;

public class ESSCertIDv2 extends Asn1Type {

    public AlgorithmIdentifier hashAlgorithm;
    public CertHash certHash;
    public IssuerSerial issuerSerial;
}
