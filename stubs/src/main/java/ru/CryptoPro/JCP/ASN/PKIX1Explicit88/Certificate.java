/*
 * Stand-in for CryptoPro JCP's ASN.1 class ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Certificate,
 * a vendor library no registry serves; the field CommonCryptTools reads; filling it (decode) needs the vendor ASN.1 runtime.
 */
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Type;

public class Certificate extends Asn1Type {

    public TBSCertificate tbsCertificate;
}
