/*
 * Stand-in for CryptoPro JCP's ASN.1 class ru.CryptoPro.JCP.ASN.PKIX1Explicit88.TBSCertificate,
 * a vendor library no registry serves; the fields CommonCryptTools reads.
 */
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Type;

public class TBSCertificate extends Asn1Type {

    public Asn1Type serialNumber;
    public Asn1Type issuer;
}
