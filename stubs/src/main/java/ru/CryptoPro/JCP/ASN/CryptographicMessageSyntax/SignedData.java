/*
 * Stand-in for CryptoPro JCP's ASN.1 class ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax.SignedData,
 * a vendor library no registry serves; the fields CommonCryptTools reads; only ever produced by decoding, which needs the vendor ASN.1 runtime.
 */
package ru.CryptoPro.JCP.ASN.CryptographicMessageSyntax;

import com.objsys.asn1j.runtime.Asn1Type;

public class SignedData extends Asn1Type {

    public DigestAlgorithmIdentifiers digestAlgorithms;
    public EncapsulatedContentInfo encapContentInfo;
    public CertificateSet certificates;
    public SignerInfos signerInfos;
}
