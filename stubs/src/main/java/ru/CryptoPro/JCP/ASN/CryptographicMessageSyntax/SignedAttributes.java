/*
 * Stand-in for CryptoPro JCP's ASN.1 class ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.SignedAttributes,
 * a vendor library no registry serves; the fields CommonCryptTools uses; its encoding needs the vendor ASN.1 runtime.
 */
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Type;

import ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute;

public class SignedAttributes extends Asn1Type {

    public Attribute[] elements;
    public boolean needSortSignedAttributes;
}
