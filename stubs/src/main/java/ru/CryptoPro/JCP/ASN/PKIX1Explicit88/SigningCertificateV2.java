/*
 * Stand-in for CryptoPro JCP's ASN.1 class ru.CryptoPro.JCP.ASN.PKIX1Explicit88.SigningCertificateV2,
 * a vendor library no registry serves; the field CommonCryptTools reads.
 */
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Type;

public class SigningCertificateV2 extends Asn1Type {

    public _SeqOfESSCertIDv2 certs;
}
