/*
 * Stand-in for CryptoPro JCP's ASN.1 class ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.DigestAlgorithmIdentifiers,
 * a vendor library no registry serves; the field CommonCryptTools reads.
 */
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Type;

public class DigestAlgorithmIdentifiers extends Asn1Type {

    public DigestAlgorithmIdentifier[] elements;
}
