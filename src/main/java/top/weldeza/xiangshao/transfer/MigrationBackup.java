/*
 * Builds and opens passphrase-encrypted JSON backups of grouped store rows. export wraps the
 * stores, a manifest and derived counters into an inner JSON document. It checks an estimated size
 * against a heap-based allowance, derives a key with a local PBKDF2-HMAC-SHA256 loop and seals the
 * document with AES-GCM, then writes a plaintext outer header holding the salt, IV, digest, totals
 * and base64 payload. open reverses these steps: it checks the header constants, strictly decodes
 * the base64 fields, decrypts, compares the SHA-256 digest and confirms that every row resolves to
 * an identity. applyTo then feeds the rows, in storeOrder, to a caller's StoreSink and tallies the
 * outcomes in a Report.
 */
package top.weldeza.xiangshao.transfer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypted device-migration backup for the phone-local stores. Pure Java: the AES-256-GCM / PBKDF2
 * envelope does not depend on Android.
 *
 * <p>An envelope is a small JSON header (wire constants + KDF params + plaintext SHA-256 + totals) and a
 * base64 GCM ciphertext holding the store payload.
 */
public final class MigrationBackup {
    /**
     * APP and FORMAT are written into the outer header by export and must match exactly in open,
     * or it fails with MIGRATION_FORMAT_INVALID.
     */
    public static final String APP = "pe-workbench";
    public static final String FORMAT = "pe-migration-backup";
    /**
     * VERSION is checked in both the outer header and the decrypted inner document; a mismatch in
     * either gives MIGRATION_VERSION_UNSUPPORTED.
     */
    public static final int VERSION = 1;
    /**
     * open compares only the KDF and cipher name strings; the iteration count, salt and IV are
     * read from the file, so KDF_ITERATIONS only sets the cost of new exports.
     */
    public static final String KDF_NAME = "PBKDF2-HMAC-SHA256";
    public static final int KDF_ITERATIONS = 600000;
    /**
     * Salt and IV lengths are enforced exactly on both sides, and export rejects caller-pinned
     * values of any other length.
     */
    public static final int SALT_BYTES = 16;
    public static final int IV_BYTES = 12;
    /**
     * KEY_BITS / 8 gives a 32-byte AES key, and TAG_BITS / 8 gives the 16 tag bytes that GCM
     * appends to the ciphertext.
     */
    public static final int KEY_BITS = 256;
    public static final int TAG_BITS = 128;
    public static final String CIPHER_NAME = "AES-256-GCM";
    /** Refuse to build or accept anything past this. */
    public static final int MAX_BYTES = 64 * 1024 * 1024;
    /**
     * Only non-NUL characters count toward this minimum (see checkPassphrase).
     */
    public static final int MIN_PASSPHRASE = 8;

    /** Share of the runtime's maximum heap that an export may use. */
    static final double EXPORT_HEAP_SHARE = 0.60;
    /** Peak memory as a multiple of the envelope bytes: payload, envelope, base64 ciphertext, output, and
     *  transient copies in the String conversions. */
    static final double EXPORT_PEAK_FACTOR = 4.5;
    /**
     * Indexed by a 6-bit group value from 0 to 63; base64Value is its inverse.
     */
    private static final char[] BASE64_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Not instantiable; all entry points are static.
     */
    private MigrationBackup() {}

    /**
     * Uses the full KDF cost, a random salt and IV, and the MAX_BYTES bound.
     */
    public static byte[] export(JSONObject stores, JSONArray manifest, JSONObject exportedBy, char[] passphrase)
            throws MigrationException {
        return export(stores, manifest, exportedBy, passphrase, KDF_ITERATIONS, null, null, MAX_BYTES);
    }

    /** Variant with the KDF cost, salt, IV, and size bound pinned by the caller; null salt or IV is random. */
    static byte[] export(JSONObject stores, JSONArray manifest, JSONObject exportedBy, char[] passphrase,
                         int iterations, byte[] salt, byte[] iv, int maxBytes) throws MigrationException {
        // The passphrase is checked first, so a missing or short one fails before any
        // serialization or key derivation.
        checkPassphrase(passphrase);
        if (stores == null || manifest == null) throw new MigrationException("MIGRATION_PAYLOAD_INVALID");
        if (iterations < 1) throw new MigrationException("MIGRATION_FORMAT_INVALID");
        try {
            // The inner document, which is the only part that gets encrypted; its counters are
            // derived from the same stores object.
            JSONObject envelope = new JSONObject()
                    .put("version", VERSION)
                    .put("exported_at", nowIso())
                    .put("stores", stores)
                    .put("manifest", manifest)
                    .put("counters", countersOf(stores));
            // Estimate the size by a plain traversal before serializing, so the check itself does not
            // allocate a copy of the payload.
            if (estimateJsonBytes(envelope) > exportAllowanceBytes(maxBytes))
                throw new MigrationException("MIGRATION_TOO_LARGE");
            byte[] plain = envelope.toString().getBytes(StandardCharsets.UTF_8);
            byte[] saltBytes = salt != null ? salt : randomBytes(SALT_BYTES);
            byte[] ivBytes = iv != null ? iv : randomBytes(IV_BYTES);
            // Only reachable with caller-pinned values, because the random ones always have the
            // right length.
            if (saltBytes.length != SALT_BYTES || ivBytes.length != IV_BYTES)
                throw new MigrationException("MIGRATION_FORMAT_INVALID");
            // The key is cleared in the finally block whether sealing succeeds or throws.
            byte[] key = pbkdf2(passphrase, saltBytes, iterations, KEY_BITS / 8);
            byte[] sealed;
            try { sealed = gcm(Cipher.ENCRYPT_MODE, key, ivBytes, plain); } finally { Arrays.fill(key, (byte) 0); }
            // The outer header stays plaintext JSON: the source, KDF and cipher parameters, the
            // digest of the unencrypted inner bytes and the totals can all be read without the
            // passphrase.
            byte[] bytes = new JSONObject()
                    .put("app", APP).put("format", FORMAT).put("version", VERSION)
                    .put("created_at", nowIso())
                    .put("source", exportedBy != null ? exportedBy : new JSONObject())
                    .put("kdf", new JSONObject().put("name", KDF_NAME).put("salt", base64(saltBytes))
                            .put("iterations", iterations).put("key_length", KEY_BITS / 8))
                    .put("cipher", new JSONObject().put("name", CIPHER_NAME).put("iv", base64(ivBytes))
                            .put("tag_length", TAG_BITS / 8))
                    .put("plaintext_sha256", sha256Hex(plain))
                    .put("totals", totalsOf(stores, manifest))
                    .put("payload", base64(sealed))
                    .toString().getBytes(StandardCharsets.UTF_8);
            Arrays.fill(plain, (byte) 0);
            // The second check is on the real output. Base64 grows the ciphertext by about 4/3, so
            // 48 MiB of plaintext becomes roughly 64 MiB of payload plus the header, which exceeds
            // the default 64 MiB bound even though it passed the estimate.
            if (bytes.length > maxBytes) throw new MigrationException("MIGRATION_TOO_LARGE");
            return bytes;
        } catch (MigrationException e) {
            throw e;
        } catch (OutOfMemoryError e) {
            throw new MigrationException("MIGRATION_TOO_LARGE", e);
        } catch (Exception e) {
            throw new MigrationException("MIGRATION_FORMAT_INVALID", e);
        }
    }

    /** A character count by cheap traversal: the size estimate must not itself allocate in proportion to
     *  the thing being measured. */
    static long estimateJsonBytes(Object value) {
        // Counts characters without escapes: null counts as 4, a string as its length plus two
        // quotes, and a number or boolean as a flat 20. Each array element adds a separator, and
        // each object key adds four for quotes and colon. For {"a":"xy"} this gives 2 + (1+4+4+1)
        // = 12 against 10 actual characters.
        if (value == null) return 4;
        if (value instanceof String) return ((String) value).length() + 2L;
        if (value instanceof Number || value instanceof Boolean) return 20;
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            long total = 2;
            for (int i = 0; i < array.length(); i++) total += estimateJsonBytes(array.opt(i)) + 1;
            return total;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            long total = 2;
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                total += key.length() + 4L + estimateJsonBytes(object.opt(key)) + 1;
            }
            return total;
        }
        // Any other value type counts as a flat 8.
        return 8;
    }

    /** How many plaintext bytes an export may hold, given the runtime heap it actually has. */
    static long exportAllowanceBytes(int maxBytes) {
        // For example, a 512 MiB max heap gives 512 × 0.60 / 4.5 ≈ 68 MiB, capped to maxBytes of
        // 64 MiB. A 256 MiB heap gives about 34 MiB, and a 16 MiB heap gives about 2.1 MiB, which
        // is raised to the 4 MiB floor (4L << 20).
        long byHeap = (long) (Runtime.getRuntime().maxMemory() * EXPORT_HEAP_SHARE / EXPORT_PEAK_FACTOR);
        return Math.max(4L << 20, Math.min(maxBytes, byHeap));
    }

    public static Envelope open(byte[] bytes, char[] passphrase) throws MigrationException {
        checkPassphrase(passphrase);
        // Cheap rejections run before the bytes are parsed.
        if (bytes == null || bytes.length == 0) throw new MigrationException("MIGRATION_FORMAT_INVALID");
        if (bytes.length > MAX_BYTES) throw new MigrationException("MIGRATION_TOO_LARGE");
        JSONObject root;
        try {
            root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new MigrationException("MIGRATION_FORMAT_INVALID", e);
        }
        // optString yields an empty string for a missing key, so an absent app or format also
        // fails here.
        if (!APP.equals(root.optString("app")) || !FORMAT.equals(root.optString("format")))
            throw new MigrationException("MIGRATION_FORMAT_INVALID");
        // The default of 0 never equals VERSION, so a missing version is rejected as unsupported.
        if (root.optInt("version", 0) != VERSION) throw new MigrationException("MIGRATION_VERSION_UNSUPPORTED");
        JSONObject kdf = root.optJSONObject("kdf");
        JSONObject cipher = root.optJSONObject("cipher");
        // A missing kdf or cipher section and an unknown name share the algorithm error code,
        // separate from the format errors.
        if (kdf == null || cipher == null || !KDF_NAME.equals(kdf.optString("name"))
                || !CIPHER_NAME.equals(cipher.optString("name")))
            throw new MigrationException("MIGRATION_ALGORITHM_UNSUPPORTED");
        int iterations = kdf.optInt("iterations", 0);
        // A missing field defaults to the empty string, which base64OrNull rejects, so absence and
        // malformed base64 both end as MIGRATION_FORMAT_INVALID below.
        byte[] salt = base64OrNull(kdf.optString("salt", ""));
        byte[] iv = base64OrNull(cipher.optString("iv", ""));
        byte[] sealed = base64OrNull(root.optString("payload", ""));
        if (iterations < 1 || salt == null || iv == null || sealed == null
                || salt.length != SALT_BYTES || iv.length != IV_BYTES)
            throw new MigrationException("MIGRATION_FORMAT_INVALID");
        // Any positive iteration count from the file is accepted. Key derivation sits outside the
        // try, so its failures surface with pbkdf2's own code.
        byte[] key = pbkdf2(passphrase, salt, iterations, KEY_BITS / 8);
        byte[] plain;
        try {
            // A wrong passphrase yields a different key, so the GCM tag check fails and throws
            // AEADBadTagException.
            plain = gcm(Cipher.DECRYPT_MODE, key, iv, sealed);
        } catch (AEADBadTagException e) {
            throw new MigrationException("MIGRATION_PASSPHRASE", e);
        } catch (MigrationException e) {
            throw e;
        } catch (Exception e) {
            // Any GCM failure is indistinguishable from a wrong passphrase to the holder of the file.
            throw new MigrationException("MIGRATION_PASSPHRASE", e);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
        // Checked after decryption, ignoring the letter case of the hex. A missing or empty digest
        // is treated as a mismatch.
        String expected = root.optString("plaintext_sha256", "");
        if (expected.isEmpty() || !expected.equalsIgnoreCase(sha256Hex(plain)))
            throw new MigrationException("MIGRATION_DIGEST_MISMATCH");
        JSONObject inner;
        try {
            // plain is cleared in the finally block whether or not parsing succeeds.
            inner = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new MigrationException("MIGRATION_PAYLOAD_INVALID", e);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
        if (inner.optInt("version", 0) != VERSION) throw new MigrationException("MIGRATION_VERSION_UNSUPPORTED");
        // Every row must resolve an identity here, before any sink sees a row, so a bad row
        // rejects the whole file rather than part-applying it.
        validateStores(inner.optJSONObject("stores"));
        return new Envelope(root, inner);
    }

    /**
     * Apply every store row into the sink, store by store in {@link #storeOrder()}.
     */
    public static Report applyTo(StoreSink sink, Envelope envelope) throws MigrationException {
        // Both arguments are required; a null one fails with MIGRATION_PAYLOAD_INVALID before any
        // row is read.
        if (sink == null || envelope == null) throw new MigrationException("MIGRATION_PAYLOAD_INVALID");
        Report report = new Report();
        // Stores absent from the envelope are skipped. The same fixed order drives validateStores
        // and countersOf.
        for (String store : storeOrder()) {
            JSONArray rows = rowsIn(envelope.stores, store);
            if (rows == null) continue;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                // A non-object row aborts the whole apply with an exception rather than a recorded
                // failure; rows already put into the sink stay there.
                if (row == null) throw new MigrationException("MIGRATION_PAYLOAD_INVALID");
                String id = idOf(store, row);
                try {
                    // A sink exception is recorded against the row, keeping a MigrationException's
                    // own code or else using MIGRATION_SINK_FAILED, and the loop continues with
                    // the next row.
                    report.count(store, sink.put(store, id, row));
                } catch (Exception e) {
                    report.fail(store, id,
                            e instanceof MigrationException ? ((MigrationException) e).code : "MIGRATION_SINK_FAILED");
                }
            }
        }
        // The key vault is not a row list: it is handed to the sink as one object.
        JSONObject vault = envelope.stores.optJSONObject("training") == null ? null
                : envelope.stores.optJSONObject("training").optJSONObject("key_vault");
        // An empty vault object is not sent. A vault failure is always recorded as
        // MIGRATION_SINK_FAILED, whatever the thrown type.
        if (vault != null && vault.length() > 0) {
            try {
                report.count("training.key_vault", sink.put("training.key_vault", "key_vault", vault));
            } catch (Exception e) {
                report.fail("training.key_vault", "key_vault", "MIGRATION_SINK_FAILED");
            }
        }
        return report;
    }

    // ------------------------------------------------------------------ store order and identity

    public enum Put { ADDED, SKIPPED, CONFLICT }

    /** The phone-side writer: stores a row keyed by store + id and reports whether it was added, skipped,
     *  or a conflict. A thrown exception is recorded as a failure for that row. */
    public interface StoreSink {
        /**
         * The return value feeds Report.count; any value other than ADDED or SKIPPED, null
         * included, is tallied as a conflict.
         */
        Put put(String store, String id, JSONObject row) throws Exception;
    }

    /**
     * A dotted name means a family section and a key inside stores; local_records sits at the top
     * level of stores.
     */
    static List<String> storeOrder() {
        return Arrays.asList("transfer.outbox", "transfer.receipts", "transfer.relay_sources",
                "transfer.task_snapshots", "transfer.drafts", "training.pending", "training.records",
                "local_records");
    }

    /**
     * The name is split at the first dot: "transfer.outbox" reads stores.transfer.outbox, while
     * "local_records" reads stores.local_records directly. It returns null when the section or the
     * array is missing.
     */
    static JSONArray rowsIn(JSONObject stores, String store) {
        int dot = store.indexOf('.');
        String family = dot < 0 ? "" : store.substring(0, dot);
        String key = dot < 0 ? store : store.substring(dot + 1);
        JSONObject section = family.isEmpty() ? stores : stores.optJSONObject(family);
        return section == null ? null : section.optJSONArray(key);
    }

    /** The store-relative identity of a row. */
    static String idOf(String store, JSONObject row) throws MigrationException {
        // An explicit migrationId always wins. Otherwise a store-specific rule runs, then the
        // first non-empty value among recordId, operationId and id.
        String migrationId = row.optString("migrationId", "");
        if (!migrationId.isEmpty()) return migrationId;
        // A snapshot with classSessionId "s1" and taskId "t7" gets the id "s1|t7"; when taskId is
        // absent, id stands in for the task part.
        if ("transfer.task_snapshots".equals(store)) {
            String session = row.optString("classSessionId", "");
            String task = row.optString("taskId", row.optString("id", ""));
            if (!session.isEmpty() && !task.isEmpty()) return session + "|" + task;
        }
        // A draft uses slotId, falling back to slot; if both are empty it drops to the generic
        // fields.
        if ("transfer.drafts".equals(store)) {
            String slot = row.optString("slotId", row.optString("slot", ""));
            if (!slot.isEmpty()) return slot;
        }
        for (String field : new String[] {"recordId", "operationId", "id"}) {
            String value = row.optString(field, "");
            if (!value.isEmpty()) return value;
        }
        // No usable identity field means the row cannot be keyed in the sink.
        throw new MigrationException("MIGRATION_PAYLOAD_INVALID");
    }

    /**
     * Walks the same stores and rows as applyTo without writing anything, so idOf failures are
     * raised at open time.
     */
    static void validateStores(JSONObject stores) throws MigrationException {
        if (stores == null) throw new MigrationException("MIGRATION_PAYLOAD_INVALID");
        for (String store : storeOrder()) {
            JSONArray rows = rowsIn(stores, store);
            if (rows == null) continue;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) throw new MigrationException("MIGRATION_PAYLOAD_INVALID");
                idOf(store, row);
            }
        }
    }

    /**
     * For example, 3 outbox rows and 2 receipts give rows 5. by_store lists every name from
     * storeOrder, absent ones as 0, and key_vault is 1 only when training.key_vault is a non-empty
     * object.
     */
    static JSONObject countersOf(JSONObject stores) throws MigrationException {
        try {
            JSONObject by = new JSONObject();
            int rows = 0;
            for (String store : storeOrder()) {
                JSONArray array = rowsIn(stores, store);
                int count = array == null ? 0 : array.length();
                rows += count;
                by.put(store, count);
            }
            JSONObject vault = stores.optJSONObject("training");
            boolean vaultPresent = vault != null && vault.optJSONObject("key_vault") != null
                    && vault.optJSONObject("key_vault").length() > 0;
            return new JSONObject().put("rows", rows).put("key_vault", vaultPresent ? 1 : 0).put("by_store", by);
        } catch (JSONException e) {
            throw new MigrationException("MIGRATION_PAYLOAD_INVALID", e);
        }
    }

    /**
     * Builds the plaintext header summary. training_records adds records and pending, while
     * relay_sources and local_records appear only in the encrypted counters. Two manifest schools
     * holding 3 tasks and no tasks key give schools 2 and tasks 3.
     */
    static JSONObject totalsOf(JSONObject stores, JSONArray manifest) throws MigrationException {
        try {
            JSONObject by = countersOf(stores).optJSONObject("by_store");
            int schools = manifest.length();
            int tasks = 0;
            for (int i = 0; i < manifest.length(); i++) {
                JSONObject school = manifest.optJSONObject(i);
                // A non-object manifest entry is a MigrationException, not a JSONException, so it
                // passes through the catch unchanged.
                if (school == null) throw new MigrationException("MIGRATION_PAYLOAD_INVALID");
                JSONArray taskRows = school.optJSONArray("tasks");
                tasks += taskRows == null ? 0 : taskRows.length();
            }
            return new JSONObject()
                    .put("records", by.optInt("transfer.outbox", 0))
                    .put("receipts", by.optInt("transfer.receipts", 0))
                    .put("drafts", by.optInt("transfer.drafts", 0))
                    .put("task_snapshots", by.optInt("transfer.task_snapshots", 0))
                    .put("training_records", by.optInt("training.records", 0) + by.optInt("training.pending", 0))
                    .put("schools", schools)
                    .put("tasks", tasks);
        } catch (JSONException e) {
            throw new MigrationException("MIGRATION_PAYLOAD_INVALID", e);
        }
    }

    // ------------------------------------------------------------------ primitives

    static void checkPassphrase(char[] passphrase) throws MigrationException {
        // A null array means no passphrase was given, which is distinct from a short one.
        if (passphrase == null) throw new MigrationException("MIGRATION_PASSPHRASE_REQUIRED");
        int length = 0;
        // NUL characters are not counted, so a 10-character array holding 3 NULs counts 7 and is
        // rejected as weak.
        for (char c : passphrase) if (c != 0) length++;
        if (length < MIN_PASSPHRASE) throw new MigrationException("MIGRATION_PASSPHRASE_WEAK");
    }

    /**
     * The UTF-8 passphrase bytes are the HMAC key. Each output block XORs the chained MACs U1 …
     * Uc, where U1 = HMAC(salt ‖ block index) and each later U is the HMAC of the one before.
     */
    static byte[] pbkdf2(char[] passphrase, byte[] salt, int iterations, int keyBytes) throws MigrationException {
        try {
            byte[] password = new String(passphrase).getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(password, "HmacSHA256"));
            Arrays.fill(password, (byte) 0); // the key spec holds its own copy of the key material
            int hLen = mac.getMacLength();
            // Ceiling division: a 32-byte key with a 32-byte MAC needs 1 block, and 40 bytes would
            // need 2 blocks, truncated after.
            int blocks = (keyBytes + hLen - 1) / hLen;
            byte[] out = new byte[blocks * hLen];
            byte[] t = new byte[hLen];
            for (int block = 1, offset = 0; block <= blocks; block++, offset += hLen) {
                mac.update(salt);
                // The block index is appended as a 4-byte big-endian integer, starting at 1.
                mac.update(new byte[] {(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
                // doFinal also resets the Mac under the same key, so each later call starts a
                // fresh HMAC.
                byte[] u = mac.doFinal();
                System.arraycopy(u, 0, t, 0, hLen);
                // With one iteration the block is U1 alone.
                for (int round = 1; round < iterations; round++) {
                    u = mac.doFinal(u);
                    for (int j = 0; j < hLen; j++) t[j] ^= u[j];
                }
                System.arraycopy(t, 0, out, offset, hLen);
            }
            // Only the requested prefix is returned; the working buffers are cleared.
            byte[] derived = Arrays.copyOf(out, keyBytes);
            Arrays.fill(out, (byte) 0);
            Arrays.fill(t, (byte) 0);
            return derived;
        } catch (Exception e) {
            throw new MigrationException("MIGRATION_FORMAT_INVALID", e);
        }
    }

    /**
     * A fresh Cipher is created per call. Encryption returns the ciphertext with the 16-byte tag
     * appended; decryption verifies that tag and throws AEADBadTagException on mismatch.
     */
    static byte[] gcm(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher.doFinal(data);
    }

    /**
     * Returns 64 lowercase hex characters; open compares them without regard to letter case.
     */
    static String sha256Hex(byte[] data) throws MigrationException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) hex.append(String.format(Locale.US, "%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new MigrationException("MIGRATION_FORMAT_INVALID", e);
        }
    }

    static byte[] randomBytes(int size) {
        byte[] out = new byte[size];
        new SecureRandom().nextBytes(out);
        return out;
    }

    /**
     * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe. The
     * result is a UTC millisecond timestamp with a literal Z.
     */
    static String nowIso() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** Standard base64 with padding. */
    static String base64(byte[] data) {
        // Each 3 input bytes become 4 characters. A missing trailing byte is marked -1 and emitted
        // as '=', so the single byte 0x4D encodes as "TQ==".
        StringBuilder out = new StringBuilder(((data.length + 2) / 3) * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xFF;
            int b1 = i + 1 < data.length ? data[i + 1] & 0xFF : -1;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xFF : -1;
            out.append(BASE64_ALPHABET[b0 >>> 2]);
            out.append(BASE64_ALPHABET[((b0 & 0x03) << 4) | (b1 < 0 ? 0 : b1 >>> 4)]);
            out.append(b1 < 0 ? '=' : BASE64_ALPHABET[((b1 & 0x0F) << 2) | (b2 < 0 ? 0 : b2 >>> 6)]);
            out.append(b2 < 0 ? '=' : BASE64_ALPHABET[b2 & 0x3F]);
        }
        return out.toString();
    }

    /** Strict decode: rejects anything off the alphabet, a bad length, or non-canonical padding. */
    static byte[] base64OrNull(String value) {
        // Only outer whitespace is trimmed; the length must then be a positive multiple of 4.
        if (value == null) return null;
        String clean = value.trim();
        if (clean.isEmpty() || clean.length() % 4 != 0) return null;
        int padding = 0;
        while (padding < 2 && padding < clean.length() && clean.charAt(clean.length() - 1 - padding) == '=') padding++;
        // At most two trailing '=' are counted, so "TQ==" gives 4 / 4 × 3 − 2 = 1 output byte.
        int outLength = clean.length() / 4 * 3 - padding;
        byte[] out = new byte[outLength];
        int written = 0;
        for (int i = 0; i < clean.length(); i += 4) {
            int c0 = base64Value(clean.charAt(i));
            int c1 = base64Value(clean.charAt(i + 1));
            int c2 = clean.charAt(i + 2) == '=' ? -1 : base64Value(clean.charAt(i + 2));
            int c3 = clean.charAt(i + 3) == '=' ? -1 : base64Value(clean.charAt(i + 3));
            // The first two characters of a quantum must be real alphabet values, never padding.
            if (c0 < 0 || c1 < 0) return null;
            boolean last = i + 4 == clean.length();
            if (!last && (c2 < 0 || c3 < 0)) return null; // '=' is allowed only in the final quantum
            // These guards stop writes past the computed length when padding and data disagree.
            if (written < outLength) out[written++] = (byte) ((c0 << 2) | (c1 >>> 4));
            if (c2 >= 0 && written < outLength) out[written++] = (byte) (((c1 & 0x0F) << 4) | (c2 >>> 2));
            if (c3 >= 0 && written < outLength) out[written++] = (byte) (((c2 & 0x03) << 6) | c3);
        }
        // "TQ=A" counts no padding, so it expects 3 bytes but writes only 2, and it is rejected
        // here.
        if (written != outLength) return null;
        // Reject non-canonical padding bits so the encoded form stays unique.
        return base64(out).equals(clean) ? out : null;
    }

    /**
     * Returns -1 for '=' and for any character outside the alphabet, which callers treat as
     * invalid.
     */
    private static int base64Value(char c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+') return 62;
        if (c == '/') return 63;
        return -1;
    }

    /** The opened, validated envelope plus exactly what was transported. */
    public static final class Envelope {
        /**
         * header is the parsed outer JSON, while stores, manifest, counters and exportedAt come
         * from the decrypted inner document.
         */
        public final JSONObject header;
        public final JSONObject stores;
        public final JSONArray manifest;
        public final JSONObject counters;
        public final String exportedAt;

        Envelope(JSONObject header, JSONObject inner) throws MigrationException {
            this.header = header;
            this.stores = inner.optJSONObject("stores");
            this.manifest = inner.optJSONArray("manifest");
            this.counters = inner.optJSONObject("counters");
            this.exportedAt = inner.optString("exported_at", "");
            // counters and exportedAt are not required; only stores and manifest must be present.
            if (stores == null || manifest == null) throw new MigrationException("MIGRATION_PAYLOAD_INVALID");
        }

        /**
         * Read from the plaintext header as written at export, not recomputed from stores; it is
         * null if the header lacks it.
         */
        public JSONObject totals() { return header.optJSONObject("totals"); }
    }

    /** Outcome of applying one envelope; every failed row is listed in {@link #problems}. */
    public static final class Report {
        /**
         * Insertion-ordered, so stores appear in the order they were first touched, with
         * "training.key_vault" last when present.
         */
        public final Map<String, int[]> byStore = new LinkedHashMap<>(); // {added, skipped, conflicts, failures}
        public int added;
        public int skipped;
        public int conflicts;
        public int failures;
        public int deferred;
        public final List<String> problems = new ArrayList<>();
        public final List<String> notes = new ArrayList<>();

        /**
         * Skips and conflicts do not make a report fail; only recorded failures do.
         */
        public boolean ok() { return failures == 0; }

        void count(String store, Put outcome) {
            int[] row = byStore.computeIfAbsent(store, key -> new int[4]);
            if (outcome == Put.ADDED) { added++; row[0]++; }
            else if (outcome == Put.SKIPPED) { skipped++; row[1]++; }
            else { conflicts++; row[2]++; }
        }

        /**
         * Each problem entry has the form store:id:code, e.g.
         * "transfer.outbox:r1:MIGRATION_SINK_FAILED".
         */
        void fail(String store, String id, String code) {
            failures++;
            byStore.computeIfAbsent(store, key -> new int[4])[3]++;
            problems.add(store + ":" + id + ":" + code);
        }

        /**
         * Mirrors the counters, the per-store arrays (as named fields), the problems and the notes
         * into one JSON object.
         */
        public JSONObject toJson() throws MigrationException {
            try {
                JSONObject by = new JSONObject();
                for (Map.Entry<String, int[]> entry : byStore.entrySet())
                    by.put(entry.getKey(), new JSONObject()
                            .put("added", entry.getValue()[0]).put("skipped", entry.getValue()[1])
                            .put("conflicts", entry.getValue()[2]).put("failures", entry.getValue()[3]));
                JSONArray problemList = new JSONArray();
                for (String problem : problems) problemList.put(problem);
                JSONArray noteList = new JSONArray();
                for (String note : notes) noteList.put(note);
                return new JSONObject()
                        .put("added", added).put("skipped", skipped).put("conflicts", conflicts)
                        .put("failures", failures).put("deferred", deferred)
                        .put("by_store", by).put("problems", problemList).put("notes", noteList);
            } catch (JSONException e) {
                throw new MigrationException("MIGRATION_PAYLOAD_INVALID", e);
            }
        }
    }

    /**
     * The code string is also the exception message, so callers can switch on code alone.
     */
    public static final class MigrationException extends Exception {
        public final String code;

        MigrationException(String code) {
            super(code);
            this.code = code;
        }

        MigrationException(String code, Throwable cause) {
            super(code, cause);
            this.code = code;
        }
    }
}
