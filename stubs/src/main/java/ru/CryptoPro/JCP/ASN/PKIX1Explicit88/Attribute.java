/*
 * Stand-in for CryptoPro JCP's ASN.1 class ru.CryptoPro.JCP.ASN.PKIX1Explicit88.Attribute,
 * a vendor library no registry serves; the fields CommonCryptTools reads.
 */
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1ObjectIdentifier;
import com.objsys.asn1j.runtime.Asn1Type;

public class Attribute extends Asn1Type {

    public Asn1ObjectIdentifier type;
    public _SetOfAttributeValue values;
}
