/*
 * Stand-in for com.objsys.asn1j.runtime.Asn1Type of the ASN.1 Java runtime (com.objsys.asn1j) shipped with CryptoPro JCP,
 * a vendor library no registry serves; base of the ASN.1 types CommonCryptTools' CMS check uses. Decoding and encoding need the vendor runtime,
 * so both throw.
 */
package com.objsys.asn1j.runtime;

public abstract class Asn1Type {

    public void decode(Asn1BerDecodeBuffer buffer) {
        throw new UnsupportedOperationException("CryptoPro JCP stand-in: the vendor ASN.1 runtime (com.objsys.asn1j) is not available");
    }

    public void encode(Asn1BerEncodeBuffer buffer) {
        throw new UnsupportedOperationException("CryptoPro JCP stand-in: the vendor ASN.1 runtime (com.objsys.asn1j) is not available");
    }
}
