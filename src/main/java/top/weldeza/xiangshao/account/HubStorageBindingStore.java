/*
 * Keeps a per-account record, persisted as one JSON document through a Vault, that ties a device's
 * computer identity to one logical destination and tracks which token digests are selected for
 * that account. read looks up a binding either by identity or by token digest. commit creates or
 * confirms a binding and moves the account's selection forward by one revision. Both methods
 * reload and fully revalidate the stored document under one lock shared by all instances, and
 * commit writes the whole document back and reads it again to confirm it. Failures surface as
 * BindingException carrying one of five string codes.
 */
package top.weldeza.xiangshao.account;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no cached state: the vault is the only store, so each call works on a freshly loaded copy
 * and a failed commit leaves nothing behind in memory.
 */
final class HubStorageBindingStore {
    /**
     * Each code is passed as the exception message and returned by getCode, so callers can match
     * on the string.
     */
    static final String CONFLICT = "HUB_STORAGE_CONFLICT";
    static final String ACCOUNT_REQUIRED = "HUB_STORAGE_ACCOUNT_REQUIRED";
    static final String INVALID = "HUB_STORAGE_INVALID";
    static final String REVISION_CHANGED = "HUB_STORAGE_REVISION_CHANGED";
    static final String UNAVAILABLE = "HUB_STORAGE_UNAVAILABLE";
    /**
     * Every binding stores this value and load checks it, so a binding with any other purpose
     * string is rejected as unavailable.
     */
    private static final String PURPOSE = "hub-storage-binding-v1";
    /**
     * Caps both the total number of bindings across all owners and the number of selections; load
     * rejects a document above it, and commit refuses a new binding once 32 exist.
     */
    private static final int MAX_BINDINGS = 32;
    /**
     * 2^53 − 1 is the largest integer a JSON number read as a double holds exactly; all revisions
     * are kept within it.
     */
    private static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;
    /**
     * Static, so all instances serialize their load, check and write steps against each other,
     * whatever vault they use.
     */
    private static final Object LOCK = new Object();
    private final Vault vault;
    /**
     * Supplies admittedAt for new bindings; a value of zero or less makes the commit fail as
     * UNAVAILABLE.
     */
    private final LongSupplier clock;

    /**
     * load treats a null read as an empty store, and commit relies on read returning exactly the
     * text last passed to write.
     */
    interface Vault { String read() throws Exception; void write(String json) throws Exception; }
    static final class BindingException extends Exception { private final String code; BindingException(String code) { super(code); this.code = code; } String getCode() { return code; } }
    HubStorageBindingStore(Vault vault, LongSupplier clock) { this.vault = vault; this.clock = clock; }

    /**
     * Checks only the shape of bridge arguments, not the account or the stored state. A read takes
     * exactly one key: a well-formed computerIdentity or a tokenDigest. A commit takes exactly
     * expectedRevision, proposal and selector. Any other method name is INVALID.
     */
    static void validateBridgeParams(String method, JSONObject params) throws BindingException {
        if ("hubStorageBindingRead".equals(method)) {
            if (params == null || params.length() != 1) throw new BindingException(INVALID);
            if (params.has("computerIdentity")) { identityKey(params.optJSONObject("computerIdentity")); return; }
            if (!params.has("tokenDigest")) throw new BindingException(INVALID);
            tokenDigest(params.opt("tokenDigest"));
            return;
        }
        if (!"hubStorageBindingCommit".equals(method)) throw new BindingException(INVALID);
        exact(params, "expectedRevision", "proposal", "selector");
        // The double comparison rejects fractions: getLong reads 2.5 as 2, and 2.5 != 2 fails,
        // while 2.0 passes. JSON errors from getLong are folded into INVALID.
        try { if (!(params.get("expectedRevision") instanceof Number) || params.getLong("expectedRevision") < 0 || params.getLong("expectedRevision") > MAX_SAFE_INTEGER || ((Number) params.get("expectedRevision")).doubleValue() != params.getLong("expectedRevision")) throw new BindingException(INVALID); } catch (JSONException e) { throw new BindingException(INVALID); }
        validateProposal(params.optJSONObject("proposal"));
        validateSelector(params.optJSONObject("selector"));
    }

    /**
     * The selector holds the selection revision the caller last saw, the digest to select now and
     * the digest it replaces. has is true for a key holding JSON null, so a null revision or
     * digest is caught by the type checks below.
     */
    private static JSONObject validateSelector(JSONObject selector) throws BindingException {
        if (selector == null || selector.length() != 3 || !selector.has("expectedRevision") || !selector.has("tokenDigest") || !selector.has("previousTokenDigest")) throw new BindingException(INVALID);
        Object revision = selector.opt("expectedRevision");
        if (!(revision instanceof Number) || ((Number) revision).doubleValue() != ((Number) revision).longValue() || ((Number) revision).longValue() < 0 || ((Number) revision).longValue() > MAX_SAFE_INTEGER) throw new BindingException(INVALID);
        tokenDigest(selector.opt("tokenDigest"));
        // previousTokenDigest may be JSON null, which starts the selection with a single slot; any
        // other value must be a valid digest.
        if (selector.opt("previousTokenDigest") != JSONObject.NULL) tokenDigest(selector.opt("previousTokenDigest"));
        return selector;
    }

    /**
     * Accepts only 64 lowercase hex characters; uppercase or shorter strings are INVALID.
     */
    private static String tokenDigest(Object value) throws BindingException {
        if (!(value instanceof String) || !((String) value).matches("[0-9a-f]{64}")) throw new BindingException(INVALID);
        return (String) value;
    }

    /**
     * Validates a stored binding in full and returns a deep copy, made by reparsing its text, so
     * the loaded state cannot be changed through it. JSON null passes through unchanged so an
     * absent binding can be forwarded.
     */
    static Object sanitizeBridgeBinding(Object value) throws BindingException {
        if (value == JSONObject.NULL) return JSONObject.NULL;
        if (!(value instanceof JSONObject)) throw new BindingException(UNAVAILABLE);
        JSONObject binding = (JSONObject) value;
        exact(binding, "version", "purpose", "witnessId", "revision", "ownerScope", "computerIdentity", "logicalDestination", "source", "admittedAt", "finalConfigTokenDigest?");
        // A stored binding has revision 1 and a positive admittedAt, the values commit writes when
        // it creates one.
        if (!PURPOSE.equals(binding.optString("purpose")) || !isOne(binding.opt("revision")) || !(binding.opt("admittedAt") instanceof Number) || binding.optLong("admittedAt") <= 0) throw new BindingException(UNAVAILABLE);
        // The proposal fields are copied into a separate object so the rules that admitted the
        // proposal are applied again to what was stored.
        JSONObject visible = new JSONObject();
        // Failures inside this block, including INVALID from validateProposal, are reported as
        // UNAVAILABLE.
        try {
            visible.put("version", binding.getInt("version")).put("computerIdentity", binding.getJSONObject("computerIdentity")).put("logicalDestination", binding.getString("logicalDestination")).put("source", binding.getJSONObject("source"));
            if (binding.has("finalConfigTokenDigest")) visible.put("finalConfigTokenDigest", binding.getString("finalConfigTokenDigest"));
            validateProposal(visible);
            JSONArray owner = new JSONArray(binding.getString("ownerScope"));
            // ownerScope must be the exact text owner() produces from its two parts, so a
            // reformatted array is rejected. witnessId must be 36 characters of hex and dashes,
            // the length of a UUID string.
            if (owner.length() != 2 || !owner(owner.getString(0), owner.getString(1)).equals(binding.getString("ownerScope")) || !binding.getString("witnessId").matches("[0-9a-f-]{36}")) throw new BindingException(UNAVAILABLE);
            return new JSONObject(binding.toString());
        } catch (BindingException e) { throw new BindingException(UNAVAILABLE); } catch (Exception e) { throw new BindingException(UNAVAILABLE); }
    }

    /**
     * Reports the selection revision even when nothing matches; an owner with no selection yet
     * reports revision 0.
     */
    JSONObject read(String namespace, String accountId, JSONObject params) throws BindingException {
        validateBridgeParams("hubStorageBindingRead", params); String owner = owner(namespace, accountId);
        synchronized (LOCK) {
            JSONObject state = load(); JSONArray bindings = state.optJSONArray("bindings"); JSONObject selection = selectionFor(state.optJSONArray("selections"), owner); long revision = selection == null ? 0 : selection.optLong("revision"); JSONObject found = null; String selectedDigest = null;
            // An identity lookup ignores the selection. load allows at most one binding per owner
            // and identity, so this loop finds zero or one.
            if (params.has("computerIdentity")) {
                String identity = identityKey(params.optJSONObject("computerIdentity"));
                for (int i = 0; i < bindings.length(); i++) { JSONObject binding = bindings.optJSONObject(i); if (owner.equals(binding.optString("ownerScope")) && identity.equals(identityKey(binding.optJSONObject("computerIdentity")))) found = binding; }
            } else if (selection != null) {
                // Reached only when the owner has a selection; otherwise a digest lookup returns a
                // null binding with revision 0.
                String digest = params.optString("tokenDigest"); JSONArray slots = selection.optJSONArray("slots");
                // The digest is only reported back when one of the owner's slots holds it.
                for (int i = 0; i < slots.length(); i++) { JSONObject slot = slots.optJSONObject(i); if (digest.equals(slot.optString("tokenDigest"))) { found = bindingById(bindings, owner, slot.optString("witnessId")); selectedDigest = digest; } }
            }
            // selectedDigest stays null for identity lookups, so selectedTokenDigest is JSON null
            // in that case.
            return result(found, revision, selectedDigest);
        }
    }

    /**
     * Compare-and-set on two revisions. expectedRevision is the binding's own revision: 0 for a
     * new identity, otherwise the stored 1. The selector's expectedRevision is the owner's
     * selection revision. On success the given digest becomes the first slot and the selection
     * revision rises by one. available is checked before and inside the lock and again before
     * writing, so an account that goes away mid-call yields ACCOUNT_REQUIRED.
     */
    JSONObject commit(String namespace, String accountId, long expectedRevision, JSONObject proposal, JSONObject selector, BooleanSupplier available) throws BindingException {
        // proposal is replaced by the rebuilt copy from validateProposal, so only allowed fields
        // reach storage.
        String owner = owner(namespace, accountId); proposal = validateProposal(proposal); validateSelector(selector); String identity = identityKey(proposal.optJSONObject("computerIdentity")), destination = proposal.optString("logicalDestination"), digest = selector.optString("tokenDigest"); long selectorRevision = selector.optLong("expectedRevision", -1);
        if (expectedRevision < 0 || expectedRevision > MAX_SAFE_INTEGER || !available.getAsBoolean()) throw new BindingException(ACCOUNT_REQUIRED);
        synchronized (LOCK) {
            if (!available.getAsBoolean()) throw new BindingException(ACCOUNT_REQUIRED); JSONObject state = load(); JSONArray bindings = state.optJSONArray("bindings"), selections = state.optJSONArray("selections"); JSONObject existing = null;
            // Within one owner a destination belongs to one identity. The same identity marks the
            // existing binding; another identity on the same destination is a CONFLICT.
            for (int i = 0; i < bindings.length(); i++) { JSONObject binding = bindings.optJSONObject(i); if (!owner.equals(binding.optString("ownerScope"))) continue; if (identity.equals(identityKey(binding.optJSONObject("computerIdentity")))) existing = binding; else if (destination.equals(binding.optString("logicalDestination"))) throw new BindingException(CONFLICT); }
            // A binding is never altered after creation, so an existing one must match on
            // destination, source and final digest, with a missing final digest compared as an
            // empty string. A new identity instead needs expectedRevision 0 and fewer than 32
            // bindings across all owners.
            if (existing != null) { if (!destination.equals(existing.optString("logicalDestination")) || !sourceKey(proposal.optJSONObject("source")).equals(sourceKey(existing.optJSONObject("source"))) || !proposal.optString("finalConfigTokenDigest", "").equals(existing.optString("finalConfigTokenDigest", ""))) throw new BindingException(CONFLICT); }
            else if (expectedRevision != 0) throw new BindingException(REVISION_CHANGED);
            else if (bindings.length() >= MAX_BINDINGS) throw new BindingException(CONFLICT);
            // An owner without a selection starts at revision 0 with no slots.
            JSONObject selection = selectionFor(selections, owner); long revision = selection == null ? 0 : selection.optLong("revision"); JSONArray slots = selection == null ? new JSONArray() : selection.optJSONArray("slots"); JSONObject previousSlot = null;
            for (int i = 0; i < slots.length(); i++) {
                JSONObject slot = slots.optJSONObject(i);
                // A digest may be selected for only one binding of the owner; reusing a slot's
                // digest for a new identity or for another binding is a CONFLICT.
                if (digest.equals(slot.optString("tokenDigest")) && (existing == null || !existing.optString("witnessId").equals(slot.optString("witnessId")))) throw new BindingException(CONFLICT);
                // Only a slot whose digest equals previousTokenDigest is carried forward; a
                // previous digest absent from the slots is ignored.
                if (!selector.isNull("previousTokenDigest") && selector.optString("previousTokenDigest").equals(slot.optString("tokenDigest"))) previousSlot = slot;
            }
            // Replaying a commit that already took effect, with this digest first for this
            // binding, returns the current state without writing. Because this check comes before
            // the revision checks, a retry carrying stale revisions still succeeds.
            if (existing != null && slots.length() > 0 && digest.equals(slots.optJSONObject(0).optString("tokenDigest")) && existing.optString("witnessId").equals(slots.optJSONObject(0).optString("witnessId"))) return result(existing, revision, digest);
            if (existing != null && expectedRevision != existing.optLong("revision")) throw new BindingException(REVISION_CHANGED);
            // For example, with a stored selection at revision 3, a selector expecting 2 fails
            // here with REVISION_CHANGED.
            if (selectorRevision != revision) throw new BindingException(REVISION_CHANGED);
            // Refuses to go past MAX_SAFE_INTEGER, so the next revision still passes load's range
            // check.
            if (revision >= MAX_SAFE_INTEGER) throw new BindingException(CONFLICT);
            if (!available.getAsBoolean()) throw new BindingException(ACCOUNT_REQUIRED);
            try {
                // The new binding is appended only to the loaded array, so it reaches the vault
                // only if the write below succeeds.
                if (existing == null) { existing = new JSONObject(proposal.toString()).put("purpose", PURPOSE).put("witnessId", UUID.randomUUID().toString()).put("revision", 1).put("ownerScope", owner).put("admittedAt", clock.getAsLong()); if (existing.getLong("admittedAt") <= 0) throw new BindingException(UNAVAILABLE); bindings.put(existing); }
                JSONArray nextSlots = new JSONArray().put(new JSONObject().put("tokenDigest", digest).put("witnessId", existing.getString("witnessId")));
                // The chosen digest comes first and at most one older slot is kept. Example: slots
                // [A], digest B and previous A give [B, A]; a null previous gives [B]; a previous
                // equal to B also gives [B].
                if (previousSlot != null && !digest.equals(previousSlot.optString("tokenDigest"))) nextSlots.put(new JSONObject(previousSlot.toString()));
                // next and copy are the same object, since put returns its receiver; it replaces
                // the owner's selection in place or is appended.
                JSONObject next = new JSONObject().put("ownerScope", owner), copy = next.put("revision", revision + 1).put("slots", nextSlots);
                if (selection == null) selections.put(copy); else for (int i = 0; i < selections.length(); i++) if (owner.equals(selections.optJSONObject(i).optString("ownerScope"))) selections.put(i, copy);
                // The serialized document is capped at 32,768 UTF-8 bytes; going over fails as
                // UNAVAILABLE before anything is written.
                String written = state.toString(); if (written.getBytes(StandardCharsets.UTF_8).length > 32_768) throw new BindingException(UNAVAILABLE);
                // The write is confirmed by reading back and comparing the exact text. A mismatch
                // or any vault error is UNAVAILABLE, while BindingException codes pass through
                // unchanged.
                if (!available.getAsBoolean()) throw new BindingException(ACCOUNT_REQUIRED); try { vault.write(written); if (!written.equals(vault.read())) throw new BindingException(UNAVAILABLE); } catch (BindingException e) { throw e; } catch (Exception e) { throw new BindingException(UNAVAILABLE); }
                // Returns the stored binding with the new revision, for example 4 after a
                // selection at revision 3.
                return result(existing, revision + 1, digest);
            } catch (JSONException e) { throw new BindingException(UNAVAILABLE); }
        }
    }

    /**
     * Builds the reply shared by read and commit, using JSON null for a missing binding or digest.
     */
    private static JSONObject result(JSONObject binding, long revision, String digest) throws BindingException { try { return new JSONObject().put("binding", binding == null ? JSONObject.NULL : binding).put("selectionRevision", revision).put("selectedTokenDigest", digest == null ? JSONObject.NULL : digest); } catch (JSONException e) { throw new BindingException(UNAVAILABLE); } }
    /**
     * Returns the owner's first selection; load allows at most one per owner.
     */
    private static JSONObject selectionFor(JSONArray selections, String owner) { for (int i = 0; i < selections.length(); i++) { JSONObject selection = selections.optJSONObject(i); if (owner.equals(selection.optString("ownerScope"))) return selection; } return null; }
    /**
     * Matches witnessId only within the same owner, so a slot cannot resolve to another owner's
     * binding.
     */
    private static JSONObject bindingById(JSONArray bindings, String owner, String witnessId) { for (int i = 0; i < bindings.length(); i++) { JSONObject binding = bindings.optJSONObject(i); if (owner.equals(binding.optString("ownerScope")) && witnessId.equals(binding.optString("witnessId"))) return binding; } return null; }
    /**
     * An empty vault yields an empty version 2 document. Otherwise load enforces every rule commit
     * relies on: at most 32 bindings and selections, each binding sanitized, and a unique identity
     * and destination per owner. witnessIds are globally unique. There is one selection per owner
     * that has a binding, with a revision from 1 to MAX_SAFE_INTEGER. Each selection has one or
     * two slots, with distinct digests, pointing at that owner's bindings. Any failure, whatever
     * its code, becomes UNAVAILABLE.
     */
    private JSONObject load() throws BindingException { try { String raw = vault.read(); if (raw == null) return new JSONObject().put("version", 2).put("bindings", new JSONArray()).put("selections", new JSONArray()); JSONObject state = new JSONObject(raw); exact(state, "version", "bindings", "selections"); if (!(state.opt("version") instanceof Number) || ((Number) state.opt("version")).doubleValue() != 2) throw new BindingException(UNAVAILABLE); JSONArray bindings = state.getJSONArray("bindings"), selections = state.getJSONArray("selections"); if (bindings.length() > MAX_BINDINGS || selections.length() > MAX_BINDINGS) throw new BindingException(UNAVAILABLE); Set<String> identities = new HashSet<>(), destinations = new HashSet<>(), ids = new HashSet<>(), owners = new HashSet<>(); for (int i = 0; i < bindings.length(); i++) { JSONObject binding = bindings.getJSONObject(i); sanitizeBridgeBinding(binding); String owner = binding.getString("ownerScope"); owners.add(owner); if (!identities.add(owner + "\n" + identityKey(binding.getJSONObject("computerIdentity"))) || !destinations.add(owner + "\n" + binding.getString("logicalDestination")) || !ids.add(binding.getString("witnessId"))) throw new BindingException(UNAVAILABLE); } if (selections.length() > owners.size()) throw new BindingException(UNAVAILABLE); Set<String> selectionOwners = new HashSet<>(); for (int i = 0; i < selections.length(); i++) { JSONObject selection = selections.getJSONObject(i); exact(selection, "ownerScope", "revision", "slots"); String owner = selection.getString("ownerScope"); JSONArray ownerArray = new JSONArray(owner); if (ownerArray.length() != 2 || !owner(ownerArray.getString(0), ownerArray.getString(1)).equals(owner) || !owners.contains(owner) || !selectionOwners.add(owner)) throw new BindingException(UNAVAILABLE); Object revision = selection.opt("revision"); if (!(revision instanceof Number) || ((Number) revision).doubleValue() != ((Number) revision).longValue() || ((Number) revision).longValue() < 1 || ((Number) revision).longValue() > MAX_SAFE_INTEGER) throw new BindingException(UNAVAILABLE); JSONArray slots = selection.getJSONArray("slots"); if (slots.length() < 1 || slots.length() > 2) throw new BindingException(UNAVAILABLE); Set<String> digests = new HashSet<>(); for (int j = 0; j < slots.length(); j++) { JSONObject slot = slots.getJSONObject(j); exact(slot, "tokenDigest", "witnessId"); if (!digests.add(tokenDigest(slot.opt("tokenDigest"))) || bindingById(bindings, owner, slot.getString("witnessId")) == null) throw new BindingException(UNAVAILABLE); } } return state; } catch (Exception e) { throw new BindingException(UNAVAILABLE); } }
    private static JSONObject validateProposal(JSONObject proposal) throws BindingException { try { exact(proposal, "version", "computerIdentity", "logicalDestination", "source", "finalConfigTokenDigest?"); if (!isOne(proposal.opt("version"))) throw new BindingException(INVALID); JSONObject identity = proposal.getJSONObject("computerIdentity"); identityKey(identity); String destination = proposal.getString("logicalDestination"); int colon = destination.lastIndexOf(':'); if (colon < 0 || !destination.substring(colon + 1).matches("[0-9a-f]{1,8}")) throw new BindingException(INVALID); URI uri = new URI(destination.substring(0, colon)); if (!Arrays.asList("http", "https").contains(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getPort() < 1 || uri.getPort() > 65535 || !"".equals(uri.getRawPath()) || uri.getRawQuery() != null || uri.getRawFragment() != null || destination.length() > 256) throw new BindingException(INVALID); JSONObject source = proposal.getJSONObject("source"); exact(source, "kind", "reference?", "sourceDigest?"); if (!Arrays.asList("paired-live", "legacy-queue", "legacy-points").contains(source.getString("kind"))) throw new BindingException(INVALID); if (source.has("reference") && !source.getString("reference").matches("[A-Za-z0-9._:-]{1,160}")) throw new BindingException(INVALID); if (source.has("sourceDigest") && !source.getString("sourceDigest").matches("[0-9a-f]{64}")) throw new BindingException(INVALID); if (!"paired-live".equals(source.getString("kind")) && (!source.has("reference") || !source.has("sourceDigest"))) throw new BindingException(INVALID); if (proposal.has("finalConfigTokenDigest") && !proposal.getString("finalConfigTokenDigest").matches("[0-9a-f]{64}")) throw new BindingException(INVALID); JSONObject safe = new JSONObject().put("version", 1).put("computerIdentity", identity).put("logicalDestination", destination).put("source", source); if (proposal.has("finalConfigTokenDigest")) safe.put("finalConfigTokenDigest", proposal.getString("finalConfigTokenDigest")); return safe; } catch (BindingException e) { throw e; } catch (Exception e) { throw new BindingException(INVALID); } }
    /**
     * Builds the owner scope as JSON array text such as ["ns","a1"]. The allowed characters need
     * no escaping, so the same pair always yields the same string. Invalid parts raise
     * ACCOUNT_REQUIRED.
     */
    private static String owner(String namespace, String account) throws BindingException { if (!(namespace != null && namespace.matches("[A-Za-z0-9_-]{1,128}")) || !(account != null && account.matches("[A-Za-z0-9_-]{1,64}"))) throw new BindingException(ACCOUNT_REQUIRED); return new JSONArray().put(namespace).put(account).toString(); }
    /**
     * Produces a comparison key from the identity's four fields that does not depend on key order
     * in the input: [1,"ECDSA-P256-SHA256-DER",deviceId,publicKeySpki]. deviceId must be a
     * lowercase 8-4-4-4-12 hex UUID.
     */
    private static String identityKey(JSONObject identity) throws BindingException { try { exact(identity, "version", "algorithm", "deviceId", "publicKeySpki"); if (!isOne(identity.opt("version")) || !"ECDSA-P256-SHA256-DER".equals(identity.getString("algorithm")) || !identity.getString("deviceId").matches("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}") || !identity.getString("publicKeySpki").matches("[A-Za-z0-9_-]{1,200}")) throw new BindingException(INVALID); return new JSONArray().put(1).put("ECDSA-P256-SHA256-DER").put(identity.getString("deviceId")).put(identity.getString("publicKeySpki")).toString(); } catch (BindingException e) { throw e; } catch (Exception e) { throw new BindingException(INVALID); } }
    /**
     * Builds a comparison key with empty strings for absent optional fields. It does no validation
     * and is applied only to sources already checked.
     */
    private static String sourceKey(JSONObject source) { return new JSONArray().put(source.optString("kind")).put(source.optString("reference", "")).put(source.optString("sourceDigest", "")).toString(); }
    /** Keys ending in "?" are optional; all others must be present and non-null, and no other keys are allowed. */
    private static void exact(JSONObject object, String... allowed) throws BindingException { if (object == null) throw new BindingException(INVALID); Set<String> keys = new HashSet<>(), required = new HashSet<>(); for (String key : allowed) if (key.endsWith("?")) keys.add(key.substring(0, key.length()-1)); else { keys.add(key); required.add(key); } Iterator<String> found = object.keys(); while (found.hasNext()) if (!keys.contains(found.next())) throw new BindingException(INVALID); for (String key : required) if (!object.has(key) || object.isNull(key)) throw new BindingException(INVALID); }
    /**
     * Requires an exact integer 1: 1.0 passes, and 1.5 fails because its double value differs even
     * though longValue is 1.
     */
    private static boolean isOne(Object value) { return value instanceof Number && ((Number) value).longValue() == 1 && ((Number) value).doubleValue() == 1; }
}
