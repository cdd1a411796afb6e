/*
 * Stand-in for CryptoPro JCP's ASN.1 class ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.ContentInfo,
 * a vendor library no registry serves; the fields CommonCryptTools reads; filling them (decode) needs the vendor ASN.1 runtime.
 */
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1Type;

public class ContentInfo extends Asn1Type {

    public Asn1ObjectIdentifier contentType;
    public Asn1Type content;
}
