/*
 * Stand-in for com.objsys.asn1j.runtime.Asn1OctetString of the ASN.1 Java runtime (com.objsys.asn1j) shipped with CryptoPro JCP,
 * a vendor library no registry serves; an OCTET STRING's bytes.
 */
package com.objsys.asn1j.runtime;

public class Asn1OctetString extends Asn1Type {

    public byte[] value;
}
