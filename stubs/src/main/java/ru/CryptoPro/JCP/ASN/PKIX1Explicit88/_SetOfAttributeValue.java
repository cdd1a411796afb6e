/*
 * Stand-in for CryptoPro JCP's ASN.1 class ru.CryptoPro.JCP.ASN.PKIX1Explicit88._SetOfAttributeValue,
 * a vendor library no registry serves; the field CommonCryptTools reads (the values of an Attribute).
 */
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Type;

public class _SetOfAttributeValue extends Asn1Type {

    public Asn1Type[] elements;
}
