/*
 * Stand-in for the device's AndroidKeyStore (part of the device, not rebuilt): a JCA provider under
 * that name whose keys live in this process's memory. KeyGenerator "AES" and KeyPairGenerator "EC"
 * take the alias from the KeyGenParameterSpec and keep the new key under it; the KeyStore answers
 * containsAlias, getKey and getCertificate (a certificate that only carries the public key); and,
 * as with hardware-backed keys, private keys have no encoded form. Where the device has none,
 * install it with Security.addProvider(new AndroidKeyStoreStandIn()); forgetKeys() drops every key.
 */
package device;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    /**
     * Keys live only while this process runs, whereas the device store keeps them across restarts.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, PublicKey> PUBLIC_KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Aes.class.getName());
        put("KeyPairGenerator.EC", Ec.class.getName());
    }

    public static void forgetKeys() {
        KEYS.clear();
        PUBLIC_KEYS.clear();
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            PublicKey key = PUBLIC_KEYS.get(alias);
            return key == null ? null : new PublicKeyCertificate(key);
        }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Every import path fails here, setEntry included, whereas the device store accepts keys
         * imported with KeyProtection.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException { throw new KeyStoreException("KEYS_ARE_GENERATED_HERE"); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws KeyStoreException { throw new KeyStoreException("KEYS_ARE_GENERATED_HERE"); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert)
                throws KeyStoreException { throw new KeyStoreException("KEYS_ARE_GENERATED_HERE"); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); PUBLIC_KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class Aes extends KeyGeneratorSpi {
        private String alias;
        private int size = 256;

        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // Only the alias and key size are read, so the purposes, block modes, padding and
            // user-authentication rules in the spec are not enforced, as they are on the device.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            if (((KeyGenParameterSpec) spec).getKeySize() > 0) size = ((KeyGenParameterSpec) spec).getKeySize();
        }
        @Override protected void engineInit(int keySize, SecureRandom random) { size = keySize; }
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[size / 8];
            new SecureRandom().nextBytes(bytes);
            // The key is plain key material whose getEncoded gives the bytes, whereas a device AES
            // key gives null there.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Ec extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curve = new ECGenParameterSpec("secp256r1");

        @Override public void initialize(int keySize, SecureRandom random) { }
        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            if (((KeyGenParameterSpec) spec).getAlgorithmParameterSpec() != null) {
                curve = ((KeyGenParameterSpec) spec).getAlgorithmParameterSpec();
            }
        }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(curve);
                KeyPair pair = generator.generateKeyPair();
                PrivateKey hidden = new HiddenPrivateKey((ECPrivateKey) pair.getPrivate());
                KEYS.put(alias, hidden);
                PUBLIC_KEYS.put(alias, pair.getPublic());
                return new KeyPair(pair.getPublic(), hidden);
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A private key that, like one kept in secure hardware, gives no encoded form. */
    private static final class HiddenPrivateKey implements ECPrivateKey {
        private final ECPrivateKey key;
        HiddenPrivateKey(ECPrivateKey key) { this.key = key; }
        /**
         * getS hands out the secret value, whereas a device EC private key is not an ECPrivateKey
         * and exposes none.
         */
        @Override public BigInteger getS() { return key.getS(); }
        @Override public ECParameterSpec getParams() { return key.getParams(); }
        @Override public String getAlgorithm() { return "EC"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey key;
        PublicKeyCertificate(PublicKey key) { super("X.509"); this.key = key; }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        /**
         * verify accepts any issuer and getEncoded gives only the public key's encoding, whereas
         * the device returns a real X.509 certificate.
         */
        @Override public void verify(PublicKey issuer) { }
        @Override public void verify(PublicKey issuer, String provider) { }
        @Override public String toString() { return "public key " + key.getAlgorithm(); }
        @Override public PublicKey getPublicKey() { return key; }
    }
}
