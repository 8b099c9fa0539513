/*
 * Returns the training key for a teacher's account and workspace, and creates and stores a random
 * one on first use when the request asks for it. load validates the shape of the request, then
 * checks the caller's session state from the provider before reading, before writing and before
 * returning. A sign-out or workspace switch during vault I/O therefore aborts with
 * TRAINING_KEY_IDENTITY_CHANGED. Keys live in the vault as one JSON object keyed by a SHA-256
 * scope id.
 */
package top.weldeza.xiangshao.account;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Account/workspace-bound secure-vault reader and first-time creator. */
final class TrainingKeyStore {
    interface Vault {
        String read() throws Exception;
        void write(String value) throws Exception;
    }
    private final Vault vault;
    /**
     * Supplies the current time that is compared against the account's expiresAt.
     */
    private final LongSupplier now;
    TrainingKeyStore(Vault vault, LongSupplier now) {
        this.vault = vault; this.now = now;
    }
    /**
     * The request must hold exactly these four string entries. revision must be a decimal without
     * leading zeros, no larger than 2^53 − 1.
     */
    static void validate(JSONObject request) throws Exception {
        if (request == null || request.length() != 4
                || !request.getString("accountId").matches("[A-Za-z0-9_-]{1,128}")
                || !request.getString("schoolId").matches("[A-Za-z0-9_-]{1,64}")
                || !request.getString("revision").matches("0|[1-9][0-9]{0,15}")
                || !request.getString("create").matches("yes|no"))
            throw new Exception("TRAINING_KEY_INVALID");
        if (Long.parseLong(request.getString("revision")) > 9007199254740991L)
            throw new Exception("TRAINING_KEY_INVALID");
    }
    /**
     * optLong returns -1 for a missing revision, which never equals a validated revision. A
     * missing expiresAt reads as 0 and fails the expiry test for any non-negative clock.
     */
    private void check(JSONObject request, JSONObject state) throws Exception {
        JSONObject account = state.optJSONObject("account");
        if (account == null || !state.optString("phase").matches("signedIn|offline")
                || !"secure".equals(state.optString("persistence"))
                || !"teacher".equals(account.optString("role"))
                || account.optLong("expiresAt") <= now.getAsLong()
                || !request.getString("accountId").equals(account.optString("accountId"))
                || !request.getString("schoolId").equals(account.optString("workspaceId"))
                || Long.parseLong(request.getString("revision")) != state.optLong("revision", -1))
            throw new Exception("TRAINING_KEY_IDENTITY_CHANGED");
    }
    /**
     * Produces lowercase hex, two digits per byte: 0xAF gives "af".
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            out.append(Character.forDigit((value & 0xff) >>> 4, 16))
                    .append(Character.forDigit(value & 0x0f, 16));
        }
        return out.toString();
    }
    /** Rechecks the provider immediately before and after vault I/O. */
    synchronized JSONObject load(JSONObject request, Supplier<JSONObject> provider)
            throws Exception {
        // load is synchronized on the store, so two loads cannot both create a key for the same
        // scope.
        validate(request); check(request, provider.get());
        // For ids that pass validate, this hashes the same ["accountId","schoolId"] text as
        // TrainingKeyMigration.scopeId, so keys merged there are found here.
        String id = hex(MessageDigest.getInstance("SHA-256").digest(
                new JSONArray().put(request.getString("accountId"))
                        .put(request.getString("schoolId")).toString()
                        .getBytes(StandardCharsets.UTF_8)));
        String raw = vault.read();
        JSONObject keys = raw == null ? new JSONObject() : new JSONObject(raw);
        String key = keys.optString(id, null);
        if (key == null) {
            if (!"yes".equals(request.getString("create")))
                throw new Exception("TRAINING_KEY_MISSING");
            // 32 random bytes give a 64-digit key, and the byte array is zeroed once it has been
            // encoded.
            byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes);
            key = hex(bytes); Arrays.fill(bytes, (byte) 0);
            // The identity is re-checked just before writing, so a key is never stored for an
            // identity that changed during generation.
            keys.put(id, key); check(request, provider.get());
            vault.write(keys.toString());
            // Reading the vault back confirms that the write persisted.
            if (!key.equals(new JSONObject(vault.read()).optString(id)))
                throw new Exception("TRAINING_KEY_WRITE_FAILED");
        }
        // This check also rejects a malformed key that was already stored in the vault.
        if (!key.matches("[0-9a-f]{64}"))
            throw new Exception("TRAINING_KEY_INVALID");
        check(request, provider.get());
        return new JSONObject().put("trainingKey", key);
    }
}
