/*
 * Stand-in for CryptoPro JCP's ASN.1 class ru.CryptoPro.JCP.ASN.PKIX1Explicit88.IssuerSerial,
 * a vendor library no registry serves; only the constructor CommonCryptTools calls; its encoding needs the vendor ASN.1 runtime.
 */
package ru.CryptoPro.JCP.ASN.PKIX1Explicit88;

import com.objsys.asn1j.runtime.Asn1Type;

import ru.CryptoPro.JCP.ASN.CertificateExtensions.GeneralNames;

public class IssuerSerial extends Asn1Type {

    public IssuerSerial(GeneralNames issuer, Asn1Type serialNumber) {
        // nothing to keep: encoding needs the vendor runtime
    }
}
