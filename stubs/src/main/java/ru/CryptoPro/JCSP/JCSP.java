/*
 * Stand-in for CryptoPro JCSP's JCA provider ru.CryptoPro.JCSP.JCSP,
 * a vendor library no registry serves; offers, under the provider name "JCSP", the key store and GOST R 34.10-2012 /
 * 34.11-2012 services the project asks it for, and hands all the cryptography to BouncyCastle (bcprov), whose
 * provider it uses as a private instance (BouncyCastle is not registered with java.security.Security).
 *
 * Installed at JVM level, as CryptoPro is, by a security properties file (stubs/jcsp/jcsp.security):
 *   java -Djava.security.properties=/path/to/stubs/jcsp/jcsp.security -cp stubs.jar:bcprov-jdk18on.jar:...
 * No project code registers it.
 *
 * Services:
 *   KeyStore "Registry" - read-only; alias = key container name, key password = container pin. It ignores the
 *       stream and password given to load() (as the registry store does) and reads the BouncyCastle "BKS" file named
 *       by the setting jcsp.stub.store, opened with the password jcsp.stub.store.password. The settings are security
 *       properties (a system property of the same name wins). A relative jcsp.stub.store from the security properties
 *       is resolved against the directory of the file named by -Djava.security.properties; otherwise (system
 *       property, or no such file) against the working directory.
 *   Signature "GOST3411_2012_256withGOST3410_2012_256", "GOST3411_2012_512withGOST3410_2012_512",
 *       "GOST3411withGOST3410EL" - also under BouncyCastle's names and the signature OIDs.
 *   MessageDigest "GOST3411_2012_256", "GOST3411_2012_512", "GOST3411" - also under BouncyCastle's names and OIDs.
 */
package ru.CryptoPro.JCSP;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class JCSP extends Provider {

    /** Setting: the key store file the "Registry" key store reads. */
    public static final String STORE_SETTING = "jcsp.stub.store";
    /** Setting: the password of that file. */
    public static final String STORE_PASSWORD_SETTING = "jcsp.stub.store.password";

    private static final long serialVersionUID = 1L;

    public JCSP() {
        super("JCSP", "1.0", "Stand-in for CryptoPro JCSP: GOST key store, signatures and digests by BouncyCastle");
        add("KeyStore", "Registry", "BKS");

        add("Signature", "GOST3411_2012_256withGOST3410_2012_256", "GOST3411-2012-256WITHECGOST3410-2012-256",
                "1.2.643.7.1.1.3.2", "OID.1.2.643.7.1.1.3.2");
        add("Signature", "GOST3411_2012_512withGOST3410_2012_512", "GOST3411-2012-512WITHECGOST3410-2012-512",
                "1.2.643.7.1.1.3.3", "OID.1.2.643.7.1.1.3.3");
        add("Signature", "GOST3411withGOST3410EL", "GOST3411WITHECGOST3410",
                "1.2.643.2.2.3", "OID.1.2.643.2.2.3");

        add("MessageDigest", "GOST3411_2012_256", "GOST3411-2012-256", "1.2.643.7.1.1.2.2", "OID.1.2.643.7.1.1.2.2");
        add("MessageDigest", "GOST3411_2012_512", "GOST3411-2012-512", "1.2.643.7.1.1.2.3", "OID.1.2.643.7.1.1.2.3");
        add("MessageDigest", "GOST3411", "GOST3411", "1.2.643.2.2.9", "OID.1.2.643.2.2.9");
    }

    /**
     * Offers a service whose work BouncyCastle does under bcAlgorithm; BouncyCastle's name (when it differs) and the
     * OIDs are aliases.
     */
    private void add(String type, String algorithm, String bcAlgorithm, String... oids) {
        List<String> aliases = new ArrayList<>(List.of(oids));
        if (!bcAlgorithm.equalsIgnoreCase(algorithm)) {
            aliases.add(bcAlgorithm);
        }
        putService(new BcService(this, type, algorithm, bcAlgorithm, aliases));
    }

    /** Creates the SPIs directly (no reflection), each wrapping BouncyCastle's implementation. */
    private static final class BcService extends Service {
        private final String bcAlgorithm;

        BcService(Provider provider, String type, String algorithm, String bcAlgorithm, List<String> aliases) {
            super(provider, type, algorithm, JCSP.class.getName() + "$" + type + "Impl", aliases, null);
            this.bcAlgorithm = bcAlgorithm;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            switch (getType()) {
                case "KeyStore":
                    try {
                        return new KeyStoreImpl(KeyStore.getInstance(bcAlgorithm, Bc.PROVIDER));
                    } catch (KeyStoreException e) {
                        throw new NoSuchAlgorithmException(e);
                    }
                case "Signature":
                    return new SignatureImpl(Signature.getInstance(bcAlgorithm, Bc.PROVIDER));
                case "MessageDigest":
                    return new MessageDigestImpl(MessageDigest.getInstance(bcAlgorithm, Bc.PROVIDER));
                default:
                    throw new NoSuchAlgorithmException(getType() + " is not offered by the JCSP stand-in");
            }
        }
    }

    /** BouncyCastle's provider, private to this stand-in; created on first use, not while JCSP itself loads. */
    private static final class Bc {
        static final Provider PROVIDER = new BouncyCastleProvider();
    }

    /** The setting from a system property, else from the security properties; null when neither has it. */
    private static String setting(String name) {
        String value = System.getProperty(name);
        return value != null ? value : Security.getProperty(name);
    }

    private static Path storePath() throws IOException {
        String fromSystem = System.getProperty(STORE_SETTING);
        String value = fromSystem != null ? fromSystem : Security.getProperty(STORE_SETTING);
        if (value == null || value.trim().isEmpty()) {
            throw new IOException("JCSP stand-in: the key store file is not set (security property " + STORE_SETTING
                    + ", e.g. from -Djava.security.properties=.../stubs/jcsp/jcsp.security)");
        }
        Path path = Paths.get(value.trim());
        if (!path.isAbsolute() && fromSystem == null) {
            Path securityDir = securityPropertiesDir();
            if (securityDir != null) {
                path = securityDir.resolve(path);
            }
        }
        return path;
    }

    /** Directory of the file -Djava.security.properties names (path or file: URL), or null. */
    private static Path securityPropertiesDir() {
        String file = System.getProperty("java.security.properties");
        if (file == null || file.isEmpty()) {
            return null;
        }
        if (file.startsWith("=")) {
            file = file.substring(1); // "==" replaces java.security instead of adding to it
        }
        try {
            Path path = file.startsWith("file:") ? Paths.get(new URI(file)) : Paths.get(file);
            return path.toAbsolutePath().getParent();
        } catch (Exception e) {
            return null;
        }
    }

    /** Key store "Registry": the containers of the file jcsp.stub.store, read-only. */
    private static final class KeyStoreImpl extends KeyStoreSpi {
        private final KeyStore store;

        KeyStoreImpl(KeyStore store) {
            this.store = store;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            Path path = storePath();
            if (!Files.isRegularFile(path)) {
                throw new IOException("JCSP stand-in: key store file not found: " + path.toAbsolutePath());
            }
            String storePassword = setting(STORE_PASSWORD_SETTING);
            try (InputStream in = Files.newInputStream(path)) {
                store.load(in, storePassword == null ? null : storePassword.toCharArray());
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password)
                throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return store.getKey(alias, password);
            } catch (KeyStoreException e) {
                throw new ProviderException(e);
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return read(() -> store.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return read(() -> store.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return read(() -> store.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return read(store::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return read(() -> store.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return read(store::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return read(() -> store.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return read(() -> store.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return read(() -> store.getCertificateAlias(cert));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw readOnly();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw readOnly();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw readOnly();
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw readOnly();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("JCSP stand-in: the Registry key store is read-only");
        }

        private static KeyStoreException readOnly() {
            return new KeyStoreException("JCSP stand-in: the Registry key store is read-only (edit the file "
                    + STORE_SETTING + " names)");
        }

        /**
         * Reads from the loaded store. KeyStore only calls the engine after a successful engineLoad, so the inner
         * store is loaded and its "not initialized" KeyStoreException cannot happen.
         */
        private static <T> T read(Read<T> read) {
            try {
                return read.get();
            } catch (KeyStoreException e) {
                throw new ProviderException(e);
            }
        }

        private interface Read<T> {
            T get() throws KeyStoreException;
        }
    }

    /** Signature: BouncyCastle's GOST signature. */
    private static final class SignatureImpl extends SignatureSpi {
        private final Signature signature;

        SignatureImpl(Signature signature) {
            this.signature = signature;
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            signature.initVerify(publicKey);
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            signature.initSign(privateKey);
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
            signature.initSign(privateKey, random);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            signature.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            signature.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return signature.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            return signature.verify(sigBytes);
        }

        @Override
        protected void engineSetParameter(AlgorithmParameterSpec params)
                throws InvalidAlgorithmParameterException {
            signature.setParameter(params);
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new InvalidParameterException("JCSP stand-in: no parameters");
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new InvalidParameterException("JCSP stand-in: no parameters");
        }
    }

    /** MessageDigest: BouncyCastle's GOST digest. */
    private static final class MessageDigestImpl extends MessageDigestSpi {
        private final MessageDigest digest;

        MessageDigestImpl(MessageDigest digest) {
            this.digest = digest;
        }

        @Override
        protected int engineGetDigestLength() {
            return digest.getDigestLength();
        }

        @Override
        protected void engineUpdate(byte input) {
            digest.update(input);
        }

        @Override
        protected void engineUpdate(byte[] input, int offset, int len) {
            digest.update(input, offset, len);
        }

        @Override
        protected byte[] engineDigest() {
            return digest.digest();
        }

        @Override
        protected void engineReset() {
            digest.reset();
        }
    }
}
