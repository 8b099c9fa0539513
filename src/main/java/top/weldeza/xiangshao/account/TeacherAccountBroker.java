/*
 * Keeps one signed-in teacher or parent session and persists it through a vault as a versioned
 * JSON record. The record holds the active session, a queue of tokens still awaiting server
 * logout, and any unfinished device-link recovery. Bridge actions enter through the handle
 * methods, and each returns a JSON snapshot of phase, account, error code and revision. Every
 * operation captures the current epoch and calls the transport with that epoch's cancellation. It
 * publishes or commits only if the epoch and the relevant token are unchanged afterwards. Records
 * are written to the vault before the in-memory copy is swapped, and any storage failure locks the
 * broker in storageError.
 */
package top.weldeza.xiangshao.account;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both handle overloads answer with a snapshot object, so bridge callers receive the current phase
 * and revision even when a request fails or is superseded.
 */
public final class TeacherAccountBroker implements AccountMessageBridge.Handler {
    /**
     * read may return null, which parseRecord treats as an empty record. persistence must report
     * secure or temporary, and only secure allows linking, password actions and exposing the
     * account to local features.
     */
    interface Vault {
        String read() throws Exception;
        void write(String value) throws Exception;
        String persistence();
    }
    /**
     * Failures surface as TransportException, whose status and code drive transportStatus,
     * isNetwork and sessionFailureCode. The token is null for unauthenticated link and password
     * calls.
     */
    interface Transport {
        JSONObject execute(String operation, JSONObject body, String token,
                           AccountTransport.Cancellation cancellation) throws AccountTransport.TransportException;
    }
    /**
     * Current time in the same units as every expiresAt, lastVerifiedAt and leaseUntil value; the
     * public constructor supplies System.currentTimeMillis.
     */
    interface Clock { long now(); }
    /**
     * Optional hook run after a teacher session becomes or stays active; enrollCurrent skips it
     * when null and only logs its failures.
     */
    interface DeviceRegistrar {
        JSONObject enroll(String token, String accountId, String workspaceId, long tokenExpiresAt,
                          AccountTransport.Cancellation cancellation) throws Exception;
    }

    /**
     * Upper bound on queued revocation tokens. It is enforced when parsing a stored record and
     * before any step that would push the active token into the queue.
     */
    private static final int MAX_PENDING = 4;
    /**
     * 2^53 - 1, the largest integer a double represents exactly; safeLong rejects any number above
     * it.
     */
    private static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;
    /**
     * sameIdentity ignores expiresAt, so a renewal that only extends expiry still counts as the
     * same account, while a change of id, workspace or role does not.
     */
    private static final class Account {
        final String accountId, workspaceId, role; final long expiresAt;
        Account(String accountId, String workspaceId, long expiresAt, String role) {
            this.accountId = accountId; this.workspaceId = workspaceId; this.expiresAt = expiresAt; this.role = role;
        }
        boolean sameIdentity(Account other) {
            return accountId.equals(other.accountId) && workspaceId.equals(other.workspaceId) && role.equals(other.role);
        }
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("accountId", accountId).put("workspaceId", workspaceId)
                    .put("role", role).put("expiresAt", expiresAt);
        }
    }
    /**
     * needsOnlineCheck marks a session whose token was rejected once and awaits confirmation.
     * While it is set, snapshotLocked hides the account, h5Ticket refuses, and
     * localTrainingSnapshot and borrowCommerceSession withhold the session.
     */
    private static final class Active {
        final String token; final Account account; final long lastVerifiedAt; final boolean needsOnlineCheck;
        Active(String token, Account account, long lastVerifiedAt) {
            this(token, account, lastVerifiedAt, false);
        }
        Active(String token, Account account, long lastVerifiedAt, boolean needsOnlineCheck) {
            this.token = token; this.account = account; this.lastVerifiedAt = lastVerifiedAt;
            this.needsOnlineCheck = needsOnlineCheck;
        }
        /**
         * allowOnlineCheckFlag is true only for version 3 records, which must carry exactly four
         * keys with a boolean flag; older records must carry exactly three. For example, a version
         * 2 active object containing needsOnlineCheck fails the exact-key test, so the whole
         * record is rejected.
         */
        static Active parse(JSONObject value, boolean allowOnlineCheckFlag) throws JSONException {
            if (allowOnlineCheckFlag
                    ? !exact(value, "token", "account", "lastVerifiedAt", "needsOnlineCheck")
                    : !exact(value, "token", "account", "lastVerifiedAt")) {
                throw new JSONException("active");
            }
            if (allowOnlineCheckFlag && !(value.opt("needsOnlineCheck") instanceof Boolean)) {
                throw new JSONException("active");
            }
            // Sessions from records without the flag always require an online check.
            return new Active(required(value, "token", "^[A-Za-z0-9._~-]{1,8192}$"),
                    parseAccount(value.getJSONObject("account")), safeLong(value, "lastVerifiedAt"),
                    !allowOnlineCheckFlag || value.getBoolean("needsOnlineCheck"));
        }
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("token", token).put("account", account.toJson())
                    .put("lastVerifiedAt", lastVerifiedAt)
                    .put("needsOnlineCheck", needsOnlineCheck);
        }
    }
    /**
     * A token whose server logout has not yet been confirmed, kept in the record so retryPending
     * can retry it later, including after a reload.
     */
    private static final class Pending {
        final String token; final long expiresAt;
        Pending(String token, long expiresAt) { this.token = token; this.expiresAt = expiresAt; }
        static Pending parse(JSONObject value) throws JSONException {
            if (!exact(value, "token", "expiresAt")) throw new JSONException("pending");
            return new Pending(required(value, "token", "^[A-Za-z0-9._~-]{1,8192}$"), safeLong(value, "expiresAt"));
        }
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("token", token).put("expiresAt", expiresAt);
        }
    }
    /**
     * Persisted state of the device-link flow. kind is linking (verifier and six-character code,
     * with leaseUntil holding the challenge expiry), prepared (verifier plus session token from
     * the exchange) or cancelPending (cancellation requested). A cancelPending made from linking
     * has a null token and sessionExpiresAt.
     */
    private static final class Recovery {
        final String kind, verifier, code, token;
        final long leaseUntil;
        final Long sessionExpiresAt;
        Recovery(String kind, String verifier, String code, String token,
                 long leaseUntil, Long sessionExpiresAt) {
            this.kind = kind; this.verifier = verifier; this.code = code; this.token = token;
            this.leaseUntil = leaseUntil; this.sessionExpiresAt = sessionExpiresAt;
        }
        /**
         * Built from the v2Start response. The verifier must be 43 URL-safe characters and the
         * code six characters from the listed alphabet; the response's expiresAt becomes
         * leaseUntil.
         */
        static Recovery linking(JSONObject value) throws JSONException {
            return new Recovery("linking", required(value, "verifier", "^[A-Za-z0-9_-]{43}$"),
                    required(value, "code", "^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{6}$"), null,
                    safeLong(value, "expiresAt"), null);
        }
        /**
         * Accepts only three dot-separated segments of letters, digits, underscore and hyphen,
         * capped at 8192 characters.
         */
        static String proof(JSONObject value, String field) throws JSONException {
            String token = required(value, field, "^[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$");
            if (token.length() > 8_192) throw new JSONException("proof");
            return token;
        }
        /**
         * The exchange must echo the linking challenge expiry as leaseUntil, and that lease may
         * not outlast the session. Example: source lease 1000 with response leaseUntil 1000 and
         * expiresAt 5000 passes; leaseUntil 1200, or expiresAt 900, throws.
         */
        static Recovery prepared(Recovery source, JSONObject response) throws JSONException {
            long leaseUntil = safeLong(response, "leaseUntil");
            long sessionExpiresAt = safeLong(response, "expiresAt");
            if (leaseUntil != source.leaseUntil || leaseUntil > sessionExpiresAt) {
                throw new JSONException("lease");
            }
            return new Recovery("prepared", source.verifier, null,
                    proof(response, "sessionToken"), leaseUntil, sessionExpiresAt);
        }
        /**
         * Drops the code and keeps verifier, token and times. A cancel from linking therefore
         * stores nulls for token and sessionExpiresAt, the one shape parse accepts with nulls.
         */
        Recovery cancel() {
            return new Recovery("cancelPending", verifier, null, token,
                    leaseUntil, sessionExpiresAt);
        }
        /**
         * kind and verifier are checked first. linking needs exactly kind, verifier, code and
         * challengeExpiresAt, while the other two kinds need the five-key layout that toJson
         * writes.
         */
        static Recovery parse(JSONObject value) throws JSONException {
            String kind = required(value, "kind", "^(linking|prepared|cancelPending)$");
            String verifier = required(value, "verifier", "^[A-Za-z0-9_-]{43}$");
            if ("linking".equals(kind)) {
                if (!exact(value, "kind", "verifier", "code", "challengeExpiresAt")) {
                    throw new JSONException("recovery");
                }
                return new Recovery(kind, verifier, required(value, "code",
                        "^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{6}$"), null,
                        safeLong(value, "challengeExpiresAt"), null);
            }
            if (!exact(value, "kind", "verifier", "token", "leaseUntil", "sessionExpiresAt")) {
                throw new JSONException("recovery");
            }
            long leaseUntil = safeLong(value, "leaseUntil");
            // A cancelPending made from linking has no session yet, so both token and
            // sessionExpiresAt are null. Any other combination falls through and must parse as a
            // number and a proof.
            if ("cancelPending".equals(kind) && value.isNull("token")
                    && value.isNull("sessionExpiresAt")) {
                return new Recovery(kind, verifier, null, null, leaseUntil, null);
            }
            long sessionExpiresAt = safeLong(value, "sessionExpiresAt");
            // Same rule as prepared: the lease cannot end after the session it guards.
            if (leaseUntil > sessionExpiresAt) throw new JSONException("lease");
            return new Recovery(kind, verifier,
                    null, proof(value, "token"), leaseUntil, sessionExpiresAt);
        }
        /**
         * Mirrors parse: linking stores leaseUntil under challengeExpiresAt, and the other kinds
         * write JSON null for an absent token or session expiry.
         */
        JSONObject toJson() throws JSONException {
            JSONObject value = json("kind", kind).put("verifier", verifier);
            if ("linking".equals(kind)) {
                return value.put("code", code).put("challengeExpiresAt", leaseUntil);
            }
            return value.put("token", token == null ? JSONObject.NULL : token)
                    .put("leaseUntil", leaseUntil)
                    .put("sessionExpiresAt", sessionExpiresAt == null
                            ? JSONObject.NULL : sessionExpiresAt);
        }
    }
    /**
     * Each with, add and remove method builds a new Record around a fresh pending list, so a
     * Record already installed or handed to commit is not altered by later edits.
     */
    private static final class Record {
        final Active active; final List<Pending> pending; final Recovery recovery;
        Record(Active active, List<Pending> pending, Recovery recovery) {
            this.active = active; this.pending = pending; this.recovery = recovery;
        }
        static Record empty() { return new Record(null, new ArrayList<>(), null); }
        boolean hasPending(String token) {
            for (Pending entry : pending) if (entry.token.equals(token)) return true;
            return false;
        }
        Record withActive(Active next) { return new Record(next, new ArrayList<>(pending), recovery); }
        Record withRecovery(Recovery next) { return new Record(active, new ArrayList<>(pending), next); }
        /**
         * A token already queued is not added again, which keeps the no-duplicate rule that
         * parseRecord enforces on load.
         */
        Record addPending(String token, long expiresAt) {
            List<Pending> next = new ArrayList<>(pending);
            if (!hasPending(token)) next.add(new Pending(token, expiresAt));
            return new Record(active, next, recovery);
        }
        Record removePending(String token) {
            List<Pending> next = new ArrayList<>();
            for (Pending entry : pending) if (!entry.token.equals(token)) next.add(entry);
            return new Record(active, next, recovery);
        }
        /**
         * Used when a session is given up: the active slot is emptied and its token is queued for
         * server logout with its expiry, unless it is already queued.
         */
        Record withoutActiveAndPending(String token, long expiresAt) {
            Record next = withActive(null);
            return next.hasPending(token) ? next : next.addPending(token, expiresAt);
        }
        /**
         * Always written as version 3, so any record committed here carries the recovery key and
         * the needsOnlineCheck flag.
         */
        JSONObject toJson() throws JSONException {
            JSONArray values = new JSONArray();
            for (Pending entry : pending) values.put(entry.toJson());
            return new JSONObject().put("version", 3)
                    .put("active", active == null ? JSONObject.NULL : active.toJson())
                    .put("pendingRevocations", values)
                    .put("recovery", recovery == null ? JSONObject.NULL : recovery.toJson());
        }
    }

    private final Vault vault;
    private final Transport transport;
    private final Clock clock;
    private final DeviceRegistrar deviceRegistrar;
    /**
     * Guards every mutable field below. Where both locks are held, commitLock is taken first and
     * stateLock inside it.
     */
    private final Object stateLock = new Object();
    private final Object loadLock = new Object();
    /**
     * Serializes building a new Record and storing it, so two commits cannot interleave between
     * reading the current record and writing its successor.
     */
    private final Object commitLock = new Object();
    /**
     * pollLock and statusLock coalesce concurrent pollLink and status calls; passwordLock runs
     * password requests one at a time.
     */
    private final Object pollLock = new Object();
    private final Object statusLock = new Object();
    private final Object passwordLock = new Object();
    /**
     * Copy-on-write, so notifyAnalysisInvalidated can iterate while listeners are added or
     * removed. Listeners run synchronously on the notifying thread, usually with stateLock held.
     */
    private final CopyOnWriteArrayList<Runnable> analysisListeners =
            new CopyOnWriteArrayList<>();
    /**
     * The last record written to the vault, or the loaded or empty one. It is replaced only in
     * ensureLoaded, commit and markOnlineCheckRequiredIfToken.
     */
    private Record record = Record.empty();
    private boolean loaded;
    /**
     * Set by any storage failure and never cleared in this class. Once true, commits fail and
     * snapshots report storageError with persistence none.
     */
    private boolean locked;
    /**
     * Published state: booting, signedOut, signedIn, offline, selectingSchool, linking,
     * exchanging, persisting, expired or storageError.
     */
    private String phase = "booting";
    private String errorCode;
    private JSONObject authResult;
    /**
     * Bumped by invalidateEpoch. Operations capture it at start and drop their results once it has
     * moved; snapshots expose it as revision.
     */
    private long epoch;
    /**
     * Bumped each time markOnlineCheckRequiredIfToken runs for the active token;
     * commitRenewedIfCurrent refuses renewals that captured an older value.
     */
    private long onlineCheckRevision;
    private boolean pollRunning;
    private JSONObject pollResult;
    private boolean statusRunning;
    private JSONObject statusResult;
    /**
     * Written by setForeground without a lock, hence volatile. It decides whether status checks
     * renew through activity and whether a success marks navigation as verified.
     */
    private volatile boolean foreground;
    /**
     * Epoch in which a foreground check last succeeded, letting navigationStatus answer locally;
     * -1 when there is none. It is reset by invalidateEpoch and whenever commit changes the active
     * session.
     */
    private long navigationVerifiedEpoch = -1L;
    /**
     * Ticket from a password login, valid for loginRole until loginExpiresAt and consumed by the
     * session step. While it is set, the account is not exposed locally, and while it is
     * unexpired, status checks leave the state alone.
     */
    private String loginTicket;
    private String loginRole;
    private long loginExpiresAt;
    /**
     * Shared by all transport calls of the current epoch; invalidateEpoch and
     * markOnlineCheckRequiredIfToken cancel it and install a fresh one.
     */
    private AccountTransport.Cancellation cancellation =
            new AccountTransport.Cancellation();

    TeacherAccountBroker(Vault vault, Transport transport, Clock clock) {
        this(vault, transport, clock, null);
    }

    /**
     * Constructors taking an AccountVault wrap it in AccountVaultAdapter, which always reports
     * secure persistence.
     */
    TeacherAccountBroker(AccountVault vault, AccountTransport transport, Clock clock,
                         DeviceRegistrar deviceRegistrar) {
        this(new AccountVaultAdapter(vault), transport, clock, deviceRegistrar);
    }

    /**
     * Uses wall-clock time and no device registrar, so enrollCurrent never enrolls for instances
     * built this way.
     */
    public TeacherAccountBroker(AccountVault vault, AccountTransport transport) {
        this(new AccountVaultAdapter(vault), transport, System::currentTimeMillis, null);
    }

    TeacherAccountBroker(AccountVault vault, Transport transport, Clock clock) {
        this(new AccountVaultAdapter(vault), transport, clock, null);
    }

    /**
     * Rejects missing dependencies and any persistence label other than secure or temporary; only
     * deviceRegistrar may be null.
     */
    TeacherAccountBroker(Vault vault, Transport transport, Clock clock,
                         DeviceRegistrar deviceRegistrar) {
        if (vault == null || transport == null || clock == null) {
            throw new IllegalArgumentException("BROKER_INVALID_DEPENDENCY");
        }
        String persistence = vault.persistence();
        if (!"secure".equals(persistence) && !"temporary".equals(persistence)) {
            throw new IllegalArgumentException("BROKER_INVALID_PERSISTENCE");
        }
        this.vault = vault; this.transport = transport; this.clock = clock;
        this.deviceRegistrar = deviceRegistrar;
    }

    /**
     * Unknown or null actions set errorCode INVALID_RESPONSE through failureSnapshot without
     * changing phase or epoch.
     */
    @Override
    public JSONObject handle(String action) {
        if (action == null) return failureSnapshot("INVALID_RESPONSE");
        switch (action) {
            case "status": return status();
            case "startLink": return startLink();
            case "pollLink": return pollLink();
            case "h5Ticket": return h5Ticket();
            case "logout": return logout();
            case "navigationStatus": return navigationStatus();
            // trainingSession returns the locally gated view rather than running a network check.
            case "trainingSession": return localTrainingSnapshot();
            default: return failureSnapshot("INVALID_RESPONSE");
        }
    }

    /**
     * Only password uses the payload; its shape is validated by PasswordAccountProtocol.body
     * first. An invalid payload records an INPUT_INVALID auth result for the current epoch.
     */
    @Override
    public JSONObject handle(String action, JSONObject payload) {
        if (!"password".equals(action)) return handle(action);
        ensureLoaded();
        try {
            PasswordAccountProtocol.body(payload);
        } catch (Exception ex) {
            return authFailure(payload.optString("role"), payload.optString("action"),
                    "INPUT_INVALID", snapshotEpoch());
        }
        // cancel abandons the password flow: the epoch bump cancels in-flight calls and drops any
        // login ticket, and phase returns to signedIn or signedOut depending on whether a session
        // is stored.
        if ("cancel".equals(payload.optString("action"))) {
            invalidateEpoch();
            synchronized (stateLock) {
                phase = record.active == null ? "signedOut" : "signedIn";
                return snapshotLocked();
            }
        }
        // The epoch is read before waiting on passwordLock. A request that queues behind another
        // and is overtaken by an invalidation therefore returns a snapshot instead of running.
        long requestEpoch = snapshotEpoch();
        synchronized (passwordLock) {
            return isCurrent(requestEpoch) ? password(payload) : snapshot();
        }
    }
    /**
     * Sends one request named password.<role>.<operation>, then applies its effect: login stores a
     * ticket, session installs a new active session, and close removes the current one. Any
     * failure after a session token was issued queues and revokes that token through
     * discardPasswordSession.
     */
    private JSONObject password(JSONObject payload) {
        String requestedRole = payload.optString("role");
        String requestedAction = payload.optString("action");
        // A new login restarts the flow. An unresolved link recovery is cancelled through logout;
        // otherwise the epoch is bumped so earlier calls and tickets are dropped.
        if ("login".equals(requestedAction)) {
            boolean recoveryActive;
            synchronized (stateLock) {
                recoveryActive = record.recovery != null;
            }
            if (recoveryActive) {
                logout();
            } else {
                invalidateEpoch();
                synchronized (stateLock) {
                    if (!locked) {
                        phase = record.active == null ? "signedOut" : "signedIn";
                    }
                }
            }
        }
        // Re-read after the reset above, since a login may have advanced the epoch.
        long requestEpoch = snapshotEpoch();
        String accessToken = null;
        String commitToken = null;
        long commitExpiry = 0L;
        try {
            JSONObject body = PasswordAccountProtocol.body(payload);
            synchronized (stateLock) {
                // Password actions run only on an unlocked, secure vault with no link recovery
                // stored.
                if (locked || record.recovery != null
                        || !"secure".equals(vault.persistence())) {
                    return snapshotLocked();
                }
                // A session step can push the current active token into the revocation queue, so
                // login and session are refused up front when the queue is already full.
                if (("login".equals(requestedAction) || "session".equals(requestedAction))
                        && record.pending.size() >= MAX_PENDING) {
                    return authFailure(requestedRole, requestedAction,
                            "REVOCATION_QUEUE_FULL", requestEpoch);
                }
                // session requires the unexpired ticket issued to the same role. The ticket is
                // added to the request body here rather than taken from the payload.
                if ("session".equals(requestedAction)) {
                    if (loginTicket == null || !requestedRole.equals(loginRole)
                            || loginExpiresAt <= clock.now()) {
                        return authFailure(requestedRole, requestedAction,
                                "TICKET_INVALID", requestEpoch);
                    }
                    body.put("loginTicket", loginTicket);
                }
                // These actions act on the signed-in account and send its token; code counts only
                // for the bind or migrate purposes.
                if ("close".equals(requestedAction) || "bind".equals(requestedAction)
                        || "addSchool".equals(requestedAction) || "name".equals(requestedAction)
                        || ("code".equals(requestedAction)
                        && ("bind".equals(body.optString("purpose"))
                        || "migrate".equals(body.optString("purpose"))))) {
                    if (record.active == null || !requestedRole.equals(record.active.account.role)) {
                        return authFailure(requestedRole, requestedAction,
                                "AUTH_REQUIRED", requestEpoch);
                    }
                    accessToken = record.active.token;
                }
            }
            // Maps the UI action to the server operation: bind for parent becomes migrate,
            // addSchool becomes schools, and everything else passes through. Example: role parent
            // with action bind gives password.parent.migrate.
            String operationAction = "bind".equals(requestedAction)
                    && "parent".equals(requestedRole) ? "migrate"
                    : "addSchool".equals(requestedAction) ? "schools" : requestedAction;
            JSONObject response = transport.execute("password." + requestedRole + "."
                            + operationAction, body, accessToken, currentCancellation(requestEpoch));
            // Token and expiry are captured before any further checks, so every later failure path
            // can hand them to discardPasswordSession.
            if ("session".equals(requestedAction)) {
                commitToken = required(response, "sessionToken",
                        "^[A-Za-z0-9._~-]{1,8192}$");
                commitExpiry = safeLong(response, "expiresAt");
            }
            // The server must confirm closed true. The active session is cleared even if the epoch
            // moved meanwhile, but the auth result is recorded only while the epoch is still
            // current.
            if ("close".equals(requestedAction)) {
                if (!Boolean.TRUE.equals(response.opt("closed"))) {
                    throw new JSONException("closure");
                }
                if (!clearActiveIfToken(accessToken)) return storageFailure();
                synchronized (stateLock) {
                    if (requestEpoch != epoch) {
                        if (record.active == null) {
                            phase = "signedOut";
                        }
                        return snapshotLocked();
                    }
                    invalidateEpoch();
                    phase = "signedOut";
                    authResult = PasswordAccountProtocol.result(requestedRole,
                            requestedAction, response);
                    return snapshotLocked();
                }
            }
            // A session minted for a superseded request is queued and revoked rather than
            // installed.
            if (!isCurrent(requestEpoch)) {
                if (commitToken != null) {
                    discardPasswordSession(commitToken, commitExpiry);
                }
                return snapshot();
            }
            JSONObject result = PasswordAccountProtocol.result(requestedRole, requestedAction, response);
            // A login response needs a 43-character ticket, a future expiry and a schools field.
            // The ticket is stored only if no invalidation happened during the call.
            if ("login".equals(requestedAction)) {
                String ticket = required(response, "loginTicket",
                        "^[A-Za-z0-9_-]{43}$");
                long expiresAt = safeLong(response, "expiresAt");
                if (expiresAt <= clock.now() || !response.has("schools")) {
                    throw new JSONException("login");
                }
                synchronized (stateLock) {
                    if (requestEpoch == epoch) {
                        loginTicket = ticket; loginRole = requestedRole; loginExpiresAt = expiresAt;
                        phase = "selectingSchool";
                        notifyAnalysisInvalidated();
                    }
                }
            } else if ("session".equals(requestedAction)) {
                // Teachers report accountId; parents report parentId, converted with
                // String.valueOf. A numeric id such as 42 becomes "42" and must then pass the id
                // pattern in parseAccount.
                String accountId = "teacher".equals(requestedRole)
                        ? response.getString("accountId") : String.valueOf(response.get("parentId"));
                Account account = parseAccount(new JSONObject()
                        .put("accountId", accountId)
                        .put("workspaceId", response.getString("schoolId"))
                        .put("role", response.getString("role"))
                        .put("expiresAt", commitExpiry));
                // Rejects a role change, an already expired session, or a school other than the
                // one requested. Because && binds tighter than ||, the schoolId comparison applies
                // only when the body carries schoolId.
                if (!requestedRole.equals(account.role) || commitExpiry <= clock.now()
                        || body.has("schoolId")
                        && !body.getString("schoolId").equals(account.workspaceId)) {
                    throw new JSONException("session");
                }
                // The previous session is remembered so its token can be revoked once the new one
                // is stored. commitActiveIfCurrent queues it, and revoke removes it from the queue
                // on success.
                Active previous;
                synchronized (stateLock) {
                    previous = record.active;
                }
                // If the commit is refused (epoch moved, storage locked, or queue full), the new
                // token is discarded instead.
                if (!commitActiveIfCurrent(requestEpoch, new Active(commitToken,
                        account, clock.now()))) {
                    discardPasswordSession(commitToken, commitExpiry);
                    return snapshot();
                }
                synchronized (stateLock) {
                    if (requestEpoch == epoch) {
                        loginTicket = null; loginRole = null;
                        phase = "signedIn";
                        notifyAnalysisInvalidated();
                    }
                }
                if (previous != null && !previous.token.equals(commitToken)) {
                    revoke(previous.token);
                }
                enrollCurrent(requestEpoch, commitToken, account);
            }
            synchronized (stateLock) {
                if (requestEpoch == epoch) { authResult = result; errorCode = null; }
                return snapshotLocked();
            }
        } catch (Exception exception) {
            if (commitToken != null) {
                discardPasswordSession(commitToken, commitExpiry);
            }
            String code = exception instanceof AccountTransport.TransportException
                    ? ((AccountTransport.TransportException) exception).getCode()
                    : "INVALID_RESPONSE";
            if ("SESSION_IDLE_EXPIRED".equals(code) && accessToken != null
                    && isCurrent(requestEpoch) && sameActiveToken(accessToken)) {
                if (!clearActiveIfToken(accessToken)) return storageFailure();
                publishFailure(requestEpoch, code, "expired");
            }
            return authFailure(requestedRole, requestedAction, code, requestEpoch);
        }
    }

    /**
     * The token is persisted in the queue before the logout call, so retryPending can try again if
     * the call fails; a full queue keeps no fifth token, which parseRecord would refuse. The
     * revoke is attempted even when the commit fails or is skipped.
     */
    private void discardPasswordSession(String token, long expiresAt) {
        synchronized (commitLock) {
            Record next;
            synchronized (stateLock) {
                next = record.pending.size() < MAX_PENDING ? record.addPending(token, expiresAt) : null;
            }
            if (next != null) commit(next);
        }
        revoke(token);
    }

    /**
     * A code that is not 1 to 64 capital letters or underscores becomes INVALID_RESPONSE; for
     * example, "rate-limited" is replaced. The result is recorded only for the current epoch, but
     * a snapshot is always returned.
     */
    private JSONObject authFailure(String role, String action, String code, long requestEpoch) {
        synchronized (stateLock) {
            if (requestEpoch == epoch) {
                try {
                    authResult = new JSONObject().put("role", role).put("action", action)
                            .put("outcome", "error")
                            .put("code", code.matches("[A-Z_]{1,64}") ? code : "INVALID_RESPONSE");
                } catch (JSONException ex) {
                    throw new IllegalStateException();
                }
            }
            return snapshotLocked();
        }
    }

    /**
     * Trades the active token for a short-lived ticket. The response may also rotate the session,
     * which must come as a token-and-expiry pair and cannot shorten expiry. A final check under
     * both locks returns the ticket only if its session is still active and unflagged. A 401 or
     * 403 goes to confirmRejectedSession; other failures report NETWORK_UNAVAILABLE.
     */
    private JSONObject h5Ticket() {
        ensureLoaded();
        long requestEpoch;
        long requestRevision;
        Active current;
        synchronized (stateLock) {
            requestEpoch = epoch;
            requestRevision = onlineCheckRevision;
            if (locked) return snapshotLocked();
            if (record.active == null) return failureSnapshot("SIGNED_OUT");
            // A session awaiting an online check cannot obtain tickets; the caller sees booting
            // with ACCOUNT_CHECK_FAILED.
            if (record.active.needsOnlineCheck) {
                phase = "booting";
                errorCode = "ACCOUNT_CHECK_FAILED";
                return snapshotLocked();
            }
            current = record.active;
        }
        try {
            JSONObject response = transport.execute("h5Ticket", new JSONObject(),
                    current.token, currentCancellation(requestEpoch));
            JSONObject result = new JSONObject();
            String accessToken = current.token;
            String ticket = response.optString("ticket", null);
            // The ticket must be present, at most 8192 characters of letters, digits, dot,
            // underscore or hyphen, and expire in the future.
            if (ticket == null || ticket.length() > 8_192
                    || !ticket.matches("^[A-Za-z0-9_.-]+$")
                    || response.getLong("expiresAt") <= clock.now()) {
                return failureSnapshot("INVALID_RESPONSE");
            }
            if (!isCurrent(requestEpoch)) return snapshot();
            boolean rotated = response.has("sessionToken");
            boolean hasExpiry = response.has("sessionExpiresAt");
            // sessionToken and sessionExpiresAt must appear together; one without the other is
            // treated as an invalid response.
            if (rotated || hasExpiry) {
                if (!rotated || !hasExpiry) return failureSnapshot("INVALID_RESPONSE");
                accessToken = required(response, "sessionToken", "^[A-Za-z0-9._~-]{1,8192}$");
                long expiresAt = safeLong(response, "sessionExpiresAt");
                // The rotated session must last at least as long as the current one and still be
                // in the future. Example: stored expiry 10000 with rotated expiry 9000 is refused.
                if (expiresAt < current.account.expiresAt || expiresAt <= clock.now()) {
                    return failureSnapshot("INVALID_RESPONSE");
                }
                Account account = new Account(current.account.accountId,
                        current.account.workspaceId, expiresAt, current.account.role);
                Active next = new Active(accessToken, account, clock.now());
                // requireReadyActive is true, so the rotation is refused if the session was
                // flagged for an online check while the call was out.
                if (!commitRenewedIfCurrent(requestEpoch, current.token, next,
                        true, requestRevision)) {
                    return snapshot();
                }
                // Enrollment runs again only when the token actually changed.
                if (!accessToken.equals(current.token)) {
                    enrollCurrent(requestEpoch, accessToken, account);
                }
            } else {
                if (!sameActiveToken(current.token)) return snapshot();
            }
            result.put("ticket", ticket);
            result.put("expiresAt", response.getLong("expiresAt"));
            // Rechecked while holding commitLock, so no commit is half done when the ticket's
            // session is compared. A mismatch returns the snapshot without the ticket.
            synchronized (commitLock) {
                synchronized (stateLock) {
                    if (requestEpoch != epoch || requestRevision != onlineCheckRevision
                            || locked || record.active == null
                            || !record.active.token.equals(accessToken)
                            || record.active.needsOnlineCheck) {
                        return snapshotLocked();
                    }
                }
            }
            return result;
        } catch (Exception ex) {
            // Only 401 and 403 question the session itself; anything else, including parsing
            // problems, is reported as a network failure.
            int status = transportStatus(ex);
            if (status == 401 || status == 403) {
                if (!isCurrent(requestEpoch) || !sameActiveToken(current.token)) {
                    return snapshot();
                }
                return confirmRejectedSession(requestEpoch, current.token, ex);
            }
            return failureSnapshot("NETWORK_UNAVAILABLE");
        }
    }

    private long snapshotEpoch() {
        synchronized (stateLock) { return epoch; }
    }

    /**
     * Starts a device link for the teacher role. It bumps the epoch, settles any leftover
     * recovery, and moves the current session into the revocation queue. It then retries queued
     * revocations, calls v2Start, and persists the linking recovery so the flow survives a reload.
     */
    private JSONObject startLink() {
        ensureLoaded();
        synchronized (stateLock) {
            if (locked) return snapshotLocked();
            if (!"secure".equals(vault.persistence())) return storageFailure();
        }
        long next = invalidateEpoch();
        // Taking commitLock waits out any commit in progress before the epoch is rechecked.
        synchronized (commitLock) {
            if (!isCurrent(next)) return snapshot();
        }
        Recovery pending;
        synchronized (stateLock) { pending = record.recovery; }
        // An unresolved recovery is driven once through recover; if it still exists afterwards,
        // the new link is not started.
        if (pending != null) {
            recover(next);
            synchronized (stateLock) {
                if (record.recovery != null || locked) return snapshotLocked();
            }
        }
        synchronized (commitLock) {
            Record reserved;
            synchronized (stateLock) {
                if (!isCurrent(next)) return snapshotLocked();
                // The current session must be queued for revocation, so a full queue stops the
                // link. Phase becomes offline if a session remains and signedOut otherwise.
                if (record.pending.size() >= MAX_PENDING) {
                    return publishFailure(next, "REVOCATION_QUEUE_FULL",
                            record.active == null ? "signedOut" : "offline");
                }
                reserved = record.active == null ? record
                        : record.withoutActiveAndPending(record.active.token,
                        record.active.account.expiresAt);
            }
            if (!commit(reserved)) return storageFailure();
        }
        // Runs outside the locks because each revoke is a network call.
        retryPending();
        if (!isCurrent(next)) return snapshot();
        try {
            JSONObject start = transport.execute("v2Start", json("role", "teacher"),
                    null, currentCancellation(next));
            Recovery linking = Recovery.linking(start);
            // A challenge whose lease has already passed on arrival counts as a failed start.
            if (linking.leaseUntil <= clock.now()) throw new JSONException("expired");
            // Passing null as expected makes the save succeed only if no other recovery was stored
            // meanwhile.
            if (!saveRecovery(next, null, linking)) return snapshot();
            return publishFailure(next, null, "linking");
        } catch (Exception ex) {
            // Failures leave phase signedOut, and the session moved into the queue earlier stays
            // queued.
            return publishFailure(next, isNetwork(ex)
                    ? "NETWORK_UNAVAILABLE" : "LINK_START_FAILED");
        }
    }

    /**
     * Only one poll runs at a time; concurrent callers wait and receive the same result object. An
     * interrupted waiter restores the interrupt flag and returns the current snapshot. An
     * unexpected runtime failure becomes INVALID_RESPONSE.
     */
    private JSONObject pollLink() {
        synchronized (pollLock) {
            if (pollRunning) {
                while (pollRunning) {
                    try { pollLock.wait(); }
                    catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        return snapshot();
                    }
                }
                return pollResult;
            }
            pollRunning = true;
        }
        JSONObject result;
        try {
            result = pollLinkOnce();
        } catch (RuntimeException ex) {
            result = failureSnapshot("INVALID_RESPONSE");
        }
        synchronized (pollLock) {
            pollResult = result;
            pollRunning = false;
            pollLock.notifyAll();
            return result;
        }
    }

    private JSONObject pollLinkOnce() {
        ensureLoaded();
        long requestEpoch;
        synchronized (stateLock) { requestEpoch = epoch; }
        return recover(requestEpoch);
    }

    /**
     * Compares the recovery by reference with what the caller read, so any replacement, even one
     * with equal content, counts as a change.
     */
    private boolean same(long requestEpoch, Recovery pending) {
        synchronized (stateLock) {
            return requestEpoch == epoch && !locked && record.recovery == pending;
        }
    }

    /**
     * Compare-and-set on the recovery slot: it writes only if epoch and recovery still match
     * expected. It returns true only if next is still in place after the write.
     */
    private boolean saveRecovery(long requestEpoch, Recovery expected, Recovery next) {
        synchronized (commitLock) {
            Record record;
            synchronized (stateLock) {
                if (!same(requestEpoch, expected)) return false;
                record = this.record.withRecovery(next);
            }
            if (!commit(record)) return false;
            return same(requestEpoch, next);
        }
    }

    /**
     * Codes starting with SESSION_ publish expired, while other codes and null publish signedOut.
     * For example, SESSION_REVOKED gives expired and LINK_NOT_AVAILABLE gives signedOut. Nothing
     * is published if the slot changed.
     */
    private void clearRecovery(long requestEpoch, Recovery expected, String code) {
        if (saveRecovery(requestEpoch, expected, null)) {
            publishFailure(requestEpoch, code,
                    code != null && code.startsWith("SESSION_") ? "expired" : "signedOut");
        }
    }

    /**
     * Copies exactly the four account fields from the confirm or account response, dropping any
     * others; a missing field throws. The account must be an unexpired teacher. The recovery's
     * token becomes active in the same commit that clears the recovery.
     */
    private void activate(long requestEpoch, Recovery expected, JSONObject response)
            throws JSONException {
        JSONObject accountValue = new JSONObject();
        for (String field : new String[] {"accountId", "workspaceId", "role", "expiresAt"}) {
            accountValue.put(field, response.get(field));
        }
        Account account = parseAccount(accountValue);
        if (!"teacher".equals(account.role) || account.expiresAt <= clock.now()) {
            throw new JSONException("expired");
        }
        synchronized (commitLock) {
            Record reserved;
            synchronized (stateLock) {
                if (!same(requestEpoch, expected)) return;
                reserved = record.withActive(new Active(expected.token,
                        account, clock.now())).withRecovery(null);
            }
            if (!commit(reserved)) return;
        }
        publishFailure(requestEpoch, null, "signedIn");
        enrollCurrent(requestEpoch, expected.token, account);
    }

    /**
     * Enrolls only a teacher whose token is still the active, unflagged session of the current
     * epoch. The cancellation is read under the lock, so a later invalidation cancels the
     * enrollment.
     */
    private void enrollCurrent(long requestEpoch, String token, Account account) {
        if (deviceRegistrar == null || !"teacher".equals(account.role)) return;
        AccountTransport.Cancellation operationCancellation;
        synchronized (stateLock) {
            if (requestEpoch != epoch || locked || record.active == null
                    || !record.active.token.equals(token)
                    || record.active.needsOnlineCheck) {
                return;
            }
            operationCancellation = cancellation;
        }
        try {
            deviceRegistrar.enroll(token, account.accountId, account.workspaceId,
                    account.expiresAt, operationCancellation);
        } catch (Exception ex) {
            // Enrollment is best effort; the session stays signed in.
            Log.w("TeacherAccountBroker", "device enrollment failed: "
                    + TargetDeviceApprovalCoordinator.diagnosticCode(ex));
        }
    }

    /**
     * Advances a stored recovery one step. cancelPending resolves with decision cancel. linking
     * polls v2Status, then on approval calls v2Exchange and persists the prepared state before
     * confirming. prepared confirms with its token and activates. A 410 from either resolve goes
     * to reconcile; other failures keep the recovery and report LINK_RESULT_UNKNOWN or
     * REVOKE_PENDING.
     */
    private JSONObject recover(long requestEpoch) {
        Recovery pending;
        synchronized (stateLock) {
            pending = record.recovery;
            if (!isCurrent(requestEpoch) || pending == null) return snapshotLocked();
            if (!"secure".equals(vault.persistence())) return storageFailure();
        }
        boolean cancellation = "cancelPending".equals(pending.kind);
        // The phase shown while waiting depends on kind: cancelPending shows signedOut, linking
        // shows linking, and prepared shows exchanging.
        publishFailure(requestEpoch, cancellation ? "REVOKE_PENDING" : null,
                cancellation ? "signedOut"
                        : "linking".equals(pending.kind) ? "linking" : "exchanging");
        try {
            if (cancellation) {
                try {
                    JSONObject resolve = transport.execute("v2Resolve", resolveBody(pending, "cancel"),
                            null, currentCancellation(requestEpoch));
                    if (!same(requestEpoch, pending)) return snapshot();
                    if (!"cancelled".equals(resolve.optString("status"))) {
                        throw new JSONException("cancel");
                    }
                    clearRecovery(requestEpoch, pending, null);
                } catch (Exception ex) {
                    if (!same(requestEpoch, pending)) return snapshot();
                    if (transportStatus(ex) != 410) throw ex;
                    reconcile(requestEpoch, pending, true);
                }
                return snapshot();
            }
            if ("linking".equals(pending.kind)) {
                String status = recoveryStatus(requestEpoch, pending);
                if (!same(requestEpoch, pending)) return snapshot();
                // A pending status leaves the recovery stored for the next poll.
                if ("pending".equals(status)) return snapshot();
                if (terminal(status)) {
                    clearRecovery(requestEpoch, pending, "LINK_NOT_AVAILABLE");
                    return snapshot();
                }
                // Any other status, including an empty one, fails the step.
                if (!"approved".equals(status) && !"prepared".equals(status)) {
                    throw new JSONException("status");
                }
                publishFailure(requestEpoch, null, "exchanging");
                JSONObject exchange = transport.execute("v2Exchange",
                        json("verifier", pending.verifier), null, currentCancellation(requestEpoch));
                if (!same(requestEpoch, pending)) return snapshot();
                Recovery prepared = Recovery.prepared(pending, exchange);
                publishFailure(requestEpoch, null, "persisting");
                // Stored before confirm so the exchanged token is kept even if the confirm call
                // never completes; a later poll resumes at confirm.
                if (!saveRecovery(requestEpoch, pending, prepared)) return snapshot();
                pending = prepared;
            }
            try {
                JSONObject confirm = transport.execute("v2Resolve", resolveBody(pending, "confirm"),
                        pending.token, currentCancellation(requestEpoch));
                if (!same(requestEpoch, pending)) return snapshot();
                if (!"confirmed".equals(confirm.optString("status"))) {
                    throw new JSONException("confirm");
                }
                activate(requestEpoch, pending, confirm);
            } catch (Exception ex) {
                if (!same(requestEpoch, pending)) return snapshot();
                if (transportStatus(ex) != 410) throw ex;
                reconcile(requestEpoch, pending, false);
            }
        } catch (Exception ex) {
            if (same(requestEpoch, pending)) {
                publishFailure(requestEpoch, cancellation
                                ? "REVOKE_PENDING" : "LINK_RESULT_UNKNOWN",
                        cancellation ? "signedOut"
                                : "linking".equals(pending.kind) ? "linking" : "exchanging");
            }
        }
        return snapshot();
    }
    private static JSONObject resolveBody(Recovery pending, String decision)
            throws JSONException {
        return json("verifier", pending.verifier).put("decision", decision);
    }

    /**
     * A 404 becomes missing, which terminal treats as final. A response without status yields an
     * empty string, which callers reject.
     */
    private String recoveryStatus(long requestEpoch, Recovery pending)
            throws AccountTransport.TransportException {
        try {
            return transport.execute("v2Status", json("verifier", pending.verifier),
                            null, currentCancellation(requestEpoch))
                    .optString("status", "");
        } catch (AccountTransport.TransportException exception) {
            if (exception.getStatus() != 404) throw exception;
            return "missing";
        }
    }

    private static boolean terminal(String status) {
        return "expired".equals(status) || "cancelled".equals(status)
                || "missing".equals(status);
    }

    /**
     * Handles a 410 by asking v2Status and, when a session token is held, probing it with the
     * account call. A live token is logged out when cancelling and activated otherwise. A 401
     * probe with status confirmed means the session is gone. Without a conclusive probe, terminal
     * statuses clear the recovery and other statuses leave it stored with an unknown result.
     */
    private void reconcile(long requestEpoch, Recovery pending, boolean cancellation)
            throws Exception {
        String status = recoveryStatus(requestEpoch, pending);
        if (!same(requestEpoch, pending)) return;
        if (!terminal(status) && !"pending".equals(status)
                && !"approved".equals(status) && !"prepared".equals(status)
                && !"confirmed".equals(status)) {
            throw new JSONException("status");
        }
        if (pending.token != null) {
            try {
                JSONObject account = transport.execute("account", new JSONObject(),
                        pending.token, currentCancellation(requestEpoch));
                if (!same(requestEpoch, pending)) return;
                parseAccount(account);
                if (cancellation) {
                    try {
                        transport.execute("logout", new JSONObject(), pending.token,
                                currentCancellation(requestEpoch));
                    } catch (Exception revoke) {
                        // A 401 on logout means the token is already dead, which counts as
                        // revoked.
                        if (transportStatus(revoke) != 401) throw revoke;
                    }
                    if (same(requestEpoch, pending)) clearRecovery(requestEpoch, pending, null);
                } else {
                    activate(requestEpoch, pending, account);
                }
                return;
            } catch (Exception ex) {
                if (transportStatus(ex) != 401) throw ex;
                if (!same(requestEpoch, pending)) return;
                if ("confirmed".equals(status)) {
                    clearRecovery(requestEpoch, pending,
                            cancellation ? null : "SESSION_REVOKED");
                    return;
                }
            }
        }
        // When cancelling, no code is published. Otherwise only expired maps to
        // LINK_NOT_AVAILABLE, while cancelled and missing clear without a code.
        if (terminal(status)) {
            clearRecovery(requestEpoch, pending,
                    cancellation ? null : "expired".equals(status)
                            ? "LINK_NOT_AVAILABLE" : null);
        } else {
            publishFailure(requestEpoch, cancellation ? "REVOKE_PENDING"
                            : "LINK_RESULT_UNKNOWN",
                    cancellation ? "signedOut"
                            : "linking".equals(pending.kind) ? "linking" : "exchanging");
        }
    }

    /**
     * Coalesced like pollLink: one statusOnce runs at a time and waiters share its result.
     * Unexpected runtime failures become ACCOUNT_CHECK_FAILED.
     */
    private JSONObject status() {
        synchronized (statusLock) {
            if (statusRunning) {
                while (statusRunning) {
                    try { statusLock.wait(); }
                    catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        return snapshot();
                    }
                }
                return statusResult;
            }
            statusRunning = true;
        }
        JSONObject result;
        try {
            result = statusOnce();
        } catch (RuntimeException ex) {
            result = failureSnapshot("ACCOUNT_CHECK_FAILED");
        }
        synchronized (statusLock) {
            statusResult = result;
            statusRunning = false;
            statusLock.notifyAll();
            return result;
        }
    }

    /**
     * Answers from memory, without a network call, only when in the foreground, a check already
     * succeeded in this epoch, and the session is clean, unflagged and inside its time window.
     * Example: verified epoch 5 with epoch 5, phase signedIn, no error and expiry ahead returns
     * the snapshot. Anything else runs status.
     */
    private JSONObject navigationStatus() {
        ensureLoaded();
        synchronized (stateLock) {
            Active active = record.active;
            if (foreground && !locked && navigationVerifiedEpoch == epoch
                    && active != null
                    && !active.needsOnlineCheck && record.recovery == null
                    && loginTicket == null && (("signedIn".equals(phase)
                    && errorCode == null)
                    || ("offline".equals(phase)
                    && "NETWORK_UNAVAILABLE".equals(errorCode)))
                    && active.lastVerifiedAt <= clock.now()
                    && active.account.expiresAt > clock.now()) {
                return snapshotLocked();
            }
        }
        return status();
    }

    /**
     * True whenever the local gate hides the account, whether the session is gone, flagged or
     * expired, or storage is locked.
     */
    @Override
    public boolean homeSessionInvalidated() {
        return localTrainingSnapshot().isNull("account");
    }

    /**
     * Verifies the stored session online. It retries queued revocations first and leaves a live
     * password login untouched. A stored recovery goes to recover; a locally expired session tries
     * activity in the foreground or reports offline or booting in the background. Otherwise it
     * calls account: an unchanged identity renews the session, 401 or 403 ends in confirmation or
     * clearing, and other failures report offline or a failed check.
     */
    private JSONObject statusOnce() {
        ensureLoaded();
        long requestEpoch;
        synchronized (stateLock) {
            requestEpoch = epoch;
            if (locked) return snapshotLocked();
        }
        retryPending();
        Active active;
        long requestRevision;
        synchronized (stateLock) {
            if (!isCurrent(requestEpoch)) return snapshotLocked();
            if (loginTicket != null && loginExpiresAt > clock.now()) return snapshotLocked();
            // While a recovery exists, the active session is not checked here.
            active = record.recovery == null ? record.active : null;
            if (active == null && record.recovery == null) {
                phase = "signedOut"; errorCode = null; return snapshotLocked();
            }
            requestRevision = onlineCheckRevision;
        }
        if (active == null) return recover(requestEpoch);
        if (active.account.expiresAt <= clock.now()) {
            if (foreground) {
                activity(requestEpoch, active.token);
            } else {
                boolean bootstrapRequired = onlineCheckRequired(active.token);
                publishFailure(requestEpoch,
                        bootstrapRequired ? "ACCOUNT_CHECK_FAILED"
                                : "NETWORK_UNAVAILABLE",
                        bootstrapRequired ? "booting" : "offline");
            }
            return snapshot();
        }
        try {
            JSONObject response = transport.execute("account", new JSONObject(), active.token,
                    currentCancellation(requestEpoch));
            Account account = parseAccount(response);
            // A different identity or an expired result is handled exactly like a 401 rejection.
            if (!account.sameIdentity(active.account) || account.expiresAt <= clock.now()) {
                throw new AccountTransport.TransportException(401, "ACCOUNT_REJECTED");
            }
            // The renewal keeps the same token and refreshes account data and lastVerifiedAt. It
            // fails if the session changed, or was flagged under a newer revision, while the call
            // was out.
            if (!commitRenewedIfCurrent(requestEpoch, active.token,
                    new Active(active.token, account, clock.now()), false,
                    requestRevision)) {
                return snapshot();
            }
            JSONObject result;
            synchronized (stateLock) {
                if (requestEpoch != epoch || requestRevision != onlineCheckRevision
                        || record.active == null || record.active.needsOnlineCheck) {
                    result = snapshotLocked();
                } else {
                    phase = "signedIn";
                    errorCode = null;
                    if (foreground) {
                        navigationVerifiedEpoch = epoch;
                    }
                    result = snapshotLocked();
                }
            }
            enrollCurrent(requestEpoch, active.token, account);
            return result;
        } catch (Exception ex) {
            if (!isCurrent(requestEpoch) || !sameActiveToken(active.token)) return snapshot();
            int status = transportStatus(ex);
            if (status == 401 || status == 403) {
                // A foreground 401 first flags the session and tries a renewal through activity.
                // Only if activity gave up (returned null) with the token still active does
                // control reach the clearing below.
                if (status == 401 && foreground) {
                    long checkRevision = markOnlineCheckRequiredIfToken(active.token);
                    if (checkRevision < 0L) return storageFailure();
                    if (activity(requestEpoch, active.token) != null
                            || !sameActiveToken(active.token)) {
                        return snapshot();
                    }
                }
                if (!isCurrent(requestEpoch) || !sameActiveToken(active.token)) {
                    return snapshot();
                }
                if (!clearActiveIfToken(active.token)) return storageFailure();
                return publishFailure(requestEpoch,
                        sessionFailureCode(ex, "SESSION_REVOKED"), "expired");
            }
            // Network errors, 429 and 5xx count as offline; other statuses report
            // ACCOUNT_CHECK_FAILED with signedOut, which also hides the account locally. Example:
            // 500 gives offline and 400 gives signedOut. A flagged session reports booting
            // instead.
            boolean offline = isNetwork(ex) || status == 429 || status >= 500;
            if (onlineCheckRequired(active.token)) {
                return publishFailure(requestEpoch, "ACCOUNT_CHECK_FAILED", "booting");
            }
            return publishFailure(requestEpoch,
                    offline ? "NETWORK_UNAVAILABLE" : "ACCOUNT_CHECK_FAILED",
                    offline ? "offline" : "signedOut");
        }
    }

    void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    /**
     * Renews the session through activity unless storage is locked, a link recovery exists, or an
     * unexpired login ticket is held.
     */
    public JSONObject foregroundActivity() {
        ensureLoaded();
        long requestEpoch;
        Active active;
        synchronized (stateLock) {
            requestEpoch = epoch;
            active = !locked && record.recovery == null && (loginTicket == null
                    || loginExpiresAt <= clock.now()) ? record.active : null;
            if (active == null) return snapshotLocked();
        }
        activity(requestEpoch, active.token);
        return snapshot();
    }

    /**
     * Calls activity, which must return a rotated token and the full account. The online-check
     * revision is read before the call, so a flag raised meanwhile blocks the commit. Returns null
     * when the result is stale (epoch moved or token no longer active) and a snapshot otherwise. A
     * 401 or 403 goes to confirmRejectedSession.
     */
    private JSONObject activity(long requestEpoch, String token) {
        long checkRevision = currentOnlineCheckRevision();
        try {
            JSONObject response = transport.execute("activity", new JSONObject(), token,
                    currentCancellation(requestEpoch));
            String nextToken = required(response, "sessionToken",
                    "^[A-Za-z0-9._~-]{1,8192}$");
            Account next = parseAccount(new JSONObject()
                    .put("accountId", response.get("accountId"))
                    .put("workspaceId", response.get("workspaceId"))
                    .put("role", response.get("role"))
                    .put("expiresAt", response.get("expiresAt")));
            Active expected;
            synchronized (stateLock) { expected = record.active; }
            if (!isCurrent(requestEpoch) || expected == null
                    || !expected.token.equals(token)) return null;
            if (!next.sameIdentity(expected.account) || next.expiresAt <= clock.now()) {
                throw new JSONException("account mismatch");
            }
            if (commitRenewedIfCurrent(requestEpoch, token, new Active(nextToken, next,
                    clock.now()), false, checkRevision)) {
                synchronized (stateLock) {
                    // Phase is updated only if the rotated token is still active and unflagged
                    // under the same revision.
                    if (requestEpoch == epoch && checkRevision == onlineCheckRevision
                            && record.active != null
                            && record.active.token.equals(nextToken)
                            && !record.active.needsOnlineCheck) {
                        phase = "signedIn";
                        errorCode = null;
                        if (foreground) {
                            navigationVerifiedEpoch = epoch;
                        }
                    }
                }
                enrollCurrent(requestEpoch, nextToken, next);
                return snapshot();
            }
            if (!isCurrent(requestEpoch)) return null;
            return snapshot();
        } catch (Exception ex) {
            if (!isCurrent(requestEpoch) || !sameActiveToken(token)) return null;
            int status = transportStatus(ex);
            if (status == 401 || status == 403) {
                return confirmRejectedSession(requestEpoch, token, ex);
            }
            if (onlineCheckRequired(token)) {
                return publishFailure(requestEpoch, "ACCOUNT_CHECK_FAILED", "booting");
            }
            return publishFailure(requestEpoch,
                    isNetwork(ex) ? "NETWORK_UNAVAILABLE" : "ACCOUNT_CHECK_FAILED",
                    "offline");
        }
    }

    /**
     * An idle expiry clears the session at once. Any other rejection persists the flag, shows
     * booting, and probes the account with the same token. A matching, unexpired identity renews
     * it with the flag cleared and shows offline with ACCOUNT_CHECK_FAILED. A 401 or 403 clears it
     * as expired, and anything else leaves booting.
     */
    private JSONObject confirmRejectedSession(long requestEpoch, String token, Exception cause) {
        if ("SESSION_IDLE_EXPIRED".equals(sessionFailureCode(cause, ""))) {
            if (!isCurrent(requestEpoch) || !sameActiveToken(token)) return snapshot();
            if (!clearActiveIfToken(token)) return storageFailure();
            return publishFailure(requestEpoch,
                    sessionFailureCode(cause, "SESSION_REVOKED"), "expired");
        }
        if (!isCurrent(requestEpoch) || !sameActiveToken(token)) return snapshot();
        long checkRevision = markOnlineCheckRequiredIfToken(token);
        if (checkRevision < 0L) return storageFailure();
        publishFailure(requestEpoch, "ACCOUNT_CHECK_FAILED", "booting");
        try {
            Account owner = parseAccount(transport.execute("account", new JSONObject(),
                    token, currentCancellation(requestEpoch)));
            Active current; synchronized (stateLock) { current = record.active; }
            if (!isCurrent(requestEpoch) || current == null
                    || !current.token.equals(token)) return snapshot();
            if (owner.sameIdentity(current.account) && owner.expiresAt > clock.now()) {
                // The replacement uses the three-argument constructor, so needsOnlineCheck returns
                // to false. checkRevision from the flag step makes the commit fail if the session
                // was flagged again.
                if (!commitRenewedIfCurrent(requestEpoch, token,
                        new Active(token, owner, clock.now()), false, checkRevision)) {
                    return snapshot();
                }
                synchronized (stateLock) {
                    if (checkRevision != onlineCheckRevision) {
                        return snapshotLocked();
                    }
                    publishFailure(requestEpoch, "ACCOUNT_CHECK_FAILED", "offline");
                }
                enrollCurrent(requestEpoch, token, owner);
                return snapshot();
            }
        } catch (Exception ex) {
            int status = transportStatus(ex);
            if (status == 401 || status == 403) {
                if (!isCurrent(requestEpoch) || !sameActiveToken(token)) {
                    return snapshot();
                }
                if (!clearActiveIfToken(token)) return storageFailure();
                return publishFailure(requestEpoch,
                        sessionFailureCode(ex, "SESSION_REVOKED"), "expired");
            }
        }
        if (!isCurrent(requestEpoch) || !sameActiveToken(token)) return snapshot();
        return publishFailure(requestEpoch, "ACCOUNT_CHECK_FAILED", "booting");
    }

    /**
     * Signs out. It bumps the epoch, then under commitLock either turns a stored recovery into
     * cancelPending or moves the active session into the revocation queue. A recovery is then
     * resolved through recover. An active token is revoked, leaving signedOut, with REVOKE_PENDING
     * while any token is still queued.
     */
    private JSONObject logout() {
        ensureLoaded();
        long next = invalidateEpoch();
        Active active = null;
        Recovery pendingRecovery = null;
        synchronized (commitLock) {
            synchronized (stateLock) {
                if (locked || next != epoch) return snapshotLocked();
                active = record.active;
                // Refused when the active token would become a fifth queued entry; a token that is
                // already queued needs no room.
                if (active != null && record.pending.size() >= MAX_PENDING
                        && !record.hasPending(active.token)) {
                    phase = "offline";
                    errorCode = "REVOCATION_QUEUE_FULL";
                    return snapshotLocked();
                }
                pendingRecovery = record.recovery;
            }
            if (pendingRecovery != null) {
                if (!saveRecovery(next, pendingRecovery, pendingRecovery.cancel())) {
                    return snapshot();
                }
            } else {
                if (active == null) return publishFailure(next, null, "signedOut");
                Record reserved;
                synchronized (stateLock) {
                    reserved = record.withoutActiveAndPending(active.token,
                            active.account.expiresAt);
                }
                if (!commit(reserved)) return storageFailure();
            }
        }
        if (active == null) return recover(next);
        synchronized (stateLock) { errorCode = "REVOKE_PENDING"; }
        revoke(active.token);
        synchronized (stateLock) {
            if (!isCurrent(next)) return snapshotLocked();
            phase = "signedOut";
            errorCode = record.pending.isEmpty() ? null : "REVOKE_PENDING";
            return snapshotLocked();
        }
    }

    /**
     * Loads once per broker. loaded is set even on failure, so a broken vault keeps the broker
     * locked. Null becomes an empty record, version 1 records are rewritten as version 3, and a
     * version 2 active session loads with needsOnlineCheck true.
     */
    private void ensureLoaded() {
        synchronized (loadLock) {
            if (loaded) return;
            try {
                String value = vault.read();
                Record next = parseRecord(value);
                // The string is parsed again only to read its version, after parseRecord has
                // accepted it.
                if (value != null && new JSONObject(value).getInt("version") == 1) {
                    vault.write(next.toJson().toString());
                }
                synchronized (stateLock) {
                    record = next; phase = "signedOut";
                }
            } catch (Exception ex) {
                synchronized (stateLock) {
                    locked = true; record = Record.empty(); phase = "storageError";
                    errorCode = "STORAGE_UNAVAILABLE";
                }
            } finally {
                loaded = true;
            }
        }
    }

    @Override
    public void addAnalysisListener(Runnable listener) {
        analysisListeners.addIfAbsent(listener);
    }

    @Override
    public void removeAnalysisListener(Runnable listener) {
        analysisListeners.remove(listener);
    }

    private void notifyAnalysisInvalidated() {
        for (Runnable listener : analysisListeners) {
            listener.run();
        }
    }

    /**
     * Ends every in-flight operation. The epoch moves, and the shared cancellation is cancelled
     * and replaced. The login ticket, auth result and navigation verification are dropped, and
     * phase returns to signedOut, or storageError when locked.
     */
    private long invalidateEpoch() {
        synchronized (stateLock) {
            epoch += 1; navigationVerifiedEpoch = -1L; loginTicket = null;
            loginRole = null; loginExpiresAt = 0L; authResult = null;
            cancellation.cancel();
            cancellation = new AccountTransport.Cancellation();
            phase = locked ? "storageError" : "signedOut"; errorCode = locked ? "STORAGE_UNAVAILABLE" : null;
            notifyAnalysisInvalidated();
            return epoch;
        }
    }

    /**
     * A stale epoch gets a freshly cancelled cancellation, so a superseded operation's call starts
     * out cancelled instead of sharing the new epoch's cancellation.
     */
    private AccountTransport.Cancellation currentCancellation(long requestEpoch) {
        synchronized (stateLock) {
            if (requestEpoch != epoch) {
                AccountTransport.Cancellation stale = new AccountTransport.Cancellation();
                stale.cancel();
                return stale;
            }
            return cancellation;
        }
    }

    /**
     * Writes first and swaps the in-memory record only after the write succeeds; a write failure
     * locks the broker. Listeners are notified, and navigation verification reset, only when the
     * active token, account JSON or flag changed. For example, a renewal that only updates
     * lastVerifiedAt keeps the verification.
     */
    private boolean commit(Record nextRecord) {
        synchronized (commitLock) {
            try {
                synchronized (stateLock) { if (locked) return false; }
                vault.write(nextRecord.toJson().toString());
                synchronized (stateLock) {
                    Active previousActive = record.active;
                    record = nextRecord;
                    boolean changed = previousActive == null
                            ? nextRecord.active != null
                            : nextRecord.active == null
                            || !previousActive.token.equals(nextRecord.active.token)
                            || !previousActive.account.toJson().toString()
                            .equals(nextRecord.active.account.toJson().toString())
                            || previousActive.needsOnlineCheck
                            != nextRecord.active.needsOnlineCheck;
                    if (changed) {
                        navigationVerifiedEpoch = -1L;
                        notifyAnalysisInvalidated();
                    }
                }
                return true;
            } catch (Exception ex) {
                synchronized (stateLock) {
                    locked = true; phase = "storageError"; errorCode = "STORAGE_UNAVAILABLE";
                    notifyAnalysisInvalidated();
                }
                return false;
            }
        }
    }

    /**
     * Installs a new active session for the current epoch, adding a different previous token to
     * the revocation queue in the same write. Example: with four tokens queued and none of them
     * the previous one, it refuses with REVOCATION_QUEUE_FULL.
     */
    private boolean commitActiveIfCurrent(long requestEpoch, Active active) {
        synchronized (commitLock) {
            Record next;
            synchronized (stateLock) {
                if (requestEpoch != epoch || locked) return false;
                next = record.withActive(active);
                if (record.active != null && !record.active.token.equals(active.token)) {
                    if (record.pending.size() >= MAX_PENDING
                            && !record.hasPending(record.active.token)) {
                        errorCode = "REVOCATION_QUEUE_FULL";
                        return false;
                    }
                    next = next.addPending(record.active.token, record.active.account.expiresAt);
                }
            }
            return commit(next);
        }
    }

    /**
     * Compare-and-set renewal: succeeds only if epoch, token and online-check revision match what
     * the caller saw. With requireReadyActive false, a flagged session may be replaced, which
     * clears the flag when the replacement was built unflagged.
     */
    private boolean commitRenewedIfCurrent(long requestEpoch, String token,
                                           Active replacement,
                                           boolean requireReadyActive,
                                           long checkRevision) {
        synchronized (commitLock) {
            synchronized (stateLock) {
                if (requestEpoch != epoch || locked || record.active == null
                        || !record.active.token.equals(token)
                        || checkRevision != onlineCheckRevision
                        || (requireReadyActive && record.active.needsOnlineCheck)) {
                    return false;
                }
                return commit(record.withActive(replacement));
            }
        }
    }

    /**
     * Uses a fresh cancellation, so invalidating the epoch does not abort revocations. Success or
     * a 401 drops the token from the queue; other failures leave it for retryPending.
     */
    private void revoke(String token) {
        try {
            transport.execute("logout", new JSONObject(), token, new AccountTransport.Cancellation());
            removePending(token);
        } catch (Exception ex) {
            if (transportStatus(ex) == 401) removePending(token);
        }
    }

    /**
     * Works on a copy, so the queue can change during the network calls; tokens are revoked one
     * after another.
     */
    private void retryPending() {
        List<Pending> snapshot;
        synchronized (stateLock) { snapshot = new ArrayList<>(record.pending); }
        for (Pending item : snapshot) revoke(item.token);
    }

    private void removePending(String token) {
        synchronized (commitLock) {
            Record next;
            synchronized (stateLock) {
                if (locked || !record.hasPending(token)) return;
                next = record.removePending(token);
            }
            commit(next);
        }
    }

    /**
     * Returns true when there is nothing to clear because another session, or none, is active;
     * returns false only when locked or when the write fails.
     */
    private boolean clearActiveIfToken(String token) {
        synchronized (commitLock) {
            Record next;
            synchronized (stateLock) {
                if (locked) return false;
                if (record.active == null || !record.active.token.equals(token)) return true;
                next = record.withActive(null);
            }
            return commit(next);
        }
    }

    /**
     * Flags the active session as needing an online check and bumps the revision, cancelling the
     * shared cancellation so in-flight renewals stop. A token that is not active returns the
     * current revision unchanged. An already flagged token bumps the revision without writing.
     * Returns -1 after a failed write. Example: revision 7 returns 8, which callers pass to
     * commitRenewedIfCurrent.
     */
    private long markOnlineCheckRequiredIfToken(String token) {
        synchronized (commitLock) {
            synchronized (stateLock) {
                if (record.active == null || !record.active.token.equals(token)) {
                    return onlineCheckRevision;
                }
                if (record.active.needsOnlineCheck) {
                    cancellation.cancel();
                    cancellation = new AccountTransport.Cancellation();
                    return ++onlineCheckRevision;
                }
                cancellation.cancel();
                cancellation = new AccountTransport.Cancellation();
                try {
                    Record next = record.withActive(new Active(token, record.active.account,
                            record.active.lastVerifiedAt, true));
                    vault.write(next.toJson().toString());
                    record = next;
                    ++onlineCheckRevision;
                    notifyAnalysisInvalidated();
                    return onlineCheckRevision;
                } catch (Exception ex) {
                    locked = true;
                    phase = "storageError";
                    errorCode = "STORAGE_UNAVAILABLE";
                    notifyAnalysisInvalidated();
                    return -1L;
                }
            }
        }
    }

    private boolean onlineCheckRequired(String token) {
        synchronized (stateLock) {
            return record.active != null && record.active.token.equals(token)
                    && record.active.needsOnlineCheck;
        }
    }

    private long currentOnlineCheckRevision() {
        synchronized (stateLock) {
            return onlineCheckRevision;
        }
    }

    /**
     * Also false when locked, so callers treat a locked broker like a superseded request.
     */
    private boolean isCurrent(long requestEpoch) {
        synchronized (stateLock) { return requestEpoch == epoch && !locked; }
    }

    private boolean sameActiveToken(String token) {
        synchronized (stateLock) {
            return record.active != null && record.active.token.equals(token);
        }
    }

    private JSONObject storageFailure() {
        synchronized (stateLock) {
            locked = true; phase = "storageError"; errorCode = "STORAGE_UNAVAILABLE";
            notifyAnalysisInvalidated();
            return snapshotLocked();
        }
    }

    /**
     * Enrolls the device for the exposed session. The vault is read again, its active session must
     * match memory field for field, and no recovery may be stored. Enrollment runs while
     * commitLock and stateLock are held, so other broker operations wait until it returns.
     */
    void restoreLocalDeviceSession(DeviceRegistrar registrar) throws Exception {
        ensureLoaded();
        synchronized (commitLock) {
            Record storedRecord = parseRecord(vault.read());
            synchronized (stateLock) {
                Active inMemory = record.active;
                JSONObject exposed = localTrainingSnapshot();
                if (exposed.isNull("account") || inMemory == null
                        || storedRecord.active == null
                        || storedRecord.recovery != null
                        || !inMemory.toJson().toString().equals(
                                storedRecord.active.toJson().toString())) {
                    throw new IllegalStateException("APPROVAL_SESSION_INVALID");
                }
                cancellation.throwIfCancelled();
                registrar.enroll(inMemory.token, inMemory.account.accountId,
                        inMemory.account.workspaceId, inMemory.account.expiresAt,
                        cancellation);
            }
        }
    }

    /**
     * Returns -1 when the report scope is refused; otherwise the time left until expiry, floored
     * at zero. Example: expiresAt 10000 with now 12000 gives 0. The one-element array lets the
     * lambda write the result.
     */
    long reportRemainingMillis(JSONObject binding, BooleanSupplier accountCurrent)
            throws IOException {
        long[] remaining = { -1L };
        withReportScope(binding, accountCurrent, () ->
                remaining[0] = Math.max(0L,
                        localTrainingSnapshot().optJSONObject("account")
                                .optLong("expiresAt", -1L) - clock.now()));
        return remaining[0];
    }

    /**
     * Runs output only while the binding still names the exposed account. The binding must hold
     * exactly accountId, workspaceId and an integer revision equal to the current epoch, and
     * accountCurrent must be true. output runs under stateLock, so no state change can interleave.
     */
    boolean withReportScope(JSONObject binding, BooleanSupplier accountCurrent,
                            AccountRuntime.ReportOutput output) throws IOException {
        ensureLoaded();
        synchronized (stateLock) {
            JSONObject current = localTrainingSnapshot();
            JSONObject account = current.optJSONObject("account");
            Object revision = binding == null ? null : binding.opt("revision");
            if (binding == null || binding.length() != 3 || account == null
                    || !(binding.opt("accountId") instanceof String)
                    || !(binding.opt("workspaceId") instanceof String)
                    || !(revision instanceof Integer || revision instanceof Long)
                    || binding.optLong("revision", -1L)
                    != current.optLong("revision", -2L)
                    || !account.optString("accountId").equals(binding.optString("accountId"))
                    || !account.optString("workspaceId")
                    .equals(binding.optString("workspaceId"))
                    || !accountCurrent.getAsBoolean()) {
                return false;
            }
            output.run();
            return true;
        }
    }

    /**
     * Requires the exposed account to be the approved, unexpired teacher at the approved revision.
     * localTrainingSnapshot reports offline whenever it exposes an account, so the phase test only
     * confirms exposure. The binding store commit runs under both broker locks and inside the
     * lease.
     */
    JSONObject commitHubStorageBinding(String approvedAccountId,
                                       String approvedWorkspaceId,
                                       long approvedRevision,
                                       AccountMessageBridge.DocumentLease lease,
                                       HubStorageBindingStore bindingStore,
                                       long storageGeneration,
                                       JSONObject receipt,
                                       JSONObject approval)
            throws Exception {
        ensureLoaded();
        synchronized (commitLock) {
            synchronized (stateLock) {
                JSONObject current = localTrainingSnapshot();
                JSONObject account = current.optJSONObject("account");
                if (account == null
                        || !"teacher".equals(account.optString("role"))
                        || !approvedAccountId.equals(account.optString("accountId"))
                        || !approvedWorkspaceId.equals(account.optString("workspaceId"))
                        || account.optLong("expiresAt") <= clock.now()
                        || approvedRevision != current.optLong("revision", -1L)
                        || !"offline".equals(current.optString("phase"))) {
                    throw new HubStorageBindingStore.BindingException(
                            "HUB_STORAGE_ACCOUNT_REQUIRED");
                }
                return lease.runWhileCurrent(() -> bindingStore.commit(
                        approvedAccountId, approvedWorkspaceId,
                        storageGeneration, receipt, approval, () -> true));
            }
        }
    }

    /**
     * Local view of the session for offline features. The account is exposed, with phase offline,
     * only on secure storage for an unflagged teacher session with no recovery or login ticket.
     * The time must fall between lastVerifiedAt and expiresAt, and phase must be signedIn,
     * offline, or signedOut without an error. Otherwise account is null and phase is signedOut;
     * for example, phase expired hides it.
     */
    JSONObject localTrainingSnapshot() {
        ensureLoaded();
        synchronized (stateLock) {
            JSONObject snapshot = snapshotLocked();
            Active active = record.active;
            long now = clock.now();
            try {
                if (locked || !"secure".equals(vault.persistence())
                        || active == null || active.needsOnlineCheck
                        || record.recovery != null
                        || loginTicket != null || !"teacher".equals(active.account.role)
                        || now < active.lastVerifiedAt || now >= active.account.expiresAt
                        || (!"signedIn".equals(phase) && !"offline".equals(phase)
                        && (!"signedOut".equals(phase) || errorCode != null))) {
                    return snapshot.put("account", JSONObject.NULL)
                            .put("phase", "signedOut");
                }
                return snapshot.put("phase", "offline").put("account",
                        active.account.toJson());
            } catch (JSONException ex) {
                throw new IllegalStateException("BROKER_JSON_FAILURE");
            }
        }
    }

    /**
     * Same gate as localTrainingSnapshot, but returns the raw token with ids and expiry, or null
     * when the gate fails.
     */
    JSONObject borrowCommerceSession() {
        ensureLoaded();
        synchronized (stateLock) {
            Active active = record.active;
            long now = clock.now();
            if (locked || !"secure".equals(vault.persistence())
                    || active == null || active.needsOnlineCheck
                    || record.recovery != null || loginTicket != null
                    || !"teacher".equals(active.account.role)
                    || now < active.lastVerifiedAt || now >= active.account.expiresAt
                    || (!"signedIn".equals(phase) && !"offline".equals(phase)
                    && (!"signedOut".equals(phase) || errorCode != null))) {
                return null;
            }
            try {
                return new JSONObject().put("token", active.token)
                        .put("accountId", active.account.accountId)
                        .put("workspaceId", active.account.workspaceId)
                        .put("expiresAt", active.account.expiresAt);
            } catch (JSONException ex) {
                throw new IllegalStateException("BROKER_JSON_FAILURE");
            }
        }
    }

    private JSONObject snapshot() {
        synchronized (stateLock) { return snapshotLocked(); }
    }

    /**
     * Sets errorCode whatever the epoch, and leaves phase as it is.
     */
    private JSONObject failureSnapshot(String code) {
        synchronized (stateLock) {
            errorCode = code;
            return snapshotLocked();
        }
    }

    private JSONObject publishFailure(long requestEpoch, String code) {
        return publishFailure(requestEpoch, code, "signedOut");
    }

    /**
     * Also used for success, with a null code. It changes nothing once the epoch moved or storage
     * is locked, but still returns the snapshot.
     */
    private JSONObject publishFailure(long requestEpoch, String code, String requestedPhase) {
        synchronized (stateLock) {
            if (requestEpoch == epoch && !locked) {
                phase = requestedPhase;
                errorCode = code;
            }
            return snapshotLocked();
        }
    }

    /**
     * Caller must hold stateLock. The account appears only in signedIn or offline and when not
     * flagged. revokePending covers queued tokens and a pending cancellation, and linking adds the
     * code and its expiry.
     */
    private JSONObject snapshotLocked() {
        try {
            JSONObject result = new JSONObject();
            if (authResult != null) result.put("auth", authResult);
            result.put("revision", epoch).put("phase", locked ? "storageError" : phase)
                    .put("account", ("signedIn".equals(phase) || "offline".equals(phase))
                            && record.active != null
                            && !record.active.needsOnlineCheck
                            ? record.active.account.toJson() : JSONObject.NULL)
                    .put("persistence", locked ? "none" : vault.persistence())
                    .put("revokePending", !record.pending.isEmpty()
                            || (record.recovery != null
                            && "cancelPending".equals(record.recovery.kind)))
                    .put("errorCode", errorCode == null ? JSONObject.NULL : errorCode);
            if ("linking".equals(phase) && record.recovery != null
                    && "linking".equals(record.recovery.kind)) {
                result.put("code", record.recovery.code)
                        .put("expiresAt", record.recovery.leaseUntil);
            }
            return result;
        } catch (JSONException ex) {
            throw new IllegalStateException("BROKER_JSON_FAILURE");
        }
    }

    /**
     * Version 1 has no recovery key, versions 2 and 3 need one, and only version 3 carries the
     * session flag. More than four queued tokens, a repeated token, or any other version rejects
     * the record, which leaves ensureLoaded locked.
     */
    private static Record parseRecord(String value) throws JSONException {
        if (value == null) return Record.empty();
        JSONObject object = new JSONObject(value);
        long version = safeLong(object, "version");
        if (!(version == 1 && exact(object, "version", "active", "pendingRevocations"))
                && !((version == 2 || version == 3)
                && exact(object, "version", "active", "pendingRevocations", "recovery"))) {
            throw new JSONException("record");
        }
        Active active = object.isNull("active") ? null : Active.parse(object.getJSONObject("active"),
                version == 3);
        JSONArray source = object.getJSONArray("pendingRevocations");
        if (source.length() > MAX_PENDING) throw new JSONException("pending");
        List<Pending> pending = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < source.length(); i += 1) {
            Pending item = Pending.parse(source.getJSONObject(i));
            if (!seen.add(item.token)) throw new JSONException("duplicate");
            pending.add(item);
        }
        Recovery recovery = version == 1 || object.isNull("recovery") ? null
                : Recovery.parse(object.getJSONObject("recovery"));
        return new Record(active, pending, recovery);
    }

    /**
     * Requires exactly four keys and role teacher or parent. accountId is up to 128 and
     * workspaceId up to 64 URL-safe characters, and expiresAt must pass safeLong.
     */
    private static Account parseAccount(JSONObject object) throws JSONException {
        if (!exact(object, "accountId", "workspaceId", "role", "expiresAt")
                || !object.optString("role", "").matches("teacher|parent")) {
            throw new JSONException("account");
        }
        return new Account(required(object, "accountId", "^[A-Za-z0-9_-]{1,128}$"),
                required(object, "workspaceId", "^[A-Za-z0-9_-]{1,64}$"),
                safeLong(object, "expiresAt"),
                object.getString("role"));
    }

    /**
     * The key count must equal the number of names given and each name must be present, so extra
     * or missing keys both fail. For example, an object with keys a and b checked against a and c
     * fails.
     */
    private static boolean exact(JSONObject object, String... names) {
        if (object.length() != names.length) return false;
        for (String name : names) if (!object.has(name)) return false;
        return true;
    }

    /**
     * String.matches tests the whole value, so each pattern is a full-string check; non-string
     * values fail.
     */
    private static String required(JSONObject object, String name, String pattern) throws JSONException {
        Object value = object.opt(name);
        if (!(value instanceof String) || !((String) value).matches(pattern)) {
            throw new JSONException(name);
        }
        return (String) value;
    }

    /**
     * Accepts only finite, whole, non-negative numbers up to MAX_SAFE_INTEGER; strings are
     * refused. Example: 1.5 fails because its double and long values differ.
     */
    private static long safeLong(JSONObject object, String name) throws JSONException {
        Object raw = object.opt(name);
        if (!(raw instanceof Number)) throw new JSONException(name);
        Number number = (Number) raw;
        double floating = number.doubleValue();
        long value = number.longValue();
        if (!Double.isFinite(floating) || floating != value
                || value < 0 || value > MAX_SAFE_INTEGER) {
            throw new JSONException(name);
        }
        return value;
    }

    /**
     * Wraps the checked JSONException as an unchecked one for callers that build fixed request
     * bodies.
     */
    private static JSONObject json(String name, String value) {
        try { return new JSONObject().put(name, value); } catch (JSONException ex) { throw new IllegalStateException(); }
    }

    /**
     * Non-transport exceptions give 0, which matches none of the status checks callers make.
     */
    private static int transportStatus(Exception ex) {
        return ex instanceof AccountTransport.TransportException
                ? ((AccountTransport.TransportException) ex).getStatus() : 0;
    }

    /**
     * Passes idle expiry through; every other failure maps to fallback.
     */
    private static String sessionFailureCode(Exception ex, String fallback) {
        if (ex instanceof AccountTransport.TransportException
                && "SESSION_IDLE_EXPIRED".equals(
                ((AccountTransport.TransportException) ex).getCode())) {
            return "SESSION_IDLE_EXPIRED";
        }
        return fallback;
    }

    /**
     * Unavailability here means a 503 or a TRANSPORT_UNAVAILABLE code; statusOnce additionally
     * treats 429 and other 5xx as offline.
     */
    private static boolean isNetwork(Exception ex) {
        if (!(ex instanceof AccountTransport.TransportException)) return false;
        AccountTransport.TransportException transport = (AccountTransport.TransportException) ex;
        return transport.getStatus() == 503
                || "TRANSPORT_UNAVAILABLE".equals(transport.getCode());
    }

    /**
     * Adapts an AccountVault and always reports secure persistence, so brokers built from one can
     * run the password, link and local-exposure paths.
     */
    private static final class AccountVaultAdapter implements Vault {
        private final AccountVault vault;

        AccountVaultAdapter(AccountVault vault) {
            if (vault == null) {
                throw new IllegalArgumentException("BROKER_INVALID_DEPENDENCY");
            }
            this.vault = vault;
        }

        @Override
        public String read() throws Exception {
            return vault.read();
        }

        @Override
        public void write(String value) throws Exception {
            vault.write(value);
        }

        @Override
        public String persistence() {
            return "secure";
        }
    }
}
