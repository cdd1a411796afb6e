/*
 * Stand-in for com.objsys.asn1j.runtime.Asn1UTCTime of the ASN.1 Java runtime (com.objsys.asn1j) shipped with CryptoPro JCP,
 * a vendor library no registry serves; a UTCTime value; only ever produced by decoding, which needs the vendor runtime.
 */
package com.objsys.asn1j.runtime;

public class Asn1UTCTime extends Asn1Type {
}
