/*
 * Holds two pairs of strings: a key-container name with its PIN, and a certificate-store path with
 * its PIN, each reached through a plain getter and setter. The setters apply no defaults or
 * checks, so any field left unset reads as null.
 */
package ru.fenrebex.esia_digital_profile.signature;

public class KeyInfoContainer {

    private String keyContName;
    private String keyContPin;

    private String certStorePath;
    private String certStorePin;


    public String getCertStorePath() {
        return certStorePath;
    }

    public void setCertStorePath(String certStorePath) {
        this.certStorePath = certStorePath;
    }

    public String getCertStorePin() {
        return certStorePin;
    }

    public void setCertStorePin(String certStorePin) {
        this.certStorePin = certStorePin;
    }

    public String getKeyContName() {
        return keyContName;
    }

    public void setKeyContName(String keyContName) {
        this.keyContName = keyContName;
    }

    public String getKeyContPin() {
        return keyContPin;
    }

    public void setKeyContPin(String keyContPin) {
        this.keyContPin = keyContPin;
    }
}
