/*
 * Moves training keys between vaults, stored as a JSON object that maps 64-hex-digit scope ids to
 * 64-hex-digit keys. exportVault wraps the stored map with a version number. mergeVault adds
 * incoming entries to the stored map without overwriting any, writes only when something was
 * added, then rereads the vault to confirm every entry survived. scopeId derives the map key from
 * an account and a school, and applicationVault supplies the app's own vault.
 */
package top.weldeza.xiangshao.account;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class TrainingKeyMigration {
    public static final int VERSION = 1;
    /**
     * Caps the number of entries in one incoming payload.
     */
    public static final int MAX_KEYS = 64;
    private static final String KEY_PATTERN = "[0-9a-f]{64}";
    private static final String ID_PATTERN = "[0-9a-f]{64}";

    public interface Vault {
        String read() throws Exception;
        void write(String value) throws Exception;
    }

    /**
     * Each incoming entry is counted once: new ids as added, identical pairs as skipped, and ids
     * already mapped to a different key as conflicts.
     */
    public static final class MergeReport {
        public int added;
        public int skipped;
        public int conflicts;

        public boolean ok() {
            return conflicts == 0;
        }
    }

    private TrainingKeyMigration() {
    }

    /**
     * A null vault or an empty stored value exports an empty keys object.
     */
    public static JSONObject exportVault(Vault vault) throws Exception {
        return new JSONObject()
                .put("version", VERSION)
                .put("keys", parseOrEmpty(vault == null ? null : vault.read()));
    }

    public static MergeReport mergeVault(Vault vault, JSONObject payload) throws Exception {
        if (vault == null) throw new Exception("TRAINING_KEY_MIGRATION_UNAVAILABLE");
        MergeReport rep = new MergeReport();
        // Stored entries are copied as they are and are not checked against the patterns.
        JSONObject old = parseOrEmpty(vault.read());
        JSONObject keys = payload == null ? null : payload.optJSONObject("keys");
        if (keys == null) throw new Exception("TRAINING_KEY_MIGRATION_INVALID");
        if (keys.length() > MAX_KEYS) throw new Exception("TRAINING_KEY_MIGRATION_TOO_LARGE");
        LinkedHashMap<String, String> next = new LinkedHashMap<>();
        Iterator<String> oldKeys = old.keys();
        while (oldKeys.hasNext()) {
            String id = oldKeys.next();
            next.put(id, old.getString(id));
        }
        Iterator<String> incoming = keys.keys();
        while (incoming.hasNext()) {
            String id = incoming.next(), key = keys.optString(id, "");
            // A bad id or key throws before anything is written, so a rejected payload leaves the
            // vault unchanged. A missing value becomes "" and fails the pattern.
            if (!id.matches(ID_PATTERN) || !key.matches(KEY_PATTERN)) {
                throw new Exception("TRAINING_KEY_MIGRATION_INVALID");
            }
            String current = next.get(id);
            if (current == null) {
                next.put(id, key);
                rep.added++;
            } else if (current.equals(key)) {
                rep.skipped++;
            } else {
                // On a conflict the stored key is kept and the incoming one is discarded.
                rep.conflicts++;
            }
        }
        // A payload made only of skips and conflicts causes no write.
        if (rep.added > 0) {
            JSONObject out = new JSONObject();
            for (Map.Entry<String, String> e : next.entrySet()) {
                out.put(e.getKey(), e.getValue());
            }
            vault.write(out.toString());
            // Fail if the vault does not round-trip every entry.
            JSONObject stored = parseOrEmpty(vault.read());
            for (Map.Entry<String, String> e : next.entrySet()) {
                if (!e.getValue().equals(stored.optString(e.getKey(), null))) {
                    throw new Exception("TRAINING_KEY_MIGRATION_WRITE_FAILED");
                }
            }
        }
        return rep;
    }

    /**
     * Hashes the text ["accountId","schoolId"] with SHA-256 and returns 64 lowercase hex digits,
     * the format ID_PATTERN accepts.
     */
    public static String scopeId(String accountId, String schoolId) throws Exception {
        String json = "[\"" + accountId + "\",\"" + schoolId + "\"]";
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256")
                .digest(json.getBytes(StandardCharsets.UTF_8))) {
            out.append(String.format(Locale.US, "%02x", b));
        }
        return out.toString();
    }

    /**
     * null or empty text gives an empty map. Unparseable text becomes
     * TRAINING_KEY_MIGRATION_INVALID, and the parser's own message is dropped.
     */
    static JSONObject parseOrEmpty(String value) throws Exception {
        if (value == null || value.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(value);
        } catch (Exception e) {
            throw new Exception("TRAINING_KEY_MIGRATION_INVALID");
        }
    }

    /**
     * Adapts an AccountVault opened for training keys to the Vault interface; each call goes
     * straight to that store.
     */
    public static Vault applicationVault(Context context) throws Exception {
        final AccountVault store = new AccountVault(context, AccountVault.Purpose.TRAINING_KEYS);
        return new Vault() {
            @Override
            public String read() throws Exception {
                return store.read();
            }

            @Override
            public void write(String value) throws Exception {
                store.write(value);
            }
        };
    }
}
