/*
 * Stand-in for CryptoPro JCP's ASN.1 class ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.CertificateSet,
 * a vendor library no registry serves; the field CommonCryptTools reads; each element is only encoded, which needs the vendor ASN.1 runtime.
 */
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Type;

public class CertificateSet extends Asn1Type {

    public Asn1Type[] elements;
}
