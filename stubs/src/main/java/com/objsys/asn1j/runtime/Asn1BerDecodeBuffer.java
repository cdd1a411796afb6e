/*
 * Stand-in for com.objsys.asn1j.runtime.Asn1BerDecodeBuffer of the ASN.1 Java runtime (com.objsys.asn1j) shipped with CryptoPro JCP,
 * a vendor library no registry serves; only the constructor CommonCryptTools calls; decoding itself (Asn1Type.decode) throws.
 */
package com.objsys.asn1j.runtime;

public class Asn1BerDecodeBuffer {

    public Asn1BerDecodeBuffer(byte[] data) {
        // nothing to keep: no decoder reads it (Asn1Type.decode throws)
    }
}
