/*
 * Runs the target-device side of a cross-device approval flow: it lists approval requests for this
 * device, signs and sends the local decision, and turns an approved server response into a
 * verified grant that can back a TransferAccess. Three in-memory maps hold pending pins, verified
 * grants and cached transfer accesses, all tied to one attached session and rebuilt from or
 * written back to the Vault. attachSession must succeed before the data-handling calls work. Each
 * network path captures a Session snapshot and rechecks it with requireCurrent after every
 * blocking step, so a logout or a new session in between makes the call fail instead of touching
 * the new state. Read-modify-write sequences on the vault outside session attachment run under
 * vaultIoLock, which is taken before the object monitor whenever both are held.
 */
package top.weldeza.xiangshao.account;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import top.weldeza.xiangshao.device.DeviceGrantVerifier;
import top.weldeza.xiangshao.device.DeviceSigningIdentity;

public final class TargetDeviceApprovalCoordinator {
    /**
     * Carries a machine-readable code as its message. It also carries a retry delay that execute
     * fills in only for rate-limited transport errors; zero means no hint.
     */
    public static final class CoordinatorException extends Exception {
        private final long retryAfterMs;

        public CoordinatorException(String code) { this(code, 0L); }

        public CoordinatorException(String code, long retryAfterMs) {
            super(code);
            this.retryAfterMs = retryAfterMs;
        }

        public long getRetryAfterMs() { return retryAfterMs; }
    }

    /**
     * Produces a short code for logs without echoing free-form messages. A coordinator error whose
     * message is 3 to 64 uppercase letters or underscores is returned as is. When its cause's
     * message looks like a VAULT_ code, that message is appended after a slash, e.g.
     * APPROVAL_VAULT_INVALID/VAULT_GRANTS from a failed loadVault. Any other throwable yields only
     * its simple class name, and null yields the text null.
     */
    public static String diagnosticCode(Throwable error) {
        if (error instanceof CoordinatorException && error.getMessage() != null
                && error.getMessage().matches("[A-Z_]{3,64}")) {
            Throwable cause = error.getCause();
            String causeCode = cause == null ? null : cause.getMessage();
            return causeCode != null && causeCode.matches("VAULT_[A-Z_]{3,32}")
                    ? error.getMessage() + "/" + causeCode
                    : error.getMessage();
        }
        return error == null ? "null" : error.getClass().getSimpleName();
    }

    /**
     * The coordinator treats a null read as an empty store, and each write passes back the whole
     * object it read and modified, so other keys in the store survive.
     */
    public interface Vault {
        JSONObject read() throws Exception;

        void write(JSONObject value) throws Exception;
    }

    /**
     * Every expiry comparison uses this value, in the same millisecond units as the expiresAt
     * fields and the seven-day grace constant.
     */
    public interface Clock {
        long now();
    }

    /**
     * Lets a caller supply the network call directly; the public constructor adapts an
     * AccountTransport to this shape with a method reference.
     */
    public interface Transport {
        JSONObject execute(String action, JSONObject payload, String token,
                           AccountTransport.Cancellation cancellation) throws Exception;
    }

    /**
     * Value handed to callers for display; it holds no keys or grant material, only ids and the
     * expiry.
     */
    public static final class ApprovalRequest {
        public final String approvalRequestId;
        public final String sourceDeviceId;
        public final String displayId;
        public final long expiresAt;

        ApprovalRequest(String id, String source, long expires) {
            approvalRequestId = id;
            sourceDeviceId = source;
            // Takes the last eight characters, so an id ending in abcd1234 shows as ABCD1234. A
            // source shorter than eight characters makes substring throw.
            displayId = source.substring(source.length() - 8).toUpperCase(Locale.US);
            expiresAt = expires;
        }
    }

    /**
     * Source and target descriptors as the server presented them when the request was listed. They
     * are kept so that a later grant is checked against these keys rather than against whatever
     * the grant itself claims.
     */
    private static final class Pin {
        final JSONObject source;
        final JSONObject target;
        final long expiresAt;

        Pin(JSONObject source, JSONObject target, long expiresAt) {
            this.source = source;
            this.target = target;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * A grant that passed signature and binding checks, paired with the binding it was checked
     * against.
     */
    private static final class Verified {
        final JSONObject grant;
        final JSONObject expected;
        final long expiresAt;
        /**
         * Set once the grant has passed its expiry; such an entry can no longer back a transfer
         * and is listed only for recovery.
         */
        boolean recoveryOnly;
        /**
         * Records whether the recoveryOnly flag is already in the vault, so retireExpiredGrants
         * writes only when a flag has changed in memory.
         */
        boolean recoveryPersisted;

        Verified(JSONObject grant, JSONObject expected, long expiresAt) {
            this(grant, expected, expiresAt, false);
        }

        Verified(JSONObject grant, JSONObject expected, long expiresAt, boolean recoveryOnly) {
            this.grant = grant;
            this.expected = expected;
            this.expiresAt = expiresAt;
            this.recoveryOnly = recoveryOnly;
            // A grant created already recovery-only comes from loadVault, which either read the
            // flag from the vault or rewrites the entries with it, so it counts as stored.
            this.recoveryPersisted = recoveryOnly;
        }
    }

    /**
     * Immutable copy of the session fields taken at the start of an operation. requireCurrent
     * compares the generation and cancellation object with the live fields to detect that the
     * session was replaced meanwhile.
     */
    private static final class Session {
        final String token;
        final long expiresAt;
        final AccountTransport.Cancellation cancellation;
        final long generation;

        Session(String token, long expiresAt, AccountTransport.Cancellation cancellation,
                long generation) {
            this.token = token;
            this.expiresAt = expiresAt;
            this.cancellation = cancellation;
            this.generation = generation;
        }
    }

    /**
     * The capability every accepted grant binding must name; DeviceGrantVerifier receives it
     * inside the expected binding.
     */
    private static final String CAPABILITY = "fitness-score-correction-v1";
    private final DeviceSigningIdentity identity;
    private final Transport transport;
    private final Vault vault;
    private final Clock clock;
    /**
     * Key map handed to DeviceGrantVerifier for every grant check, both from the network and from
     * the vault.
     */
    private final Map<String, String> trustedKeys;
    /**
     * Keyed by approvalRequestId; the map is filled by listPending and loadVault, and an entry is
     * removed when its request is accepted, rejected or expired.
     */
    private final Map<String, Pin> pending = new HashMap<>();
    /**
     * Keyed by approvalRequestId and capped at eight entries, matching the limit loadVault accepts
     * from storage.
     */
    private final Map<String, Verified> verified = new HashMap<>();
    /**
     * Keyed by the grant's payload grantId, so repeated transferAccess calls for one grant share
     * one object until it is invalidated.
     */
    private final Map<String, TransferAccess> transferAccesses = new HashMap<>();
    /**
     * Serializes vault read-modify-write sequences so two threads cannot interleave a read and a
     * write and lose each other's changes.
     */
    private final Object vaultIoLock = new Object();
    private String token;
    private String accountId;
    private String workspaceId;
    private long sessionExpiresAt;
    private AccountTransport.Cancellation cancellation;
    /**
     * Incremented on every attach, local invalidation and logout, so snapshots taken before any of
     * these fail requireCurrent even if the same token is attached again.
     */
    private long sessionGeneration;

    /**
     * Rejects missing dependencies and an empty trust-anchor map with IllegalArgumentException. It
     * stores an unmodifiable copy of the keys, so later changes to the caller's map have no
     * effect.
     */
    TargetDeviceApprovalCoordinator(DeviceSigningIdentity identity, Transport transport,
                                    Vault vault, Map<String, String> trustedKeys, Clock clock) {
        if (identity == null || transport == null || vault == null || clock == null) {
            throw new IllegalArgumentException("APPROVAL_INVALID_DEPENDENCY");
        }
        if (trustedKeys == null || trustedKeys.isEmpty()) {
            throw new IllegalArgumentException("APPROVAL_TRUST_ANCHOR_REQUIRED");
        }
        this.identity = identity;
        this.transport = transport;
        this.vault = vault;
        this.trustedKeys = trustedKeys == null ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(trustedKeys));
        this.clock = clock;
    }

    public TargetDeviceApprovalCoordinator(DeviceSigningIdentity identity,
                                           AccountTransport transport, Vault vault,
                                           Map<String, String> trustedKeys, Clock clock) {
        // A null AccountTransport becomes a null Transport and is rejected by the delegated
        // constructor.
        this(identity, transport == null ? null : transport::execute, vault, trustedKeys, clock);
    }

    /**
     * Replaces the current session with the given one, discards all state of the previous session,
     * and reloads grants and pins from the vault. The token must be non-empty, the expiry must lie
     * in the future, and every argument must be non-null. Otherwise the call throws
     * APPROVAL_SESSION_INVALID and leaves the old session untouched.
     */
    public synchronized void attachSession(String newToken, String newAccountId,
                                           String newWorkspaceId, long newExpiresAt,
                                           AccountTransport.Cancellation newCancellation)
            throws CoordinatorException {
        if (newToken == null || newToken.isEmpty() || newAccountId == null
                || newWorkspaceId == null || newExpiresAt <= clock.now()
                || newCancellation == null) {
            throw new CoordinatorException("APPROVAL_SESSION_INVALID");
        }
        token = newToken;
        accountId = newAccountId;
        workspaceId = newWorkspaceId;
        sessionExpiresAt = newExpiresAt;
        cancellation = newCancellation;
        // Cached accesses are invalidated before the maps are cleared, so holders of an old
        // TransferAccess cannot keep using it under the new session.
        invalidateTransferAccesses();
        pending.clear();
        verified.clear();
        // Bumped before loadVault, so any operation still in flight under the previous session
        // fails its next requireCurrent check.
        sessionGeneration++;
        try {
            loadVault();
        } catch (Exception cause) {
            // On a vault error the coordinator is left with no session, so every later call fails
            // requireSession until a successful attach. The vault's own error code is kept as the
            // cause for diagnosticCode.
            clearSession();
            CoordinatorException error = new CoordinatorException("APPROVAL_VAULT_INVALID");
            error.initCause(cause);
            throw error;
        }
    }

    /**
     * Re-attaching the identical session keeps the in-memory maps and only checks that the session
     * is still valid. Any difference in token, ids, expiry or cancellation object goes through a
     * full attachSession. The arguments must be non-null, because they are dereferenced here
     * before attachSession runs its own checks.
     */
    synchronized void restoreSession(String newToken, String newAccountId,
                                     String newWorkspaceId, long newExpiresAt,
                                     AccountTransport.Cancellation newCancellation)
            throws Exception {
        newCancellation.throwIfCancelled();
        if (newToken.equals(token) && newAccountId.equals(accountId)
                && newWorkspaceId.equals(workspaceId)
                && newExpiresAt == sessionExpiresAt
                && newCancellation == cancellation) {
            requireSession();
            return;
        }
        attachSession(newToken, newAccountId, newWorkspaceId, newExpiresAt, newCancellation);
    }

    /**
     * Drops the local session without cancelling the cancellation object, so transport calls
     * already running are not told to stop; they fail afterwards through requireCurrent.
     */
    synchronized void invalidateLocalSession() {
        sessionGeneration++;
        clearSession();
    }

    /**
     * Unlike invalidateLocalSession, this cancels the session's cancellation first, so transport
     * calls already in flight can stop early.
     */
    public synchronized void logout() {
        if (cancellation != null) cancellation.cancel();
        sessionGeneration++;
        clearSession();
    }

    /**
     * Fetches the server's pending requests for this device and validates every field strictly. It
     * stores each request's descriptors as a pin, then persists the pins. Any malformed item
     * rejects the whole response. The returned list reflects the server's answer, while the
     * pending map also keeps older pins that this response did not mention.
     */
    public List<ApprovalRequest> listPending() throws Exception {
        Session session = snapshotSession();
        JSONObject descriptor = localDescriptor();
        JSONObject response = execute(session, "approvalPending",
                new JSONObject().put("targetDeviceId",
                        descriptor.getString("deviceId")));
        // The response must contain exactly one key; an extra field counts as a malformed reply
        // rather than being ignored.
        if (response.length() != 1 || !(response.opt("requests") instanceof JSONArray)) {
            throw new CoordinatorException("APPROVAL_INVALID_RESPONSE");
        }
        JSONArray requests = (JSONArray) response.opt("requests");
        // More than four requests is treated as malformed, which matches the four-pin limit
        // loadVault enforces on stored pending entries.
        if (requests.length() > 4) {
            throw new CoordinatorException("APPROVAL_INVALID_RESPONSE");
        }
        List<ApprovalRequest> result = new ArrayList<>();
        long now = clock.now();
        // Items are collected in a side map first, so a bad item late in the list leaves the
        // pending map unchanged.
        Map<String, Pin> replacements = new HashMap<>();
        for (int i = 0; i < requests.length(); i++) {
            Object item = requests.opt(i);
            if (!(item instanceof JSONObject)) {
                throw new CoordinatorException("APPROVAL_INVALID_RESPONSE");
            }
            JSONObject request = (JSONObject) item;
            if (request.length() != 4
                    || !(request.opt("approvalRequestId") instanceof String)
                    || !(request.opt("sourceDescriptor") instanceof JSONObject)
                    || !(request.opt("targetDescriptor") instanceof JSONObject)
                    || !(request.opt("expiresAt") instanceof Number)) {
                throw new CoordinatorException("APPROVAL_INVALID_RESPONSE");
            }
            JSONObject source = request.optJSONObject("sourceDescriptor");
            JSONObject target = request.optJSONObject("targetDescriptor");
            if (!DeviceSigningIdentity.isValidDescriptor(source)
                    || !DeviceSigningIdentity.isValidDescriptor(target)) {
                throw new CoordinatorException("APPROVAL_INVALID_RESPONSE");
            }
            String id = request.optString("approvalRequestId", null);
            long expires = request.optLong("expiresAt", -1L);
            // A request must not outlive the session, must not come from this device itself, and
            // must name exactly this device's descriptor as target. For example, with a session
            // expiring at 5000, a request expiring at 6000 is rejected.
            if (!uuid(id) || expires <= now || expires > session.expiresAt
                    || descriptor.getString("deviceId").equals(source.optString("deviceId"))
                    || !sameDescriptor(descriptor, target)) {
                throw new CoordinatorException("APPROVAL_INVALID_RESPONSE");
            }
            replacements.put(id, new Pin(source, target, expires));
            result.add(new ApprovalRequest(id, source.optString("deviceId"), expires));
        }
        // The session is rechecked after the network call. putAll adds or overwrites pins but
        // keeps pins absent from this response.
        synchronized (this) {
            requireCurrent(session);
            pending.putAll(replacements);
        }
        // Written outside the monitor; persistPins takes its own snapshot of the pins and rechecks
        // the session after the write.
        persistPins(session);
        return result;
    }

    /**
     * Returns the TransferAccess for a live verified grant, identified by its grantId. A cached
     * access is reused. Otherwise a new access is built whose guard re-verifies, on every use,
     * that the same session and the same Verified object are still current. Recovery-only or
     * expired grants, unknown ids and ids shared by two entries all yield APPROVAL_GRANT_INVALID.
     */
    public TransferAccess transferAccess(String grantId) throws Exception {
        // Runs first, so a grant that has just expired is marked recovery-only and its cached
        // access dropped before the lookup.
        retireExpiredGrants();
        Session session;
        String approvalRequestId;
        Verified invalidated;
        TransferAccess cached;
        synchronized (this) {
            session = snapshotSession();
            if (!uuid(grantId)) {
                throw new CoordinatorException("APPROVAL_GRANT_INVALID");
            }
            approvalRequestId = null;
            // Scans every entry rather than stopping at the first match; a second entry with the
            // same grantId makes the lookup ambiguous and fails.
            for (Map.Entry<String, Verified> entry : verified.entrySet()) {
                if (grantId.equals(entry.getValue().grant.getJSONObject("payload")
                        .getString("grantId"))) {
                    if (approvalRequestId != null) {
                        throw new CoordinatorException("APPROVAL_GRANT_INVALID");
                    }
                    approvalRequestId = entry.getKey();
                }
            }
            if (approvalRequestId == null) {
                throw new CoordinatorException("APPROVAL_GRANT_INVALID");
            }
            invalidated = verified.get(approvalRequestId);
            if (invalidated.recoveryOnly || invalidated.expiresAt <= clock.now()) {
                throw new CoordinatorException("APPROVAL_GRANT_INVALID");
            }
            cached = transferAccesses.get(grantId);
        }
        if (cached != null) {
            // check runs outside the monitor. The cached object was built by an earlier call and
            // carries its own guard.
            cached.check();
            return cached;
        }
        Session expected = session;
        Verified expectedVerified = invalidated;
        String expectedRequest = approvalRequestId;
        // The access expires at the earlier of session and grant expiry; for example, a session
        // ending at 10000 and a grant ending at 9000 give 9000.
        TransferAccess candidate = new TransferAccess(
                invalidated.grant,
                Math.min(session.expiresAt, invalidated.expiresAt),
                action -> {
                    retireExpiredGrants();
                    synchronized (this) {
                        requireCurrent(expected);
                        if (verified.get(expectedRequest) != expectedVerified
                                || expectedVerified.recoveryOnly
                                || expectedVerified.expiresAt <= clock.now()) {
                            throw new CoordinatorException("APPROVAL_GRANT_INVALID");
                        }
                        action.run();
                    }
                });
        // The monitor was released while the candidate was built, so the grant and cache are
        // checked again before publishing.
        synchronized (this) {
            requireCurrent(session);
            if (verified.get(approvalRequestId) != invalidated
                    || invalidated.recoveryOnly
                    || invalidated.expiresAt <= clock.now()) {
                candidate.invalidate();
                throw new CoordinatorException("APPROVAL_GRANT_INVALID");
            }
            cached = transferAccesses.get(grantId);
            if (cached == null) {
                transferAccesses.put(grantId, candidate);
            }
        }
        // Another thread cached an access for this grant first; that one is returned and the local
        // candidate is invalidated so only one stays usable.
        if (cached != null) {
            candidate.invalidate();
            cached.check();
            return cached;
        }
        return candidate;
    }

    /**
     * Resolves a request id to the grantId of its live verified grant and then goes through
     * transferAccess. That second call repeats every check, because the grant can change once the
     * monitor is released here.
     */
    public TransferAccess transferAccessForRequest(String approvalRequestId)
            throws Exception {
        retireExpiredGrants();
        String grantId;
        synchronized (this) {
            snapshotSession();
            if (!uuid(approvalRequestId)) {
                throw new CoordinatorException("APPROVAL_GRANT_INVALID");
            }
            Verified verifiedGrant = verified.get(approvalRequestId);
            if (verifiedGrant == null || verifiedGrant.recoveryOnly
                    || verifiedGrant.expiresAt <= clock.now()) {
                throw new CoordinatorException("APPROVAL_GRANT_INVALID");
            }
            grantId = verifiedGrant.grant.getJSONObject("payload")
                    .getString("grantId");
        }
        return transferAccess(grantId);
    }

    /**
     * Returns a copy of the live, non-recovery grant with the latest expiry, or null when there is
     * none. The copy is made by serializing and reparsing, so changes by the caller do not reach
     * the stored grant. retireExpiredGrants also enforces that a session exists.
     */
    JSONObject latestVerifiedGrant() throws Exception {
        retireExpiredGrants();
        synchronized (this) {
            JSONObject newest = null;
            long newestExpiresAt = Long.MIN_VALUE;
            for (Map.Entry<String, Verified> entry : this.verified.entrySet()) {
                if (!entry.getValue().recoveryOnly
                        && entry.getValue().expiresAt > clock.now()
                        && entry.getValue().expiresAt > newestExpiresAt) {
                    newest = entry.getValue().grant;
                    newestExpiresAt = entry.getValue().expiresAt;
                }
            }
            return newest == null ? null
                    : new JSONObject(newest.toString());
        }
    }

    /**
     * Lists the in-memory pins without a network call, keeping only those that expire no later
     * than the session. It does not compare pin expiry with the clock.
     */
    public synchronized List<ApprovalRequest> listRememberedRequests()
            throws CoordinatorException {
        requireSession();
        List<ApprovalRequest> result = new ArrayList<>();
        for (java.util.Map.Entry<String, Pin> entry : pending.entrySet()) {
            Pin pin = entry.getValue();
            if (pin.expiresAt <= sessionExpiresAt) {
                result.add(new ApprovalRequest(entry.getKey(),
                        pin.source.optString("deviceId"), pin.expiresAt));
            }
        }
        return result;
    }

    /**
     * Lists verified grants that can still back a transfer, after retiring any that have just
     * expired.
     */
    public List<ApprovalRequest> listVerifiedRequests() throws CoordinatorException {
        retireExpiredGrants();
        synchronized (this) {
            requireSession();
            List<ApprovalRequest> result = new ArrayList<>();
            for (Map.Entry<String, Verified> entry : verified.entrySet()) {
                Verified value = entry.getValue();
                if (!value.recoveryOnly && value.expiresAt > clock.now()) {
                    result.add(new ApprovalRequest(entry.getKey(),
                            value.expected.optString("sourceDeviceId"),
                            value.expiresAt));
                }
            }
            return result;
        }
    }

    /**
     * Lists recovery-only grants still within the seven-day window in which a status query can
     * replace them with a new grant.
     */
    public List<ApprovalRequest> listRecoverableRequests()
            throws CoordinatorException {
        retireExpiredGrants();
        synchronized (this) {
            requireSession();
            List<ApprovalRequest> result = new ArrayList<>();
            for (Map.Entry<String, Verified> entry : verified.entrySet()) {
                Verified value = entry.getValue();
                if (recoverable(value)) {
                    result.add(new ApprovalRequest(entry.getKey(),
                            value.expected.optString("sourceDeviceId"),
                            value.expiresAt));
                }
            }
            return result;
        }
    }

    /**
     * Answers a pinned request. The steps are: fetch a challenge, check that it belongs to this
     * request and ends within the pin's lifetime, sign its nonce with the device key, and send the
     * decision. The server's status is then queried to learn the real outcome. A reply lost in
     * transport is tolerated because that status decides; a received reply that disagrees with the
     * status is reported as an invalid response.
     */
    public void respond(String approvalRequestId, String decision) throws Exception {
        Session session = snapshotSession();
        if (!uuid(approvalRequestId)
                || (!"approve".equals(decision) && !"reject".equals(decision))) {
            throw new CoordinatorException("APPROVAL_INVALID_REQUEST");
        }
        final Pin pin;
        synchronized (this) {
            requireCurrent(session);
            pin = pending.get(approvalRequestId);
        }
        // A pin missing from memory, for example after a new session was attached, cannot be
        // answered even if the server still lists it.
        if (pin == null || pin.expiresAt <= clock.now()) {
            throw new CoordinatorException("APPROVAL_NOT_PENDING");
        }
        JSONObject challenge = execute(session, "approvalRespondChallenge",
                new JSONObject()
                .put("approvalRequestId", approvalRequestId)
                .put("targetDeviceId", localId()));
        String nonce = string(challenge, "nonce");
        long expires = number(challenge, "expiresAt");
        // The challenge must have exactly three keys and cannot outlive the pin. With a pin
        // expiring at 8000, a challenge expiring at 9000 is rejected.
        if (challenge.length() != 3
                || !approvalRequestId.equals(string(challenge, "approvalRequestId"))
                || !canonicalNonce(nonce) || expires <= clock.now()
                || expires > pin.expiresAt) {
            throw new CoordinatorException("APPROVAL_INVALID_RESPONSE");
        }
        JSONObject proof;
        try {
            proof = identity.signChallenge(nonce);
        } catch (Exception cause) {
            // The signing error is not attached as a cause; only the code reaches the caller.
            throw new CoordinatorException("APPROVAL_SIGN_FAILED");
        }
        JSONObject terminal = null;
        try {
            terminal = execute(session, "approvalRespond",
                    new JSONObject()
                    .put("approvalRequestId", approvalRequestId)
                    .put("proof", proof)
                    .put("decision", decision));
            // Approve expects targetApproved and reject expects rejected as the single status
            // field of the reply.
            String expected = "approve".equals(decision) ? "targetApproved" : "rejected";
            if (terminal.length() != 1 || !expected.equals(string(terminal, "status"))) {
                throw new CoordinatorException("APPROVAL_INVALID_RESPONSE");
            }
        } catch (CoordinatorException error) {
            // A lost reply is tolerated; the status query below decides the outcome.
            if (!"APPROVAL_TRANSPORT_FAILED".equals(error.getMessage())) throw error;
        }
        // Asked even when the reply looked right, because acceptStatus needs the full status
        // shape, including any grant, to store an approval.
        JSONObject status = execute(session, "approvalStatus",
                new JSONObject().put("approvalRequestId", approvalRequestId).put("deviceId", localId()));
        String currentStatus = validateStatusShape(status);
        // A rejection not reflected in the status is an invalid response when the server did
        // reply. When the reply was lost, it is reported as a transport failure so the caller can
        // retry.
        if ("reject".equals(decision) && !"rejected".equals(currentStatus)) {
            if (terminal != null) throw new CoordinatorException("APPROVAL_INVALID_RESPONSE");
            throw new CoordinatorException("APPROVAL_TRANSPORT_FAILED");
        }
        // Approval may already have progressed to approved when the source side has finished too,
        // and then the status carries the grant.
        if ("approve".equals(decision) && !"targetApproved".equals(currentStatus)
                && !"approved".equals(currentStatus)) {
            if (terminal != null) throw new CoordinatorException("APPROVAL_INVALID_RESPONSE");
            throw new CoordinatorException("APPROVAL_TRANSPORT_FAILED");
        }
        // With no expected grant, acceptStatus stores a new grant for approved and removes the
        // pin. For targetApproved it only validates the shape.
        acceptStatus(session, approvalRequestId, pin, status, null);
        // The pin is removed here only on rejection; an approval keeps it while the source side is
        // still pending, and acceptStatus drops it once approved.
        if ("rejected".equals(currentStatus)) {
            synchronized (this) {
                requireCurrent(session);
                pending.remove(approvalRequestId);
            }
        }
        if ("rejected".equals(currentStatus)) persistPins(session);
    }

    /**
     * Asks the server to revoke a device. It then removes every verified grant bound to that
     * device as source, first from the vault and then from memory. The network call comes first,
     * so a failed revoke leaves the local grants in place.
     */
    public void revoke(String deviceId) throws Exception {
        Session session = snapshotSession();
        if (!uuid(deviceId)) throw new CoordinatorException("APPROVAL_INVALID_REQUEST");
        synchronized (this) {
            requireCurrent(session);
        }
        execute(session, "deviceRevoke",
                new JSONObject().put("deviceId", deviceId));
        // Vault lock before monitor, the same order as retireExpiredGrants and acceptStatus, so
        // the two locks cannot deadlock.
        synchronized (vaultIoLock) {
            JSONObject newVault = vault.read();
            if (newVault == null) newVault = new JSONObject();
            synchronized (this) {
                requireCurrent(session);
                JSONArray newGrants = newVault.optJSONArray("verifiedGrants");
                if (newGrants != null) {
                    JSONArray filtered = new JSONArray();
                    for (int i = 0; i < newGrants.length(); i++) {
                        JSONObject item = newGrants.optJSONObject(i);
                        String source = item != null && item.optJSONObject("expected") != null
                                ? item.optJSONObject("expected").optString("sourceDeviceId") : null;
                        // Entries whose expected binding names a different source, or that have no
                        // binding, are kept.
                        if (!deviceId.equals(source)) filtered.put(item);
                    }
                    newVault.put("verifiedGrants", filtered);
                }
                // Refreshes the stored pending list from memory in the same write.
                new JSONObject(newVault.put("pending", pinsJson(null)).toString());
            }
            vault.write(newVault);
            synchronized (this) {
                requireCurrent(session);
                // Memory is changed only after the vault write succeeded, so a failed write leaves
                // both sides holding the grant.
                verified.keySet().removeIf(key -> deviceId.equals(
                        verified.get(key).expected.optString("sourceDeviceId")));
                // Every cached access is invalidated, not only those of the revoked device; the
                // remaining grants can get new accesses on request.
                invalidateTransferAccesses();
            }
        }
    }

    /**
     * Reports a request's state. A live local grant answers without a network call. Otherwise the
     * server's status is fetched, and an approval is stored as a new grant or as the replacement
     * of a recoverable one. Rejected and expired requests lose their pin. The returned object
     * never contains the grant itself.
     */
    public JSONObject status(String approvalRequestId) throws Exception {
        retireExpiredGrants();
        Session session = snapshotSession();
        if (!uuid(approvalRequestId)) throw new CoordinatorException("APPROVAL_INVALID_REQUEST");
        synchronized (this) {
            Verified current = verified.get(approvalRequestId);
            if (current != null && !current.recoveryOnly
                    && current.expiresAt > clock.now()) {
                return new JSONObject()
                        .put("approvalRequestId", approvalRequestId)
                        .put("status", "approved")
                        .put("expiresAt", current.expiresAt)
                        .put("connected", true);
            }
        }
        JSONObject response = execute(session, "approvalStatus",
                new JSONObject().put("approvalRequestId", approvalRequestId).put("deviceId", localId()));
        // The shape is validated before any field is used, so approved always comes with a grant
        // object and other states with JSON null.
        String state = validateStatusShape(response);
        long expiresAt = number(response, "expiresAt");
        JSONObject safeStatus = new JSONObject()
                .put("approvalRequestId", approvalRequestId)
                .put("status", state).put("expiresAt", expiresAt);
        if ("approved".equals(state)) {
            final Verified expected;
            final Pin pin;
            synchronized (this) {
                requireCurrent(session);
                // Checked again after the network call, because another thread may have accepted
                // the same grant meanwhile; in that case its result is returned unchanged.
                Verified current = verified.get(approvalRequestId);
                if (current != null && !current.recoveryOnly
                        && current.expiresAt > clock.now()) {
                    return new JSONObject()
                            .put("approvalRequestId", approvalRequestId)
                            .put("status", "approved")
                            .put("expiresAt", current.expiresAt)
                            .put("connected", true);
                }
                // An entry that is neither live nor inside the seven-day recovery window cannot be
                // replaced through this path.
                if (current != null && !recoverable(current))
                    throw new CoordinatorException("APPROVAL_GRANT_UNAVAILABLE");
                expected = current;
                // A recoverable grant lost its pin when it was first accepted, so the pin is
                // rebuilt from the stored binding's ids and keys. A new request still needs the
                // pin that listPending stored.
                pin = current == null
                        ? pending.get(approvalRequestId)
                        : new Pin(descriptor(current.expected, "sourceDeviceId", "sourcePublicKeySpki"),
                        descriptor(current.expected, "targetDeviceId", "targetPublicKeySpki"),
                        current.expiresAt);
            }
            if (pin == null) throw new CoordinatorException("APPROVAL_GRANT_UNAVAILABLE");
            if (expected != null) {
                // A recovered grant must be replaced by a new, later-expiring one.
                JSONObject expectedPayload = expected.grant.getJSONObject("payload");
                JSONObject candidatePayload = response.getJSONObject("grant").optJSONObject("payload");
                // The new grant must have a different grantId and a strictly later expiry. For
                // example, a stored grant ending at 5000 is not replaced by one ending at 5000.
                if (candidatePayload == null
                        || expectedPayload.getString("grantId").equals(candidatePayload.optString("grantId"))
                        || candidatePayload.optLong("expiresAt", -1L) <= expected.expiresAt)
                    throw new CoordinatorException("APPROVAL_GRANT_INVALID");
            }
            acceptStatus(session, approvalRequestId, pin, response, expected);
            safeStatus.put("connected", true);
            return safeStatus;
        }
        // Only final states drop the pin; pending and targetApproved keep it for later queries.
        if ("rejected".equals(state) || "expired".equals(state)) {
            synchronized (this) {
                requireCurrent(session);
                pending.remove(approvalRequestId);
            }
            persistPins(session);
        }
        return safeStatus;
    }

    /**
     * Stores an approved grant after full verification, or checks that any other state is one of
     * the known ones. For approval, the vault and memory are updated as a compare-and-set against
     * expected: the previous Verified for a replacement, or null for a first grant. Any change by
     * another thread or session meanwhile makes the call fail instead of overwriting.
     */
    private void acceptStatus(Session session, String approvalRequestId, Pin pin, JSONObject response,
                              Verified expected) throws Exception {
        String state = string(response, "status");
        // expiresAt is checked to be numeric before it is compared with the grant payload below.
        if (!response.has("expiresAt") || !(response.opt("expiresAt") instanceof Number)) {
            throw new CoordinatorException("APPROVAL_INVALID_RESPONSE");
        }
        if ("approved".equals(state)) {
            Object object = response.opt("grant");
            if (!(object instanceof JSONObject)) {
                throw new CoordinatorException("APPROVAL_GRANT_INVALID");
            }
            JSONObject grant = (JSONObject) object;
            // The binding uses the pinned descriptors, not fields from the grant, so
            // DeviceGrantVerifier can match the grant against keys this device saw before
            // approval. The target key comes from the pin, which listPending required to equal the
            // local descriptor.
            JSONObject expectedBinding = new JSONObject()
                    .put("accountId", accountId).put("workspaceId", workspaceId)
                    .put("sourceDeviceId", pin.source.optString("deviceId"))
                    .put("targetDeviceId", localId())
                    .put("sourcePublicKeySpki", pin.source.optString("publicKeySpki"))
                    .put("targetPublicKeySpki", pin.target.optString("publicKeySpki"))
                    .put("capability", CAPABILITY);
            JSONObject payload = grant.optJSONObject("payload");
            // Different defaults, -1 for the response and -2 for the payload, make a missing
            // expiresAt on both sides a mismatch rather than a match.
            if (payload == null
                    || !payload.optString("approvalRequestId", "").equals(approvalRequestId)
                    || response.optLong("expiresAt", -1L) != payload.optLong("expiresAt", -2L)
                    || !DeviceGrantVerifier.verify(grant, trustedKeys, expectedBinding,
                    clock.now())) {
                throw new CoordinatorException("APPROVAL_GRANT_INVALID");
            }
            JSONObject newVault;
            final JSONArray replaced;
            final String replacementHash;
            try {
                synchronized (vaultIoLock) {
                    newVault = vault.read();
                    if (newVault == null) newVault = new JSONObject();
                    synchronized (this) {
                        requireCurrent(session);
                        // Identity comparison: for a first grant, no entry may exist; for a
                        // replacement, the exact object read earlier must still be in the map.
                        if (verified.get(approvalRequestId) != expected) {
                            throw new CoordinatorException("APPROVAL_GRANT_INVALID");
                        }
                        JSONArray currentGrants = newVault.optJSONArray("verifiedGrants");
                        // The vault must agree with memory. A first grant must not already be
                        // stored, and a replacement requires the stored copy to be the grant being
                        // replaced.
                        if (expected == null ? hasRequest(currentGrants, approvalRequestId)
                                : !matchesGrant(currentGrants, approvalRequestId,
                                expected.grant)) {
                            throw new CoordinatorException("APPROVAL_GRANT_INVALID");
                        }
                        // Replacing an existing id does not count against the eight-entry cap;
                        // only a new id does.
                        if (verified.size() >= 8
                                && !verified.containsKey(approvalRequestId)) {
                            throw new CoordinatorException("APPROVAL_GRANT_LIMIT");
                        }
                        replacementHash = sessionHash();
                        // The list is rebuilt from the in-memory entries minus this id, and the
                        // new grant is appended without a recoveryOnly flag.
                        replaced = verifiedJson(approvalRequestId, grant, expectedBinding);
                        // The older single-grant keys are dropped so loadVault does not convert
                        // them back into an entry.
                        newVault.remove("verifiedGrant");
                        newVault.remove("verifiedExpected");
                        newVault.put("verifiedGrants", replaced)
                                .put("sessionHash", replacementHash)
                                .put("pending", pinsJson(approvalRequestId));
                    }
                    // The vault is written before memory is published; if publication then fails,
                    // the block below reverts the stored grant.
                    vault.write(newVault);
                    try {
                        synchronized (this) {
                            requireCurrent(session);
                            pending.remove(approvalRequestId);
                            invalidateTransferAccesses();
                            // Expiry comes from the payload, which was checked above to equal the
                            // response's expiresAt.
                            verified.put(approvalRequestId, new Verified(grant,
                                    expectedBinding, number(grant.getJSONObject("payload"), "expiresAt")));
                        }
                    } catch (CoordinatorException publicationError) {
                        // The session changed after the vault write; undo the stored grant
                        // unless the new session already holds this exact grant.
                        boolean sessionChanged;
                        boolean exactPublishedGrant;
                        synchronized (this) {
                            // A session counts as changed only if a new one is attached; after a
                            // logout the token is null, so the grant is simply rolled back.
                            sessionChanged = token != null
                                    && sessionGeneration != session.generation;
                            Verified currentVerified = verified.get(approvalRequestId);
                            // A new session may already have loaded this exact grant from the
                            // vault; in that case rolling back would remove a grant it is using.
                            exactPublishedGrant = sessionChanged
                                    && currentVerified != null
                                    && grant.optString("signature").equals(
                                    currentVerified.grant.optString("signature"));
                        }
                        if (!exactPublishedGrant) {
                            JSONObject rollbackVault = vault.read();
                            if (rollbackVault == null) rollbackVault = new JSONObject();
                            JSONArray currentGrants = rollbackVault.optJSONArray("verifiedGrants");
                            // The rollback happens only while the vault still holds this grant, so
                            // changes written by others since then are not overwritten.
                            if (currentGrants != null
                                    && matchesGrant(currentGrants, approvalRequestId, grant)) {
                                // Puts the previous grant back for a replacement, or drops the
                                // entry for a first grant.
                                rollbackVault.put("verifiedGrants",
                                        restoreVerified(currentGrants, approvalRequestId, expected));
                                // The pin list is cleared only when it still carries this write's
                                // session hash and no new session took over.
                                if (!sessionChanged
                                        && replacementHash.equals(rollbackVault.optString("sessionHash"))) {
                                    rollbackVault.remove("sessionHash");
                                    rollbackVault.remove("pending");
                                }
                                vault.write(rollbackVault);
                            }
                        }
                        throw publicationError;
                    }
                }
            } catch (CoordinatorException error) {
                throw error;
            } catch (Exception cause) {
                // Read, write and JSON failures lose their cause and surface as a single code.
                throw new CoordinatorException("APPROVAL_VAULT_WRITE_FAILED");
            }
        } else if (!"pending".equals(state) && !"targetApproved".equals(state)
                && !"rejected".equals(state) && !"expired".equals(state)) {
            throw new CoordinatorException("APPROVAL_INVALID_RESPONSE");
        }
    }

    /**
     * Sends one request with the snapshot's token and cancellation, then maps the outcome to
     * coordinator codes. The session is checked before and after the call, so a reply that arrives
     * after a logout is discarded rather than returned.
     */
    private JSONObject execute(Session session, String action, JSONObject payload)
            throws CoordinatorException {
        synchronized (this) {
            requireCurrent(session);
        }
        try {
            JSONObject result = transport.execute(action, payload, session.token,
                    session.cancellation);
            // This check sits inside the try block, so a session change detected here is caught by
            // the final handler and reported as APPROVAL_TRANSPORT_FAILED.
            synchronized (this) {
                requireCurrent(session);
                return result;
            }
        } catch (AccountTransport.TransportException error) {
            // On a transport error a stale session is reported first, as APPROVAL_SESSION_EXPIRED,
            // before the error code is mapped.
            synchronized (this) {
                requireCurrent(session);
            }
            // Only a rate-limit error carries a retry delay forward; membership errors keep their
            // own codes and every other failure becomes APPROVAL_TRANSPORT_FAILED.
            if ("TRANSPORT_RATE_LIMITED".equals(error.getCode())) {
                throw new CoordinatorException("APPROVAL_RATE_LIMITED",
                        error.getRetryAfterMs());
            }
            if ("WORKBENCH_MEMBERSHIP_REQUIRED".equals(error.getCode())) {
                throw new CoordinatorException("APPROVAL_MEMBERSHIP_REQUIRED");
            }
            if ("WORKBENCH_MEMBERSHIP_UNAVAILABLE".equals(error.getCode())) {
                throw new CoordinatorException("APPROVAL_MEMBERSHIP_UNAVAILABLE");
            }
            throw new CoordinatorException("APPROVAL_TRANSPORT_FAILED");
        } catch (Exception cause) {
            throw new CoordinatorException("APPROVAL_TRANSPORT_FAILED");
        }
    }

    /**
     * Fails when no session is attached, when it has expired by the clock, or when its
     * cancellation has fired. All three give the same code, so callers cannot tell them apart.
     */
    private void requireSession() throws CoordinatorException {
        if (token == null || cancellation == null || sessionExpiresAt <= clock.now()) {
            throw new CoordinatorException("APPROVAL_SESSION_EXPIRED");
        }
        try {
            cancellation.throwIfCancelled();
        } catch (Exception error) {
            throw new CoordinatorException("APPROVAL_SESSION_EXPIRED");
        }
    }

    /**
     * Identity failures of any kind become APPROVAL_IDENTITY_FAILED, and the cause is not kept.
     */
    private String localId() throws CoordinatorException {
        try {
            return identity.getOrCreateDescriptor().getString("deviceId");
        } catch (Exception error) {
            throw new CoordinatorException("APPROVAL_IDENTITY_FAILED");
        }
    }

    private JSONObject localDescriptor() throws CoordinatorException {
        try {
            return identity.getOrCreateDescriptor();
        } catch (Exception error) {
            throw new CoordinatorException("APPROVAL_IDENTITY_FAILED");
        }
    }

    /**
     * Each cached access is invalidated before the map is cleared, so copies held by callers stop
     * working as well.
     */
    private void invalidateTransferAccesses() {
        for (TransferAccess access : transferAccesses.values()) access.invalidate();
        transferAccesses.clear();
    }

    /**
     * Leaves sessionGeneration unchanged; each caller bumps it itself where in-flight snapshots
     * must be invalidated.
     */
    private void clearSession() {
        invalidateTransferAccesses();
        token = null;
        accountId = null;
        workspaceId = null;
        sessionExpiresAt = 0L;
        cancellation = null;
        pending.clear();
        verified.clear();
    }

    /**
     * Rebuilds the verified and pending maps from the vault for the session just attached. It
     * throws IllegalArgumentException with a VAULT_ code on any malformed entry, which
     * attachSession wraps. Grants must bind to this session's account and workspace and to the
     * local device. Old grants are dropped or downgraded and written back. Pending pins are loaded
     * only when the stored session hash matches the current session.
     */
    private void loadVault() throws Exception {
        JSONObject data = vault.read();
        if (data == null) return;
        JSONArray savedGrants = data.optJSONArray("verifiedGrants");
        // A verifiedGrants key that is present but not an array is an error rather than an empty
        // list.
        if (data.has("verifiedGrants") && savedGrants == null) {
            throw new IllegalArgumentException("VAULT_GRANTS");
        }
        // Converts the older single-grant layout into a one-entry list; both keys must be objects,
        // or the vault is rejected.
        if (savedGrants == null && (data.has("verifiedGrant") || data.has("verifiedExpected"))) {
            if (!(data.opt("verifiedGrant") instanceof JSONObject)
                    || !(data.opt("verifiedExpected") instanceof JSONObject)) {
                throw new IllegalArgumentException("VAULT_GRANTS");
            }
            savedGrants = new JSONArray().put(new JSONObject()
                    .put("approvalRequestId", data.getJSONObject("verifiedGrant")
                            .getJSONObject("payload").opt("approvalRequestId"))
                    .put("grant", data.getJSONObject("verifiedGrant"))
                    .put("expected", data.getJSONObject("verifiedExpected")));
        }
        if (savedGrants != null) {
            // More than eight entries is rejected, matching the cap acceptStatus enforces when
            // adding a grant.
            if (savedGrants.length() > 8) {
                throw new IllegalArgumentException("VAULT_GRANTS");
            }
            JSONObject target = localDescriptor();
            boolean rewriteGrants = false;
            for (int i = 0; i < savedGrants.length(); i++) {
                JSONObject item = savedGrants.optJSONObject(i);
                // An entry has three keys, or four when the fourth is a true recoveryOnly flag,
                // which is checked below.
                if (item == null || (item.length() != 3 && item.length() != 4)
                        || !(item.opt("approvalRequestId") instanceof String)
                        || !(item.opt("grant") instanceof JSONObject)
                        || !(item.opt("expected") instanceof JSONObject)) {
                    throw new IllegalArgumentException("VAULT_GRANTS");
                }
                String requestId = item.getString("approvalRequestId");
                JSONObject grant = item.getJSONObject("grant");
                JSONObject expected = item.getJSONObject("expected");
                JSONObject payload = grant.optJSONObject("payload");
                if (!uuid(requestId) || payload == null
                        || !requestId.equals(payload.opt("approvalRequestId"))
                        || !accountId.equals(exactStoredString(expected, "accountId"))
                        || !workspaceId.equals(exactStoredString(expected, "workspaceId"))
                        || !target.getString("deviceId").equals(exactStoredString(expected, "targetDeviceId"))
                        || !target.getString("publicKeySpki").equals(exactStoredString(expected, "targetPublicKeySpki"))) {
                    throw new IllegalArgumentException("VAULT_GRANTS");
                }
                Object issuedValue = payload.opt("issuedAt");
                Object expiresValue = payload.opt("expiresAt");
                if (!(issuedValue instanceof Number) || !(expiresValue instanceof Number)) {
                    throw new IllegalArgumentException("VAULT_GRANTS");
                }
                long issuedAt = ((Number) issuedValue).longValue();
                long expiresAt = ((Number) expiresValue).longValue();
                // Expired grants are still checked as of their issue time.
                long verificationTime = clock.now() < expiresAt ? clock.now() : issuedAt;
                // For example, a grant issued at 1000 and expiring at 2000 is verified as of 1000
                // when loaded at 5000.
                if (!DeviceGrantVerifier.verify(grant, trustedKeys, expected, verificationTime)) {
                    throw new IllegalArgumentException("VAULT_GRANTS");
                }
                boolean recoveryOnly = item.has("recoveryOnly");
                // A fourth key other than recoveryOnly, or a recoveryOnly value other than true,
                // rejects the vault.
                if ((item.length() == 4 && !recoveryOnly)
                        || (recoveryOnly && !Boolean.TRUE.equals(item.opt("recoveryOnly")))) {
                    throw new IllegalArgumentException("VAULT_GRANTS");
                }
                // Grants more than seven days past expiry are dropped, and the rewrite flag causes
                // them to be removed from the store.
                if (expiresAt <= clock.now()
                        && clock.now() - expiresAt > 7L * 24L * 60L * 60L * 1000L) {
                    rewriteGrants = true;
                    continue;
                }
                // An expired but recent grant is loaded as recovery-only and written back with
                // that flag, which is why the Verified constructor treats it as persisted.
                if (expiresAt <= clock.now() && !recoveryOnly) {
                    recoveryOnly = true;
                    rewriteGrants = true;
                }
                // Two entries with the same request id reject the whole vault.
                if (verified.put(requestId,
                        new Verified(grant, expected, expiresAt, recoveryOnly)) != null) {
                    throw new IllegalArgumentException("VAULT_GRANTS");
                }
            }
            // The list is rewritten from the in-memory map, which now holds every kept entry with
            // its recoveryOnly flag and none of the dropped ones.
            if (rewriteGrants || data.has("verifiedGrant")) {
                data.remove("verifiedGrant");
                data.remove("verifiedExpected");
                data.put("verifiedGrants", verifiedJson(null, null, null));
                vault.write(data);
            }
        }
        Object savedHash = data.opt("sessionHash");
        if (savedHash != null && !(savedHash instanceof String)) {
            throw new IllegalArgumentException("VAULT_SESSION");
        }
        // Pending pins written under a different token, account or workspace, or with no session
        // hash, are discarded from the store, and no pins are loaded.
        if (savedHash == null ? data.has("pending") : !savedHash.equals(sessionHash())) {
            data.remove("sessionHash");
            data.remove("pending");
            vault.write(data);
            return;
        }
        Object savedPending = data.opt("pending");
        if (savedPending != null) {
            // More than four pins is rejected, matching the four requests listPending accepts.
            if (!(savedPending instanceof JSONArray) || ((JSONArray) savedPending).length() > 4) {
                throw new IllegalArgumentException("VAULT_PENDING");
            }
            JSONArray pins = (JSONArray) savedPending;
            for (int i = 0; i < pins.length(); i++) {
                JSONObject item = pins.optJSONObject(i);
                if (item == null || item.length() != 4
                        || !(item.opt("approvalRequestId") instanceof String)
                        || !(item.opt("sourceDescriptor") instanceof JSONObject)
                        || !(item.opt("targetDescriptor") instanceof JSONObject)
                        || !(item.opt("expiresAt") instanceof Number)
                        || !uuid(item.optString("approvalRequestId"))
                        || !DeviceSigningIdentity.isValidDescriptor(item.optJSONObject("sourceDescriptor"))
                        || !DeviceSigningIdentity.isValidDescriptor(item.optJSONObject("targetDescriptor"))) {
                    throw new IllegalArgumentException("VAULT_PENDING");
                }
                JSONObject target = localDescriptor();
                JSONObject source = item.optJSONObject("sourceDescriptor");
                JSONObject expectedTarget = item.optJSONObject("targetDescriptor");
                long expires = item.optLong("expiresAt", -1L);
                // A pin may not outlive the session, may not come from this device itself, and
                // must target exactly the local descriptor, like the checks in listPending.
                if (expires < 0L
                        || expires > sessionExpiresAt
                        || target.getString("deviceId").equals(source.getString("deviceId"))
                        || !sameDescriptor(target, expectedTarget)) {
                    throw new IllegalArgumentException("VAULT_PENDING");
                }
                pending.put(item.optString("approvalRequestId"), new Pin(
                        item.optJSONObject("sourceDescriptor"),
                        item.optJSONObject("targetDescriptor"), expires));
            }
        }
    }

    /**
     * Writes the current pins and the session hash to the vault. The pins are snapshotted under
     * the monitor and written under the vault lock. If the session changed while writing, both
     * keys are removed again, so a newer session never loads pins written for an older one.
     */
    private void persistPins(Session session) throws CoordinatorException {
        try {
            String newSessionHash;
            JSONArray newPending;
            synchronized (this) {
                requireCurrent(session);
                newSessionHash = sessionHash();
                newPending = pinsJson(null);
            }
            synchronized (vaultIoLock) {
                JSONObject data = vault.read();
                if (data == null) data = new JSONObject();
                data.put("sessionHash", newSessionHash).put("pending", newPending);
                vault.write(data);
                try {
                    synchronized (this) {
                        requireCurrent(session);
                    }
                } catch (CoordinatorException ownershipError) {
                    JSONObject rollbackVault = vault.read();
                    if (rollbackVault == null) rollbackVault = new JSONObject();
                    // Both keys are removed whatever their current contents; the new session
                    // reloads its own pins through its own calls.
                    rollbackVault.remove("sessionHash");
                    rollbackVault.remove("pending");
                    vault.write(rollbackVault);
                    throw ownershipError;
                }
            }
        } catch (CoordinatorException error) {
            throw error;
        } catch (Exception cause) {
            throw new CoordinatorException("APPROVAL_VAULT_WRITE_FAILED");
        }
    }

    /**
     * Serializes the pending map, skipping one request id; null skips none.
     */
    private JSONArray pinsJson(String exceptRequestId) throws Exception {
        JSONArray items = new JSONArray();
        for (Map.Entry<String, Pin> entry : pending.entrySet()) {
            if (entry.getKey().equals(exceptRequestId)) continue;
            items.put(new JSONObject()
                    .put("approvalRequestId", entry.getKey())
                    .put("sourceDescriptor", entry.getValue().source)
                    .put("targetDescriptor", entry.getValue().target)
                    .put("expiresAt", entry.getValue().expiresAt));
        }
        return items;
    }

    /**
     * Serializes the verified map with each recoveryOnly flag. An entry with addRequestId is left
     * out and replaced by a fresh entry from the given grant and binding; a null id appends
     * nothing.
     */
    private JSONArray verifiedJson(String addRequestId, JSONObject addGrant,
                                   JSONObject addExpected) throws Exception {
        JSONArray items = new JSONArray();
        for (Map.Entry<String, Verified> entry : verified.entrySet()) {
            if (entry.getKey().equals(addRequestId)) continue;
            JSONObject item = new JSONObject()
                    .put("approvalRequestId", entry.getKey())
                    .put("grant", entry.getValue().grant)
                    .put("expected", entry.getValue().expected);
            if (entry.getValue().recoveryOnly) item.put("recoveryOnly", true);
            items.put(item);
        }
        if (addRequestId != null) {
            items.put(new JSONObject()
                    .put("approvalRequestId", addRequestId)
                    .put("grant", addGrant)
                    .put("expected", addExpected));
        }
        return items;
    }

    /**
     * True when any entry in the stored list carries the request id; a null list counts as empty.
     */
    private static boolean hasRequest(JSONArray grants, String requestId) {
        if (grants == null) return false;
        for (int i = 0; i < grants.length(); i++) {
            JSONObject item = grants.optJSONObject(i);
            if (item != null && requestId.equals(item.optString("approvalRequestId"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first entry with the request id and a grant object decides. It matches only when both
     * signature and grantId equal those of the given grant, and a null list never matches.
     */
    private static boolean matchesGrant(JSONArray grants, String requestId,
                                        JSONObject grant) throws Exception {
        if (grants == null) return false;
        for (int i = 0; i < grants.length(); i++) {
            JSONObject item = grants.optJSONObject(i);
            JSONObject stored = item == null ? null : item.optJSONObject("grant");
            if (item == null || !requestId.equals(item.optString("approvalRequestId"))
                    || stored == null) {
                continue;
            }
            return grant.optString("signature").equals(stored.optString("signature"))
                    && grant.getJSONObject("payload").getString("grantId")
                    .equals(stored.getJSONObject("payload").optString("grantId"));
        }
        return false;
    }

    /**
     * Returns the list with the entry for requestId put back to previous, keeping its recoveryOnly
     * flag. When previous is null the entry is dropped; other entries, even null ones, are kept in
     * place.
     */
    private static JSONArray restoreVerified(JSONArray grants, String requestId,
                                             Verified previous) throws Exception {
        JSONArray restored = new JSONArray();
        for (int i = 0; i < grants.length(); i++) {
            JSONObject item = grants.optJSONObject(i);
            if (item == null || !requestId.equals(item.optString("approvalRequestId"))) {
                restored.put(item);
            } else if (previous != null) {
                JSONObject previousJson = new JSONObject()
                        .put("approvalRequestId", requestId)
                        .put("grant", previous.grant)
                        .put("expected", previous.expected);
                if (previous.recoveryOnly) previousJson.put("recoveryOnly", true);
                restored.put(previousJson);
            }
        }
        return restored;
    }

    /**
     * Checks the session and copies its fields atomically under the monitor, so the snapshot never
     * mixes fields of two sessions.
     */
    private synchronized Session snapshotSession() throws CoordinatorException {
        requireSession();
        return new Session(token, sessionExpiresAt, cancellation, sessionGeneration);
    }

    /**
     * Callers hold the monitor, because the live fields are read here. A snapshot with generation
     * 3 fails once the live generation is 4, even if the same token and cancellation are attached
     * again.
     */
    private void requireCurrent(Session expected) throws CoordinatorException {
        requireSession();
        try {
            expected.cancellation.throwIfCancelled();
        } catch (Exception ignored) {
            throw new CoordinatorException("APPROVAL_SESSION_EXPIRED");
        }
        if (expected.generation != sessionGeneration || expected.cancellation != cancellation) {
            throw new CoordinatorException("APPROVAL_SESSION_EXPIRED");
        }
    }

    /**
     * The status reply must have exactly the keys status, expiresAt and grant. The grant is an
     * object exactly when the state is approved and JSON null otherwise, so {status:pending,
     * expiresAt:n, grant:null} passes.
     */
    private static String validateStatusShape(JSONObject response) throws CoordinatorException {
        String state = string(response, "status");
        number(response, "expiresAt");
        if (response.length() != 3
                || (response.opt("grant") != JSONObject.NULL
                && !(response.opt("grant") instanceof JSONObject))
                || !("pending".equals(state) || "targetApproved".equals(state)
                || "rejected".equals(state) || "approved".equals(state)
                || "expired".equals(state))
                || ("approved".equals(state)) != (response.opt("grant") instanceof JSONObject)) {
            throw new CoordinatorException("APPROVAL_INVALID_RESPONSE");
        }
        return state;
    }

    /**
     * Both must be valid descriptors and agree on version, deviceId, algorithm and public key;
     * other fields are not compared.
     */
    private static boolean sameDescriptor(JSONObject first, JSONObject second) {
        if (!DeviceSigningIdentity.isValidDescriptor(first)
                || !DeviceSigningIdentity.isValidDescriptor(second)) {
            return false;
        }
        for (String key : new String[]{"version", "deviceId", "algorithm", "publicKeySpki"}) {
            Object left = first.opt(key);
            Object right = second.opt(key);
            if (left == null || !left.equals(right)) return false;
        }
        return true;
    }

    /**
     * For example, a recovery-only grant expired six days ago is recoverable, while one expired
     * eight days ago is not.
     */
    private boolean recoverable(Verified value) {
        long grace = 7L * 24L * 60L * 60L * 1000L;
        long now = clock.now();
        return value.recoveryOnly && now - value.expiresAt <= grace;
    }

    /**
     * Marks live grants that have expired as recovery-only and drops their cached accesses, then
     * writes the flag to the vault. If the write fails, the memory flags stay set and
     * recoveryPersisted stays false, so the next call tries the write again.
     */
    private void retireExpiredGrants() throws CoordinatorException {
        synchronized (vaultIoLock) {
            synchronized (this) {
                requireSession();
                boolean changed = false;
                for (Verified value : verified.values()) {
                    if (!value.recoveryOnly && value.expiresAt <= clock.now()) {
                        value.recoveryOnly = true;
                        TransferAccess access = transferAccesses.remove(
                                value.grant.optJSONObject("payload").optString("grantId"));
                        if (access != null) {
                            access.invalidate();
                        }
                    }
                    // Also picks up entries flagged earlier whose write failed.
                    if (value.recoveryOnly && !value.recoveryPersisted) changed = true;
                }
                if (!changed) return;
                try {
                    JSONObject data = vault.read();
                    // Flags in memory but no grant list in the store is treated as a vault
                    // failure, not as nothing to write.
                    if (data == null) throw new IllegalArgumentException("VAULT_GRANTS");
                    JSONArray saved = data.optJSONArray("verifiedGrants");
                    if (saved == null) throw new IllegalArgumentException("VAULT_GRANTS");
                    boolean rewrite = false;
                    for (int i = 0; i < saved.length(); i++) {
                        JSONObject item = saved.getJSONObject(i);
                        Verified current = verified.get(item.optString("approvalRequestId"));
                        // The flag is written only onto the stored entry carrying the same
                        // signature, so a grant replaced in the store meanwhile is left unchanged.
                        if (current != null && current.recoveryOnly
                                && !item.has("recoveryOnly")
                                && current.grant.optString("signature").equals(
                                item.getJSONObject("grant").optString("signature"))) {
                            item.put("recoveryOnly", true);
                            rewrite = true;
                        }
                    }
                    if (rewrite) vault.write(data);
                    // Every recovery-only entry is marked as stored after this pass, including any
                    // that had no matching entry in the vault.
                    for (Verified value : verified.values()) {
                        if (value.recoveryOnly) value.recoveryPersisted = true;
                    }
                } catch (Exception cause) {
                    CoordinatorException error =
                            new CoordinatorException("APPROVAL_VAULT_WRITE_FAILED");
                    error.initCause(cause);
                    throw error;
                }
            }
        }
    }

    /**
     * Rebuilds a descriptor from a stored binding's id and key fields, using fixed version and
     * algorithm values; a missing field throws.
     */
    private static JSONObject descriptor(JSONObject source, String idField,
                                         String keyField) throws Exception {
        return new JSONObject().put("version", 1)
                .put("deviceId", source.getString(idField))
                .put("algorithm", "ECDSA-P256-SHA256-DER")
                .put("publicKeySpki", source.getString(keyField));
    }

    /**
     * Accepts only an actual string, with no coercion from numbers or null; otherwise it throws a
     * message-less IllegalArgumentException that loadVault lets propagate.
     */
    private static String exactStoredString(JSONObject source, String key) {
        Object value = source.opt(key);
        if (!(value instanceof String)) throw new IllegalArgumentException();
        return (String) value;
    }

    /**
     * A hex SHA-256 of token, account id and workspace id joined by newlines, 64 characters long.
     * It lets the vault tell which session wrote the pins without storing the token. Each byte is
     * formatted on its own, so a byte of -1 becomes ff.
     */
    private String sessionHash() throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest((token + "\n" + accountId + "\n" + workspaceId)
                .getBytes(StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        for (byte item : bytes) text.append(String.format(Locale.US, "%02x", item));
        return text.toString();
    }

    /**
     * True when every named key holds a string value; no keys gives true.
     */
    private static boolean strings(JSONObject object, String... keys) {
        for (String key : keys) {
            if (!(object.opt(key) instanceof String)) return false;
        }
        return true;
    }

    /**
     * Requires a real string, unlike optString, which would turn a number or missing key into
     * text.
     */
    private static String string(JSONObject object, String key) throws CoordinatorException {
        if (!(object.opt(key) instanceof String))
            throw new CoordinatorException("APPROVAL_INVALID_RESPONSE");
        return object.optString(key);
    }

    /**
     * Any JSON number passes; optLong truncates a fraction, so 1.9 becomes 1.
     */
    private static long number(JSONObject object, String key) throws CoordinatorException {
        if (!(object.opt(key) instanceof Number))
            throw new CoordinatorException("APPROVAL_INVALID_RESPONSE");
        return object.optLong(key, -1L);
    }

    /**
     * Accepts only the lowercase canonical form with version digit 4 and a variant digit of 8, 9,
     * a or b; uppercase letters or braces fail.
     */
    private static boolean uuid(String value) {
        return value != null && value.matches(
                "^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$");
    }

    /**
     * Exactly 43 characters of the URL-safe base64 alphabet, the unpadded length for 32 bytes;
     * padding characters fail.
     */
    private static boolean canonicalNonce(String value) {
        return value != null && value.matches("^[A-Za-z0-9_-]{43}$");
    }
}
