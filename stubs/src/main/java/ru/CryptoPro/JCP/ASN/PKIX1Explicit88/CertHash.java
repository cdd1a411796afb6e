/*
 * Stand-in for CryptoPro JCP's ASN.1 class ru.CryptoPro.JCP.ASN.PKIX1Explicit88.CertHash,
 * a vendor library no registry serves; a certificate hash: the constructor and bytes CommonCryptTools uses.
 */
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1OctetString;

public class CertHash extends Asn1OctetString {

    public CertHash(byte[] value) {
        this.value = value;
    }
}
