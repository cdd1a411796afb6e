/*
 * Stand-in for CryptoPro JCP's ASN.1 class ru.CryptoPro.JCP.ASN.CertificateExtensions.GeneralNames,
 * a vendor library no registry serves; only the constructor CommonCryptTools calls; its encoding needs the vendor ASN.1 runtime.
 */
package ru.CryptoPro.JCP.ASN.CertificateExtensions;

import com.objsys.asn1j.runtime.Asn1Type;

public class GeneralNames extends Asn1Type {

    public GeneralNames(GeneralName[] elements) {
        // nothing to keep: encoding needs the vendor runtime
    }
}
