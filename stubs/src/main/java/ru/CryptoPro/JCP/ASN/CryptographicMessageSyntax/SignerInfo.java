/*
 * Stand-in for CryptoPro JCP's ASN.1 class ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.SignerInfo,
 * a vendor library no registry serves; the fields CommonCryptTools reads.
 */
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1OctetString;
import com.objsys.asn1j.runtime.Asn1Type;

public class SignerInfo extends Asn1Type {

    public DigestAlgorithmIdentifier digestAlgorithm;
    public SignedAttributes signedAttrs;
    public Asn1OctetString signature;
}
