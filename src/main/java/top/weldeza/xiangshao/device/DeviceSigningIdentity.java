/*
 * Keeps one per-app ECDSA P-256 key in AndroidKeyStore, paired with a small JSON descriptor stored
 * under the no-backup files directory. The descriptor holds the version, a random UUID device id,
 * the algorithm and the base64url SPKI public key. The class signs nonces to prove possession of
 * that key. getOrCreateDescriptor and signChallenge both run loadOrCreate under a process-wide
 * lock, which either creates key and metadata together or reloads them and checks that the
 * keystore certificate and the stored public key still agree. The static checks let the receiving
 * side validate a descriptor and a proof without any device state, using the same strict
 * base64url, UUID and DER rules.
 */
package top.weldeza.xiangshao.device;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold only derived paths and the alias. All identity state lives in the keystore and on
 * disk, so two instances built for the same package act on the same identity.
 */
public final class DeviceSigningIdentity {
    /**
     * Codes carried by IdentityException.getCode(). Each thrown exception's message is the same
     * string, so callers can match on either.
     */
    public static final String ERROR_INVALID_INPUT = "DEVICE_IDENTITY_INVALID_INPUT";
    public static final String ERROR_NONCE_INVALID = "DEVICE_IDENTITY_NONCE_INVALID";
    public static final String ERROR_UNSUPPORTED = "DEVICE_IDENTITY_UNSUPPORTED";
    public static final String ERROR_STORAGE = "DEVICE_IDENTITY_STORAGE_ERROR";
    public static final String ERROR_CRYPTO = "DEVICE_IDENTITY_CRYPTO_ERROR";
    public static final String ERROR_STATE_INVALID = "DEVICE_IDENTITY_STATE_INVALID";

    /**
     * Written into descriptors and proofs, and required by every checker to be exactly this
     * Integer, so changing it makes objects carrying the old value fail validation.
     */
    private static final int VERSION = 1;
    private static final String ALGORITHM = "ECDSA-P256-SHA256-DER";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String DIRECTORY_NAME = "device-signing-identity";
    private static final String FILE_NAME = "identity.json";
    private static final String ALIAS_PREFIX = "top.weldeza.xiangshao.device.signing.v1.";
    /**
     * The trailing newline separates this prefix from the device id. message() then appends
     * another newline and the nonce text, so a signature is bound to both the id and the nonce.
     */
    private static final String MESSAGE_PREFIX = "xiangshao/device-possession/v1\n";
    /**
     * A nonce must decode to exactly 32 bytes, which unpadded base64url writes as 43 characters
     * (32 * 8 = 256 bits, rounded up to 6-bit groups).
     */
    private static final int NONCE_BYTES = 32;
    /**
     * Smallest DER signature the parser accepts: two outer header bytes, then two integers of one
     * value byte each with their own tag and length, 2 + 3 + 3 = 8.
     */
    private static final int MIN_SIGNATURE_BYTES = 8;
    /**
     * Largest accepted: two outer header bytes plus two integers of up to 33 value bytes with two
     * header bytes each, 2 + 35 + 35 = 72. This keeps the outer length at 70, so it stays
     * short-form.
     */
    private static final int MAX_SIGNATURE_BYTES = 72;
    private static final int MAX_SPKI_BYTES = 128;
    /**
     * Bounds the metadata file both ways: writeMetadata refuses larger output and readLimited
     * stops once more than this has been read.
     */
    private static final int MAX_METADATA_BYTES = 4096;
    /**
     * Static, so every instance in the process shares it and creation or loading of the single
     * alias and metadata file cannot interleave between instances.
     */
    private static final Object LOCK = new Object();
    /**
     * Accepts only lowercase version-4 UUIDs. createNew lowercases UUID.randomUUID output so its
     * own ids pass.
     */
    private static final Pattern UUID_V4 = Pattern.compile(
        "^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$"
    );
    /**
     * Rejects padding, whitespace and the standard '+' and '/' alphabet before Base64.decode sees
     * the text. The '+' quantifier also rejects an empty string.
     */
    private static final Pattern BASE64URL = Pattern.compile("^[A-Za-z0-9_-]+$");
    /**
     * Matched byte-for-byte straight after EC_PUBLIC_KEY_OID inside the SPKI algorithm sequence.
     */
    private static final byte[] P256_NAMED_CURVE_OID = new byte[] {
        0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x03, 0x01, 0x07
    };
    /**
     * Expected as the first element of the SPKI algorithm sequence, at offset 4.
     */
    private static final byte[] EC_PUBLIC_KEY_OID = new byte[] {
        0x06, 0x07, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x02, 0x01
    };
    /**
     * readPositiveInteger requires both signature integers to be above zero and below this value.
     */
    private static final BigInteger P256_ORDER =
        new BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16);

    /**
     * Embeds the package name after ALIAS_PREFIX.
     */
    private final String keyAlias;
    /**
     * Kept so validatePaths can confirm that the identity directory still resolves directly under
     * it.
     */
    private final File noBackupDirectory;
    private final File directory;
    private final File metadataFile;
    /**
     * Wraps metadataFile. backupFile() and newFile() name its side files so that they can be
     * inspected too.
     */
    private final AtomicFile atomicFile;

    /**
     * Only derives paths and the alias. No file or keystore access happens until a public method
     * runs, so construction succeeds even below the supported API level.
     */
    public DeviceSigningIdentity(Context context) {
        if (context == null) {
            throw new IllegalArgumentException(ERROR_INVALID_INPUT);
        }
        // Prefers the application context when there is one, otherwise keeps the given context.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            context = applicationContext;
        }
        String packageName = context.getPackageName();
        File directory = context.getNoBackupFilesDir();
        // An empty package name would leave a bare prefix as the alias, and a null directory
        // leaves nowhere to store metadata, so both are rejected here.
        if (packageName == null || packageName.isEmpty() || directory == null) {
            throw new IllegalArgumentException(ERROR_INVALID_INPUT);
        }
        this.keyAlias = ALIAS_PREFIX + packageName;
        this.noBackupDirectory = directory;
        this.directory = new File(noBackupDirectory, DIRECTORY_NAME);
        this.metadataFile = new File(this.directory, FILE_NAME);
        this.atomicFile = new AtomicFile(metadataFile);
    }

    /**
     * Creates key and metadata on the first call. Later calls return the same id and key as long
     * as the keystore and the file stay consistent.
     */
    public JSONObject getOrCreateDescriptor() throws IdentityException {
        synchronized (LOCK) {
            requireSupported();
            State state = loadOrCreate();
            // Rebuilds the descriptor from the validated state instead of returning the parsed
            // file. descriptor() re-checks both fields before building it.
            return descriptor(state.deviceId, state.publicKey.getEncoded());
        }
    }

    /**
     * The argument is the nonce text itself and is signed exactly as given. The returned proof
     * echoes it so verifyDeviceProof can rebuild the same message.
     */
    public JSONObject signChallenge(String noncePossessionProofBase64Url) throws IdentityException {
        // Checked before the lock is taken, so a wrong-length or non-canonical nonce fails with
        // ERROR_NONCE_INVALID without touching storage or creating an identity.
        if (decodeCanonical(noncePossessionProofBase64Url, NONCE_BYTES, NONCE_BYTES) == null) {
            throw failure(ERROR_NONCE_INVALID);
        }
        synchronized (LOCK) {
            requireSupported();
            State state = loadOrCreate();
            try {
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initSign(state.privateKey);
                // Signs the nonce string rather than its decoded bytes. decodeCanonical allows
                // only one string per 32-byte value, so the two carry the same information.
                signature.update(message(state.deviceId, noncePossessionProofBase64Url));
                byte[] der = signature.sign();
                // Provider output must meet the same DER rules that the checkers apply, so any
                // proof this method returns also passes isValidProofShape.
                if (!validDerSignature(der)) {
                    throw failure(ERROR_CRYPTO);
                }
                return new JSONObject()
                    .put("version", VERSION)
                    .put("deviceId", state.deviceId)
                    .put("algorithm", ALGORITHM)
                    .put("nonce", noncePossessionProofBase64Url)
                    .put("signature", encode(der));
            } catch (IdentityException e) {
                // Passes the code from the DER check through unchanged instead of letting the
                // broader clause below catch it.
                throw e;
            } catch (GeneralSecurityException | JSONException | RuntimeException ignored) {
                throw failure(ERROR_CRYPTO);
            }
        }
    }

    /**
     * Returns true only when both objects have exactly the expected keys, the same version and
     * algorithm, one matching valid device id, canonical nonce, signature and key encodings, a
     * P-256 key, and a signature that verifies over the rebuilt message. Any exception becomes
     * false.
     */
    public static boolean verifyDeviceProof(JSONObject descriptor, JSONObject possessionProof) {
        try {
            if (!exactKeys(descriptor, "version", "deviceId", "algorithm", "publicKeySpki")
                || !exactKeys(
                    possessionProof,
                    "version",
                    "deviceId",
                    "algorithm",
                    "nonce",
                    "signature"
                )
                || !isExactInteger(descriptor, "version", VERSION)
                || !isExactInteger(possessionProof, "version", VERSION)
                || !ALGORITHM.equals(descriptor.get("algorithm"))
                || !ALGORITHM.equals(possessionProof.get("algorithm"))) {
                return false;
            }
            // The device id links the proof to the descriptor: the two ids must be equal, and the
            // signed message covers the id as well.
            Object deviceIdValue = descriptor.get("deviceId");
            Object proofDeviceIdValue = possessionProof.get("deviceId");
            if (!(deviceIdValue instanceof String) || !(proofDeviceIdValue instanceof String)) {
                return false;
            }
            String deviceId = (String) deviceIdValue;
            // Only the descriptor id is pattern-checked. The proof id is accepted through equality
            // with it.
            if (!validDeviceId(deviceId) || !deviceId.equals(proofDeviceIdValue)) {
                return false;
            }
            Object nonceValue = possessionProof.get("nonce");
            Object signatureValue = possessionProof.get("signature");
            Object publicKeyValue = descriptor.get("publicKeySpki");
            if (!(nonceValue instanceof String)
                || !(signatureValue instanceof String)
                || !(publicKeyValue instanceof String)) {
                return false;
            }
            String nonce = (String) nonceValue;
            // nonceBytes only enforces the canonical 32-byte form. The message is built from the
            // string.
            byte[] nonceBytes = decodeCanonical(nonce, NONCE_BYTES, NONCE_BYTES);
            byte[] signature = decodeCanonical(
                (String) signatureValue,
                MIN_SIGNATURE_BYTES,
                MAX_SIGNATURE_BYTES
            );
            // The minimum of 1 only rules out empty input. decodeP256PublicKey does the structural
            // check.
            byte[] publicKeyBytes = decodeCanonical(
                (String) publicKeyValue,
                1,
                MAX_SPKI_BYTES
            );
            // Strict DER parsing runs before the provider sees the signature, so only minimal
            // short-form encodings with both integers in 1 to order minus 1 are verified.
            if (nonceBytes == null || signature == null || publicKeyBytes == null
                || !validDerSignature(signature)) {
                return false;
            }
            PublicKey publicKey = decodeP256PublicKey(publicKeyBytes);
            if (publicKey == null) {
                return false;
            }
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(message(deviceId, nonce));
            // The message is rebuilt from the descriptor's id and the proof's nonce text, matching
            // what signChallenge signed.
            return verifier.verify(signature);
        } catch (GeneralSecurityException | JSONException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Applies the shape rules used for stored metadata plus full P-256 key decoding. If the key
     * text is not canonical, decodeCanonical returns null, decodeP256PublicKey then returns null,
     * and the result is false.
     */
    public static boolean isValidDescriptor(JSONObject descriptor) {
        try {
            if (!validateDescriptorShape(descriptor)) {
                return false;
            }
            byte[] publicKey = decodeCanonical(
                descriptor.getString("publicKeySpki"),
                1,
                MAX_SPKI_BYTES
            );
            return decodeP256PublicKey(publicKey) != null;
        } catch (JSONException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Checks format only: keys, version, algorithm, id pattern, a canonical 32-byte nonce and a
     * well-formed signature. Verifying the signature needs the descriptor's key and is left to
     * verifyDeviceProof.
     */
    public static boolean isValidProofShape(JSONObject possessionProof) {
        try {
            return exactKeys(
                possessionProof,
                "version",
                "deviceId",
                "algorithm",
                "nonce",
                "signature"
            ) &&
                isExactInteger(
                    possessionProof,
                    "version",
                    VERSION
                ) &&
                ALGORITHM.equals(possessionProof.get("algorithm")) &&
                possessionProof.get("deviceId") instanceof String &&
                validDeviceId(possessionProof.getString("deviceId")) &&
                decodeCanonical(
                    possessionProof.getString("nonce"),
                    NONCE_BYTES,
                    NONCE_BYTES
                ) != null &&
                validDerSignature(
                    decodeCanonical(
                        possessionProof.getString("signature"),
                        MIN_SIGNATURE_BYTES,
                        MAX_SIGNATURE_BYTES
                    )
                );
        } catch (JSONException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Decides from what exists. Neither key nor metadata means create, both means load and
     * cross-check, and any mismatch throws ERROR_STATE_INVALID rather than making a new identity.
     */
    private State loadOrCreate() throws IdentityException {
        try {
            // Passes false because the directory may not exist yet on first use. If the path
            // exists as something other than a directory, it is still rejected.
            validatePaths(false);
            KeyStore keyStore = keyStore();
            // Either the main file or AtomicFile's backup copy counts as committed metadata, since
            // AtomicFile can read a committed write from either one.
            boolean metadataPresent = metadataFile.exists() || backupFile().exists();
            boolean keyPresent = keyStore.containsAlias(keyAlias);
            // A pending write without committed metadata means an interrupted creation.
            if (!metadataPresent && newFile().exists()) {
                throw failure(ERROR_STATE_INVALID);
            }
            // For example, if the metadata file is deleted while the key remains, or the reverse,
            // this throws. That includes a key left behind when createNew generated it but its
            // metadata write then failed.
            if (keyPresent != metadataPresent) {
                throw failure(ERROR_STATE_INVALID);
            }
            if (!keyPresent) {
                return createNew();
            }
            // With metadata present, the directory must now exist.
            validatePaths(true);
            JSONObject metadata = readMetadata();
            PublicKey metadataPublicKey = validateDescriptor(metadata);
            Certificate certificate = keyStore.getCertificate(keyAlias);
            // AndroidKeyStore entries are fetched with a null password.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, null);
            // Hardware-backed keys never expose their encoded form.
            if (certificate == null || privateKey == null || privateKey.getEncoded() != null
                || !Arrays.equals(
                    certificate.getPublicKey().getEncoded(),
                    metadataPublicKey.getEncoded()
                )) {
                // Covers a missing certificate or key, a private key that exposes an encoding, or
                // a keystore public key that differs from the metadata key.
                throw failure(ERROR_STATE_INVALID);
            }
            // The device id comes from the validated metadata and the keys from the keystore
            // checks above.
            return new State(
                metadata.getString("deviceId"),
                metadataPublicKey,
                privateKey
            );
        } catch (IdentityException e) {
            throw e;
        } catch (JSONException ignored) {
            // JSON field errors mean corrupted state and IO errors mean storage failure.
            // Everything else, including keystore errors and a ClassCastException from the
            // PrivateKey cast, becomes ERROR_CRYPTO.
            throw failure(ERROR_STATE_INVALID);
        } catch (IOException ignored) {
            throw failure(ERROR_STORAGE);
        } catch (GeneralSecurityException | RuntimeException ignored) {
            throw failure(ERROR_CRYPTO);
        }
    }

    /**
     * Order is directory, then key, then metadata. The key is read back from the keystore instead
     * of taken from the generated pair, so it passes the same checks as a loaded key.
     */
    private State createNew() throws IdentityException {
        try {
            ensureDirectory();
            validatePaths(true);
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                KEYSTORE
            );
            // Requests a P-256 signing key with a SHA-256 digest and no user authentication, so
            // signChallenge can sign without a prompt.
            generator.initialize(
                new KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
                )
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(false)
                    .build()
            );
            // The returned pair is not used; the keys are read back under keyAlias just below.
            generator.generateKeyPair();
            KeyStore keyStore = keyStore();
            Certificate certificate = keyStore.getCertificate(keyAlias);
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, null);
            PublicKey publicKey = certificate == null ? null : certificate.getPublicKey();
            // The certificate's public key must pass the same strict SPKI checks that the checkers
            // apply, so the descriptor written next decodes on the other side.
            if (publicKey == null || privateKey == null || privateKey.getEncoded() != null
                || decodeP256PublicKey(publicKey.getEncoded()) == null) {
                throw failure(ERROR_CRYPTO);
            }
            // Locale.ROOT keeps the lowercasing independent of the device locale so the text
            // matches UUID_V4.
            String deviceId = UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
            if (!validDeviceId(deviceId)) {
                throw failure(ERROR_CRYPTO);
            }
            // Metadata is written last. If this throws, the key already exists without metadata,
            // and later calls stop in loadOrCreate with ERROR_STATE_INVALID.
            writeMetadata(descriptor(deviceId, publicKey.getEncoded()));
            return new State(deviceId, publicKey, privateKey);
        } catch (IdentityException e) {
            throw e;
        } catch (IOException ignored) {
            throw failure(ERROR_STORAGE);
        } catch (GeneralSecurityException | RuntimeException ignored) {
            throw failure(ERROR_CRYPTO);
        }
    }

    /**
     * Reads at most MAX_METADATA_BYTES, decodes strict UTF-8, then parses JSON. Bad bytes or bad
     * JSON become ERROR_STATE_INVALID, while read errors propagate as IOException, which
     * loadOrCreate maps to ERROR_STORAGE.
     */
    private JSONObject readMetadata() throws IOException, IdentityException {
        byte[] bytes;
        try (FileInputStream input = atomicFile.openRead()) {
            bytes = readLimited(input);
        }
        String text;
        try {
            // REPORT makes invalid UTF-8 throw instead of being replaced by U+FFFD, so a damaged
            // file is rejected rather than parsed.
            text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
        } catch (CharacterCodingException ignored) {
            throw failure(ERROR_STATE_INVALID);
        }
        try {
            return new JSONObject(text);
        } catch (JSONException ignored) {
            throw failure(ERROR_STATE_INVALID);
        }
    }

    /**
     * Receives a descriptor already built by descriptor(), so the size check is only a bound on
     * the serialized text.
     */
    private void writeMetadata(JSONObject metadata) throws IOException, IdentityException {
        byte[] bytes = metadata.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length == 0 || bytes.length > MAX_METADATA_BYTES) {
            throw failure(ERROR_STATE_INVALID);
        }
        validatePaths(true);
        FileOutputStream output = null;
        try {
            output = atomicFile.startWrite();
            output.write(bytes);
            // Flushes the bytes to storage before finishWrite commits the file.
            output.getFD().sync();
            atomicFile.finishWrite(output);
        } catch (IOException e) {
            if (output != null) {
                // output is null if startWrite itself failed, in which case there is no partial
                // write to discard.
                atomicFile.failWrite(output);
            }
            throw e;
        }
        validatePaths(true);
    }

    /**
     * Counterpart of isValidDescriptor for stored metadata. It throws ERROR_STATE_INVALID instead
     * of returning false and returns the decoded key so loadOrCreate can compare it with the
     * keystore certificate.
     */
    private PublicKey validateDescriptor(JSONObject descriptor) throws IdentityException {
        try {
            if (!validateDescriptorShape(descriptor)) {
                throw failure(ERROR_STATE_INVALID);
            }
            Object deviceIdValue = descriptor.get("deviceId");
            Object publicKeyValue = descriptor.get("publicKeySpki");
            // The casts below rely on these checks.
            if (!(deviceIdValue instanceof String) || !validDeviceId((String) deviceIdValue)
                || !(publicKeyValue instanceof String)) {
                throw failure(ERROR_STATE_INVALID);
            }
            byte[] bytes = decodeCanonical(
                (String) publicKeyValue,
                1,
                MAX_SPKI_BYTES
            );
            PublicKey publicKey = bytes == null ? null : decodeP256PublicKey(bytes);
            if (publicKey == null) {
                throw failure(ERROR_STATE_INVALID);
            }
            return publicKey;
        } catch (JSONException | RuntimeException ignored) {
            throw failure(ERROR_STATE_INVALID);
        }
    }

    /**
     * Shared by the stored-metadata and caller-descriptor checks. It checks only that
     * publicKeySpki is a string, not its contents.
     */
    private static boolean validateDescriptorShape(JSONObject descriptor)
        throws JSONException {
        return exactKeys(
            descriptor,
            "version",
            "deviceId",
            "algorithm",
            "publicKeySpki"
        ) &&
            isExactInteger(descriptor, "version", VERSION) &&
            ALGORITHM.equals(descriptor.get("algorithm")) &&
            descriptor.get("deviceId") instanceof String &&
            validDeviceId(descriptor.getString("deviceId")) &&
            descriptor.get("publicKeySpki") instanceof String;
    }

    /**
     * The KeyGenParameterSpec-based AndroidKeyStore generation used here needs API 23.
     */
    private void requireSupported() throws IdentityException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw failure(ERROR_UNSUPPORTED);
        }
    }

    private void ensureDirectory() throws IOException, IdentityException {
        // mkdirs returns false if the directory appeared after exists() ran, so isDirectory
        // decides before failing.
        if (!directory.exists() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("mkdir failed");
        }
        validatePaths(true);
    }

    // Rejects symlinks and unexpected file types in the identity storage location.
    private void validatePaths(boolean requireDirectory) throws IOException, IdentityException {
        // Compares canonical paths, so a parent that resolves anywhere other than the no-backup
        // directory counts as invalid state.
        if (!directory.getParentFile().getCanonicalFile()
            .equals(noBackupDirectory.getCanonicalFile())) {
            throw failure(ERROR_STATE_INVALID);
        }
        // An IOException here maps to ERROR_STORAGE, which keeps a missing directory distinct from
        // a wrong file type.
        if (requireDirectory && !directory.exists()) {
            throw new IOException("directory missing");
        }
        // lstat does not follow symlinks, so a symlink at any of these four paths is neither a
        // directory nor a regular file and fails.
        requireDirectoryOrAbsent(directory);
        requireRegularFileOrAbsent(metadataFile);
        requireRegularFileOrAbsent(backupFile());
        requireRegularFileOrAbsent(newFile());
    }

    private File backupFile() {
        // AtomicFile's backup copy beside metadataFile.
        return new File(metadataFile.getPath() + ".bak");
    }

    private File newFile() {
        // AtomicFile's in-progress write file. loadOrCreate treats its presence without committed
        // metadata as an interrupted creation.
        return new File(metadataFile.getPath() + ".new");
    }

    private static void requireDirectoryOrAbsent(File file)
        throws IOException, IdentityException {
        Integer mode = fileMode(file);
        if (mode != null && !OsConstants.S_ISDIR(mode)) {
            throw failure(ERROR_STATE_INVALID);
        }
    }

    private static void requireRegularFileOrAbsent(File file)
        throws IOException, IdentityException {
        Integer mode = fileMode(file);
        if (mode != null && !OsConstants.S_ISREG(mode)) {
            throw failure(ERROR_STATE_INVALID);
        }
    }

    // Returns the lstat mode, or null when the path does not exist.
    private static Integer fileMode(File file) throws IOException {
        try {
            return Os.lstat(file.getPath()).st_mode;
        } catch (ErrnoException e) {
            // Only ENOENT counts as absent. Any other lstat error, for example a permission error,
            // becomes an IOException.
            if (e.errno == OsConstants.ENOENT) {
                return null;
            }
            throw new IOException(e);
        }
    }

    /**
     * AndroidKeyStore must be loaded with load(null) before it can be queried. A fresh instance is
     * built on each call.
     */
    private static KeyStore keyStore()
        throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Both inputs are validated first, so every descriptor this class produces passes the checks
     * in isValidDescriptor.
     */
    private static JSONObject descriptor(String deviceId, byte[] publicKeyDer)
        throws IdentityException {
        if (!validDeviceId(deviceId) || decodeP256PublicKey(publicKeyDer) == null) {
            throw failure(ERROR_STATE_INVALID);
        }
        try {
            return new JSONObject()
                .put("version", VERSION)
                .put("deviceId", deviceId)
                .put("algorithm", ALGORITHM)
                .put("publicKeySpki", encode(publicKeyDer));
        } catch (JSONException ignored) {
            throw failure(ERROR_STATE_INVALID);
        }
    }

    /**
     * Order-independent match: the counts must be equal and each actual key must be removed from
     * the expected set. For example, {version, deviceId, algorithm, extra} has four keys like the
     * expected list, but 'extra' is not found, so the result is false.
     */
    private static boolean exactKeys(JSONObject object, String... expectedKeys) {
        if (object == null || object.length() != expectedKeys.length) {
            return false;
        }
        Set<String> expected = new HashSet<>(Arrays.asList(expectedKeys));
        Iterator<String> actual = object.keys();
        while (actual.hasNext()) {
            if (!expected.remove(actual.next())) {
                return false;
            }
        }
        return expected.isEmpty();
    }

    private static boolean isExactInteger(
        JSONObject object,
        String key,
        int expected
    ) throws JSONException {
        // A version stored as the string "1" or as a Long fails the instanceof check even though
        // it is numerically equal.
        Object value = object.get(key);
        return value instanceof Integer && (Integer) value == expected;
    }

    private static boolean validDeviceId(String value) {
        return value != null && UUID_V4.matcher(value).matches();
    }

    // Accepts only unpadded base64url that re-encodes to the identical string.
    private static byte[] decodeCanonical(String value, int minBytes, int maxBytes) {
        if (value == null || !BASE64URL.matcher(value).matches()) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            // The round-trip equality rejects texts whose last character sets unused low bits. For
            // a 43-character nonce, the last character carries 4 data bits and 2 unused ones, so a
            // variant with those bits set decodes to the same bytes but re-encodes differently.
            return bytes.length >= minBytes && bytes.length <= maxBytes && value.equals(encode(bytes))
                ? bytes
                : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static byte[] message(String deviceId, String nonce) {
        // Neither a UUID_V4 id nor base64url text can contain a newline, so the boundaries between
        // fields are unambiguous.
        return (MESSAGE_PREFIX + deviceId + "\n" + nonce)
            .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Three layers: the byte-level header check, platform X.509 SPKI decoding, then a requirement
     * that the key re-encodes to the identical bytes and uses P-256 domain parameters.
     */
    private static PublicKey decodeP256PublicKey(byte[] spki) {
        if (spki == null || spki.length == 0 || spki.length > MAX_SPKI_BYTES
            || !hasP256NamedAlgorithm(spki)) {
            return null;
        }
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
            // Re-encoding equality accepts only input that is already byte-identical to the
            // platform's own encoding of the key.
            return key instanceof ECPublicKey
                && Arrays.equals(key.getEncoded(), spki)
                && isP256(((ECPublicKey) key).getParams()) ? key : null;
        } catch (GeneralSecurityException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Compares against the parameters the platform's EC AlgorithmParameters reports for secp256r1.
     */
    private static boolean isP256(java.security.spec.ECParameterSpec spec)
        throws GeneralSecurityException {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        java.security.spec.ECParameterSpec expected =
            parameters.getParameterSpec(java.security.spec.ECParameterSpec.class);
        return spec != null && spec.getCofactor() == expected.getCofactor()
            && spec.getOrder().equals(expected.getOrder())
            && spec.getGenerator().equals(expected.getGenerator())
            && spec.getCurve().equals(expected.getCurve());
    }

    // Checks the SPKI DER header: SEQUENCE { SEQUENCE { ecPublicKey, prime256v1 }, BIT STRING }.
    private static boolean hasP256NamedAlgorithm(byte[] spki) {
        // Both lengths must be short-form, and the outer length must cover exactly the rest of the
        // array, so truncated input or trailing bytes fail here.
        if (spki.length < 4 || (spki[0] & 0xff) != 0x30
            || (spki[1] & 0x80) != 0
            || (spki[1] & 0xff) != spki.length - 2
            || (spki[2] & 0xff) != 0x30
            || (spki[3] & 0x80) != 0) {
            return false;
        }
        // End of the algorithm sequence. This offset must lie inside the array because the BIT
        // STRING tag is read there.
        int algorithmEnd = 4 + (spki[3] & 0xff);
        if (algorithmEnd >= spki.length) {
            return false;
        }
        // EC_PUBLIC_KEY_OID is 9 bytes at offset 4, so the curve identifier starts at 13 and its
        // 10 bytes end at 23. The length byte at index 3 must therefore be 19 for the two offsets
        // to agree.
        int parameterOffset = 4 + EC_PUBLIC_KEY_OID.length;
        if (!matchesAt(spki, 4, EC_PUBLIC_KEY_OID)
            || !matchesAt(spki, parameterOffset, P256_NAMED_CURVE_OID)) {
            return false;
        }
        parameterOffset += P256_NAMED_CURVE_OID.length;
        // The byte after the algorithm sequence must be the BIT STRING tag. The key bits
        // themselves are left to KeyFactory.
        return parameterOffset == algorithmEnd && (spki[parameterOffset] & 0xff) == 0x03;
    }

    private static boolean matchesAt(byte[] value, int offset, byte[] expected) {
        // An offset outside the array returns false instead of indexing past its end.
        if (offset < 0 || offset + expected.length > value.length) {
            return false;
        }
        for (int index = 0; index < expected.length; index++) {
            if (value[offset + index] != expected[index]) {
                return false;
            }
        }
        return true;
    }

    // Validates a DER ECDSA signature: SEQUENCE { INTEGER r, INTEGER s } with short-form lengths.
    private static boolean validDerSignature(byte[] signature) {
        if (signature == null || signature.length < MIN_SIGNATURE_BYTES
            || signature.length > MAX_SIGNATURE_BYTES
            || (signature[0] & 0xff) != 0x30
            || (signature[1] & 0x80) != 0
            || (signature[1] & 0xff) != signature.length - 2) {
            return false;
        }
        // The first integer starts right after the two-byte outer header. A result of -1 means it
        // was malformed.
        int next = readPositiveInteger(signature, 2);
        if (next < 0) {
            return false;
        }
        next = readPositiveInteger(signature, next);
        // The second integer must end exactly at the array's end, which the outer length check
        // already tied to signature[1], so trailing bytes fail.
        return next == signature.length;
    }

    // Reads a minimally encoded positive DER INTEGER below the P-256 order; returns the end offset or -1.
    private static int readPositiveInteger(byte[] signature, int offset) {
        // Needs room for the tag, a short-form length and at least one value byte.
        if (offset + 3 > signature.length
            || (signature[offset] & 0xff) != 0x02
            || (signature[offset + 1] & 0x80) != 0) {
            return -1;
        }
        int length = signature[offset + 1] & 0xff;
        int valueOffset = offset + 2;
        int next = valueOffset + length;
        // A length of up to 33 allows a 32-byte value plus the leading zero DER needs when its top
        // bit is set. A first value byte with the high bit set would be negative, and a zero
        // followed by a byte below 0x80 is non-minimal, so both fail. For example, 02 21 00 ff ...
        // passes, while 02 02 00 7f does not.
        if (length < 1 || length > 33 || next > signature.length
            || (signature[valueOffset] & 0x80) != 0
            || (length > 1 && (signature[valueOffset] & 0xff) == 0
                && (signature[valueOffset + 1] & 0x80) == 0)) {
            return -1;
        }
        BigInteger value = new BigInteger(1, Arrays.copyOfRange(signature, valueOffset, next));
        // Zero and values at or above the group order fail, so r and s each lie in 1 to order
        // minus 1.
        return value.signum() > 0 && value.compareTo(P256_ORDER) < 0 ? next : -1;
    }

    private static byte[] readLimited(FileInputStream input)
        throws IOException, IdentityException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int read;
        while ((read = input.read(buffer)) >= 0) {
            output.write(buffer, 0, read);
            // Stops as soon as more than MAX_METADATA_BYTES are buffered, so an oversized file is
            // rejected after reading at most one 512-byte chunk past the limit.
            if (output.size() > MAX_METADATA_BYTES) {
                throw failure(ERROR_STATE_INVALID);
            }
        }
        // An empty file counts as corrupted state, not as missing metadata.
        if (output.size() == 0) {
            throw failure(ERROR_STATE_INVALID);
        }
        return output.toByteArray();
    }

    /**
     * Single factory for the exceptions, so every error path uses one of the public codes.
     */
    private static IdentityException failure(String code) {
        return new IdentityException(code);
    }

    /**
     * Checked exception whose code and message are both the code string. Its constructor is
     * private, so only this class creates them.
     */
    public static final class IdentityException extends Exception {
        private final String code;

        private IdentityException(String code) {
            super(code);
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Immutable pairing of the device id with its keystore keys for one operation. loadOrCreate
     * builds a fresh one on each call.
     */
    private static final class State {
        final String deviceId;
        final PublicKey publicKey;
        final PrivateKey privateKey;

        State(String deviceId, PublicKey publicKey, PrivateKey privateKey) {
            this.deviceId = deviceId;
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }
    }
}
