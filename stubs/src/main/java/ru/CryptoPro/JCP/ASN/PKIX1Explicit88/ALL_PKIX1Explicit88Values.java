/*
 * Stand-in for CryptoPro JCP's ASN.1 constants ru.CryptoPro.JCP.ASN.PKIX1Explicit88.ALL_PKIX1Explicit88Values,
 * a vendor library no registry serves; only the value CommonCryptTools reads: id-aa-signingCertificateV2 (RFC 5035), 1.2.840.113549.1.9.16.2.47.
 */
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

public interface ALL_PKIX1Explicit88Values {

    int[] id_aa_signingCertificateV2 = {1, 2, 840, 113549, 1, 9, 16, 2, 47};
}
