/*
 * Stand-in for CryptoPro JCP's ASN.1 class ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Time,
 * a vendor library no registry serves; only ever produced by decoding, which needs the vendor ASN.1 runtime, so its chosen element is not available.
 */
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Type;

public class Time extends Asn1Type {

    public Asn1Type getElement() {
        throw new UnsupportedOperationException("CryptoPro JCP stand-in: the vendor ASN.1 runtime (com.objsys.asn1j) is not available");
    }
}
