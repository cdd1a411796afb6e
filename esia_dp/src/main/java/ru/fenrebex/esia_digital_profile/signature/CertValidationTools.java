package ru.fenrebex.esia_digital_profile.signature;

public class CertValidationTools {
    private static AbstractCertValidator instance = null;

    /**
     * Провайдер SUN - provider name и JKS - тип используемого хранилища доверенных сертификатов
     */
    public static final String AUTHORIZED_CERT_STORE_DEFAULT_PASS = "changeit";
    public static final String JKS_STORE_TYPE = "JKS";
    public static final String SUN_PROVIDER_NAME = "SUN";

}
