/*
 * Stand-in for CryptoPro JCP's ASN.1 class ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.EncapsulatedContentInfo,
 * a vendor library no registry serves; the fields CommonCryptTools reads.
 */
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1Type;

public class EncapsulatedContentInfo extends Asn1Type {

    public Asn1ObjectIdentifier eContentType;
    public Asn1OctetString eContent;
}
