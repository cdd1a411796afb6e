/*
 * Stand-in for com.objsys.asn1j.runtime.Asn1ObjectIdentifier of the ASN.1 Java runtime (com.objsys.asn1j) shipped with CryptoPro JCP,
 * a vendor library no registry serves; an OBJECT IDENTIFIER held as its arcs; equality compares the arcs.
 */
package com.objsys.asn1j.runtime;

import java.util.Arrays;

public class Asn1ObjectIdentifier extends Asn1Type {

    public int[] value;

    public Asn1ObjectIdentifier(int[] value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Asn1ObjectIdentifier && Arrays.equals(value, ((Asn1ObjectIdentifier) other).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
