/*
 * Empty abstract type; CertValidationTools keeps a static field of it.
 */
package ru.fenrebex.esia_digital_profile.signature;

public abstract class AbstractCertValidator {

}
