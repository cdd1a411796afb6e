/*
 * Stand-in for com.objsys.asn1j.runtime.Asn1BerEncodeBuffer of the ASN.1 Java runtime (com.objsys.asn1j) shipped with CryptoPro JCP,
 * a vendor library no registry serves; nothing can be encoded into it (Asn1Type.encode throws), so reading it throws too.
 */
package com.objsys.asn1j.runtime;

import java.io.InputStream;

public class Asn1BerEncodeBuffer {

    public InputStream getInputStream() {
        throw new UnsupportedOperationException("CryptoPro JCP stand-in: the vendor ASN.1 runtime (com.objsys.asn1j) is not available");
    }

    public byte[] getMsgCopy() {
        throw new UnsupportedOperationException("CryptoPro JCP stand-in: the vendor ASN.1 runtime (com.objsys.asn1j) is not available");
    }
}
