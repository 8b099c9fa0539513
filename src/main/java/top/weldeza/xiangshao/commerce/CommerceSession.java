/*
 * Runs an account and purchase session against a remote commerce service and turns every outcome
 * into a validated public snapshot. Callers pass JSON actions to run; inputValue whitelists them,
 * and exclusive runs at most one at a time under a try-lock. That wrapper loads the persisted
 * record through Vault and calls the backend through Transport. State lives in three places: the
 * persisted record (active session, one pending purchase per account, token revocation queue),
 * in-memory caches (catalog, coupons, history, messages, referral), and an entitlement snapshot
 * guarded by entitlementLock and pushed to an EntitlementListener. An epoch counter invalidates
 * work already in flight: logout, cancel, teacher rebinding and teacher expiry bump it. After each
 * network call, code rechecks the epoch and a per-call BooleanSupplier guard before it commits
 * anything. A teacher-managed mode replaces the stored session with one bound from outside and
 * blocks local sign-in actions.
 */
package top.weldeza.xiangshao.commerce;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommerceSession {
  /**
   * 2^53−1, the largest integer a double holds exactly; safeNumber and clock reject anything above
   * it, so every accepted number survives a round trip through a floating-point JSON number.
   */
  private static final long MAX_SAFE = 9007199254740991L;
  /**
   * Every SKU the session recognises in orders, stored pending purchases, coupons and snapshots; a
   * stored pending entry or order whose SKU is missing here makes recordValue or orderValue reject
   * it.
   */
  private static final Set<String> SKUS = new HashSet<>(Arrays.asList("workbench_annual_49", "launch_ambassador", "lifetime_license", "lifetime_upgrade_ambassador", "recharge_2990", "recharge_5990", "recharge_15900", "recharge_1990", "recharge_4990", "recharge_6990", "recharge_15990", "workbench_s_annual", "workbench_splus_annual", "workbench_pro_buyout", "workbench_meet_annual", "workbench_ai_3900", "workbench_openclass_annual", "workbench_training_annual"));
  /**
   * Only these SKUs may open a new purchase; purchase also accepts a SKU from SKUS that is not
   * listed here, but only when it equals the SKU of the account's existing pending purchase.
   */
  private static final Set<String> PURCHASE_SKUS = new HashSet<>(Arrays.asList("recharge_1990", "recharge_2990", "recharge_5990", "recharge_15900", "workbench_s_annual", "workbench_splus_annual", "workbench_pro_buyout", "workbench_meet_annual", "workbench_ai_3900", "workbench_openclass_annual", "workbench_training_annual"));
  /**
   * SKUs priced from the nested workbenchCatalog rather than the top-level catalog;
   * validGrantPoints requires 0 points for them, except workbench_splus_annual and
   * workbench_ai_3900, which require exactly 3900.
   */
  private static final Set<String> WORKBENCH_SKUS = new HashSet<>(Arrays.asList("workbench_s_annual", "workbench_splus_annual", "workbench_pro_buyout", "workbench_meet_annual", "workbench_ai_3900", "workbench_openclass_annual", "workbench_training_annual"));
  /**
   * Failure codes that publicError folds into NETWORK_ERROR, which exclusive and refresh then
   * report with phase "offline" instead of failing the session.
   */
  private static final Set<String> NETWORK = new HashSet<>(Arrays.asList("ACCOUNT_NETWORK_ERROR", "NETWORK_ERROR", "COMMERCE_NETWORK_ERROR", "COMMERCE_REQUEST_TIMEOUT"));
  /**
   * Failure codes after which purchase deletes the stored pending entry, as long as no order id
   * was ever attached to it (no order, no recoveryOrderId, none on the failure).
   */
  private static final Set<String> NO_ORDER = new HashSet<>(Arrays.asList("LAUNCH_SOLD_OUT", "LAUNCH_LIMIT_REACHED", "LICENSE_ALREADY_OWNED", "SALE_PRICE_VERSION_CHANGED", "COUPON_NOT_FOUND", "COUPON_UNAVAILABLE", "COUPON_EXPIRED", "COUPON_NOT_APPLICABLE", "COUPON_THRESHOLD_NOT_MET", "COUPON_TIER_MISMATCH", "COUPON_TIER_UNMAPPED"));
  private final Vault vault;
  private final Transport transport;
  private final LongSupplier now;
  private final SecureRandom random = new SecureRandom();
  /**
   * Serialises actions; exclusive and refreshEntitlement use tryLock, so a second caller gets
   * COMMERCE_BUSY or an unknown entitlement at once instead of waiting; only logout blocks on
   * lock().
   */
  private final ReentrantLock operation = new ReentrantLock();
  /**
   * Bumped by logout, cancel, a changed teacher binding and teacher expiry; an operation records
   * the value at its start and discards its results when the value has moved.
   */
  private final AtomicLong epoch = new AtomicLong();
  /**
   * Liveness check of the caller, set for the length of one operation on this thread and removed
   * in finally; guardCurrent treats a missing guard as current.
   */
  private final ThreadLocal<BooleanSupplier> documentGuard = new ThreadLocal<>();
  /**
   * Guards entitlement and entitlementGeneration; cancel and logout also bump epoch under it, so
   * commitEntitlement sees either the old epoch with its full check or the new one.
   */
  private final Object entitlementLock = new Object();
  /**
   * Held while listeners run so notifications are delivered one at a time and in generation order.
   */
  private final Object entitlementNotificationLock = new Object();
  /**
   * Runs in refreshEntitlement right before the commit; the package-private setter lets tests
   * interleave other calls at that point.
   */
  private Runnable beforeEntitlementCommit = () -> {};
  private volatile EntitlementListener entitlementListener;
  /**
   * Incremented by each entitlement write; notifyEntitlement drops a snapshot whose generation is
   * no longer the latest, so a slow notifier cannot report a superseded state.
   */
  private long entitlementGeneration;
  /**
   * Set when the vault cannot be read or written; no code here sets it back to false, so
   * afterwards every snapshot reports storageError and exclusive refuses work.
   */
  private boolean locked;
  /**
   * True from the start of a logout until it finishes, and afterwards only if storage is locked;
   * while true, snapshots report signedOut and entitlement commits are refused.
   */
  private volatile boolean locallyOut;
  /**
   * Parsed persisted record, null until the first load; save replaces it only after the vault
   * write succeeds, and a few revocation paths assign it directly when saving fails.
   */
  private JSONObject store;
  private JSONObject historyState;
  private JSONObject selectedHistory;
  private JSONArray coupons;
  private JSONObject messageState;
  private JSONObject saleCatalog;
  /**
   * Once set by bindTeacherSession it stays true; only authenticate clears it, after a plain login
   * accepted while no teacher session is bound.
   */
  private volatile boolean teacherManaged;
  /**
   * The externally bound session, of the same shape as a stored active entry; null means teacher
   * mode with nobody signed in, which active() reports as no session.
   */
  private volatile JSONObject teacherActive;
  private volatile String teacherWorkspace;
  /**
   * Token that expire rejected in teacher mode; bindTeacherSession refuses to bind it again.
   */
  private volatile String rejectedTeacherToken;
  /**
   * Cached short-lived messages session used only in teacher mode; messageToken reuses it while
   * its epoch, token, account, workspace and expiry still match.
   */
  private JSONObject messageSession;
  private JSONObject referral;
  /**
   * Account that referral was loaded for; snapshot hides the referral from any other account.
   */
  private String referralOwner;
  private JSONObject entitlement;
  /**
   * Serialized form of the last built snapshot, returned by cachedSnapshot when the operation lock
   * is busy or the caller has gone away.
   */
  private volatile String lastSnapshotRaw;

  public CommerceSession(Vault vault, Transport transport, LongSupplier now) {
    // All three collaborators are required because every action reads the clock and most read the
    // vault or call the transport.
    if (vault == null || transport == null || now == null) throw new NullPointerException("commerce dependencies required");
    this.vault = vault;
    this.transport = transport;
    this.now = now;
    // Starts from the signed-out fallback so a busy call before any real snapshot still returns a
    // well-formed value.
    lastSnapshotRaw = fallbackSnapshot().toString();
    // Generation 0 marks the initial unknown entitlement; every later write gets a higher
    // generation.
    entitlement = unknownEntitlement(0L);
  }

  /**
   * Carries a public error code plus an optional transport status; status 401 counts as an auth
   * failure and 429 as rate limiting. orderId lets purchase recover an order the server created,
   * and retryAfterMs passes through publicError only when it lies between 0 and 600000.
   */
  public static class Failure extends Exception {
    public final String code; public final int status; public String orderId; public Long retryAfterMs;
    public Failure(String code, int status) { super(code); this.code=code; this.status=status; }
    public Failure orderId(String id){ orderId=id; return this; }
    public Failure retryAfterMs(long value){ retryAfterMs=value; return this; }
  }
  /**
   * A null read means nothing has been stored yet, and recordValue turns it into an empty record;
   * any thrown error locks the session.
   */
  public interface Vault { String read() throws Exception; void write(String value) throws Exception; }
  /**
   * Returns the parsed response body; failures are expected to arrive as Failure so that code,
   * status, orderId and retryAfterMs can be read from them.
   */
  public interface Transport { JSONObject request(String endpoint, JSONObject body) throws Exception; }
  /**
   * Receives a copy of each entitlement snapshot that is still the newest when notifyEntitlement
   * runs.
   */
  public interface EntitlementListener { void changed(JSONObject entitlement); }

  public void setEntitlementListener(EntitlementListener listener) { entitlementListener = listener; }

  /**
   * A null hook restores the no-op, so tests can reset it.
   */
  void beforeEntitlementCommitForTest(Runnable hook) { beforeEntitlementCommit = hook == null ? () -> {} : hook; }

  /**
   * Synchronized on this, like snapshot, messageToken and the teacher switch in authenticate, so a
   * rebind never interleaves with those reads of teacherActive and teacherWorkspace.
   */
  public synchronized void bindTeacherSession(JSONObject session) {
    JSONObject candidate = null;
    String workspace = null;
    try {
      // Only an object with exactly four keys is considered, and the getters then require token,
      // workspaceId, accountId and expiresAt; a malformed or missing session binds no one.
      if (session != null && session.length() == 4) {
        String token = session.getString("token");
        workspace = session.getString("workspaceId");
        // activeValue checks the token is bearer-shaped, the account id is valid and expiresAt is
        // a safe integer; anything else throws and lands in the catch below.
        candidate = activeValue(new JSONObject().put("token", token).put("accountId", session.getString("accountId")).put("expiresAt", session.getLong("expiresAt")));
        // An empty workspace, a session already expired, or the token expire rejected earlier all
        // leave teacher mode bound with no session.
        if (workspace.isEmpty() || candidate.getLong("expiresAt") <= clock() || token.equals(rejectedTeacherToken)) { candidate = null; workspace = null; }
      }
    } catch (Exception ignored) { candidate = null; workspace = null; }
    JSONObject previous = teacherActive;
    // Treated as the same binding only when teacher mode was already on and token, account, expiry
    // and workspace all match, or both old and new are empty.
    boolean same = teacherManaged && (previous == null ? candidate == null : candidate != null && previous.optString("token").equals(candidate.optString("token")) && previous.optString("accountId").equals(candidate.optString("accountId")) && previous.optLong("expiresAt") == candidate.optLong("expiresAt")) && Objects.equals(teacherWorkspace, workspace);
    // A real change advances the epoch first, so operations started under the old identity discard
    // what they fetched.
    if (!same) epoch.incrementAndGet();
    // Stays true even when candidate is null; run then blocks sign-in actions other than a plain
    // login while nobody is bound.
    teacherManaged = true;
    teacherActive = candidate;
    teacherWorkspace = workspace;
    // Rebinding the same session keeps every cache and the entitlement.
    if (same) return;
    // A new identity also ends any logout in progress and clears caches tied to the previous
    // account before the next snapshot is built.
    locallyOut = false;
    clearHistory();
    saleCatalog = null;
    coupons = null;
    // Busy callers must not see the previous identity's data through cachedSnapshot.
    lastSnapshotRaw = fallbackSnapshot().toString();
    clearEntitlement();
  }

  public boolean isTeacherManaged() { return teacherManaged; }

  // Downgrades the cached entitlement once the session, the workbench rights or the membership have lapsed.
  public JSONObject entitlement() {
    // Teacher mode with nothing bound has no entitlement to downgrade, so the unknown state is
    // written and returned.
    if (teacherManaged && teacherActive == null) return clearEntitlement();
    JSONObject written = null;
    JSONObject result;
    synchronized (entitlementLock) {
      try {
        // get throws on a missing key; the initial and unknown snapshots carry these keys as JSON
        // null, so the instanceof Number tests below keep them from being treated as times.
        Object expiresAt = entitlement.get("sessionExpiresAt");
        Object throughValue = entitlement.get("activeThrough");
        long clock = clock();
        JSONObject workbench = entitlement.optJSONObject("workbench");
        // A passed session expiry wipes everything back to unknown, whatever the membership says.
        if (expiresAt instanceof Number && ((Number) expiresAt).longValue() <= clock) written = writeEntitlementLocked("unknown", null, null, JSONObject.NULL, null);
        else if (workbench != null && workbench.getLong("validThrough") <= clock) {
          written = writeEntitlementLocked(throughValue instanceof Number && ((Number) throughValue).longValue() > clock ? "active" : "inactive", entitlement.getString("accountId"), ((Number) expiresAt).longValue(), throughValue, clock, entitlement.opt("license"), JSONObject.NULL);
        } else if ("active".equals(entitlement.getString("state")) && throughValue instanceof Number && ((Number) throughValue).longValue() <= clock) {
          written = writeEntitlementLocked("inactive", entitlement.optString("accountId", null), ((Number) expiresAt).longValue(), throughValue, clock, entitlement.opt("license"), entitlement.optInt("version") == 3 ? (workbench == null ? JSONObject.NULL : workbench) : null);
        }
      } catch (Exception ignored) { written = writeEntitlementLocked("unknown", null, null, JSONObject.NULL, null); }
      // Callers get a copy taken under the lock and can never mutate the cached snapshot.
      result = copy(entitlement);
    }
    // Notification happens outside entitlementLock; notifyEntitlement itself skips it if a newer
    // write has happened in the meantime.
    if (written != null) notifyEntitlement(written);
    return result;
  }

  /**
   * A null guard or a busy operation lock does not wait: the entitlement is cleared to unknown and
   * that is returned.
   */
  public JSONObject refreshEntitlement(BooleanSupplier current) {
    if (current == null || !operation.tryLock()) return clearEntitlement();
    JSONObject result;
    try {
      documentGuard.set(current);
      long operationEpoch = epoch.get();
      // Stale epoch, logout, locked storage or a dead caller return whatever entitlement is
      // cached, without touching vault or network.
      if (!entitlementCurrent(operationEpoch)) return entitlement();
      load();
      JSONObject active = active();
      // No session, or one past its expiry, means the membership cannot be asked about, so the
      // entitlement becomes unknown.
      if (active == null || active.getLong("expiresAt") <= clock()) return clearEntitlement();
      String accountId = active.getString("accountId");
      String token = active.getString("token");
      long sessionExpiresAt = active.getLong("expiresAt");
      if (!entitlementCurrent(operationEpoch)) return entitlement();
      // Only the membership endpoint is called; wallet and caches are not refreshed on this path.
      JSONObject membership = membershipValue(request("membership", new JSONObject().put("token", token)));
      JSONObject confirmed = active();
      // Re-reads the active session after the request, so a login or teacher rebind during the
      // call never has the old account's membership committed against it.
      if (!entitlementCurrent(operationEpoch) || confirmed == null || !accountId.equals(confirmed.optString("accountId")) || !token.equals(confirmed.optString("token"))) return entitlement();
      Object activeThrough = membership.get("activeThrough");
      Object pending = membership.get("pendingOrderId");
      // activeThrough must be JSON null or a safe integer and pendingOrderId null or an id of at
      // most 36 characters; anything else fails and the catch clears the entitlement.
      if (!((activeThrough == JSONObject.NULL || safeNumber(activeThrough)) && (pending == JSONObject.NULL || validId(pending, 36)))) throw response();
      long checkedAt = clock();
      // Active only when activeThrough is strictly later than this check; e.g. activeThrough 5000
      // at checkedAt 5000 is inactive, and a null activeThrough is always inactive.
      String state = activeThrough instanceof Number && ((Number) activeThrough).longValue() > checkedAt ? "active" : "inactive";
      beforeEntitlementCommit.run();
      // commitEntitlement rechecks epoch, guard and session under entitlementLock, so this can
      // still fall back to unknown.
      result = commitEntitlement(operationEpoch, accountId, token, sessionExpiresAt, activeThrough, checkedAt, state, current, membership.opt("license"), membership.opt("workbench"));
    } catch (Exception ignored) { result = clearEntitlement(); }
    finally { documentGuard.remove(); operation.unlock(); }
    // Either the committed snapshot or, after any exception, the cleared unknown one.
    return result;
  }

  public JSONObject status() { return status(() -> true); }
  /**
   * Queued token revocations are retried before wallet and membership are refreshed under the
   * current epoch.
   */
  public JSONObject status(BooleanSupplier current) {
    return exclusive(current, () -> {
      flushRevocations();
      return refresh(epoch.get());
    });
  }

  /**
   * The default guard always reports current, so results are discarded only when the epoch moves.
   */
  public JSONObject run(JSONObject rawInput) { return run(rawInput, () -> true); }
  public JSONObject run(JSONObject rawInput, BooleanSupplier current) {
    JSONObject input;
    // Malformed input never reaches the lock; it is answered with an INPUT_INVALID snapshot of the
    // current state.
    try { input = inputValue(rawInput); } catch (Exception ignored) { return snapshot(null, null, null, null, error("INPUT_INVALID")); }
    String action = input.optString("action", "");
    // Teacher mode refuses sign-in, SMS codes and logout, with one exception: a plain login while
    // no teacher session is bound, which authenticate turns into leaving teacher mode.
    if (teacherManaged && (isAuth(action) || "code".equals(action) || "logout".equals(action)) && (!"login".equals(action) || teacherActive != null)) return snapshot(null, null, null, null, error("TEACHER_ACCOUNT_MANAGED"));
    if ("logout".equals(action)) {
      // Logout from a caller that is no longer current does nothing and returns the cached
      // snapshot; a throwing guard counts as not current.
      try { if (current == null || !current.getAsBoolean()) return cachedSnapshot(null); }
      catch (Throwable ignored) { return cachedSnapshot(null); }
      // Logout runs outside exclusive because it must block for the lock rather than fail as busy.
      return logout();
    }
    return exclusive(current, () -> {
      // Captured inside the lock; every dispatched handler compares against this value after each
      // network call.
      long operationEpoch = epoch.get();
      if (isAuth(action)) return authenticate(input, operationEpoch);
      if ("refresh".equals(action)) return refresh(operationEpoch);
      if ("catalog".equals(action)) return catalogSnapshot(operationEpoch);
      if ("referrals".equals(action)) {
        // Referrals need a live, unexpired session; requireActive fails with AUTH_REQUIRED or
        // SESSION_EXPIRED otherwise.
        JSONObject active = requireActive();
        JSONObject loaded = publicReferral(request("referrals", new JSONObject().put("token", active.getString("token"))));
        // A stale operation drops the loaded referral instead of caching it for a possibly
        // different account.
        if (!current(operationEpoch)) return snapshot();
        referral = loaded;
        // Records the owner so snapshot shows this referral only while the same account stays
        // signed in.
        referralOwner = active.getString("accountId");
        // Also refreshes wallet and membership so the returned snapshot is complete.
        return walletMembershipSnapshot(operationEpoch, active);
      }
      if ("coupons".equals(action) || "redeemCoupon".equals(action)) return couponsAction(input, operationEpoch);
      if ("purchase".equals(action)) return purchase(input, operationEpoch);
      if ("confirmOrderAmount".equals(action)) return confirmOrderAmount(input);
      if ("check".equals(action) || "close".equals(action)) return check(operationEpoch, action);
      if (isHistory(action)) return historyAction(input, operationEpoch);
      if (action.equals("messages") || action.equals("nextMessages") || action.equals("readMessage")) return messagesAction(input, operationEpoch);
      // Every other action inputValue accepts is dispatched above, so this path only handles
      // "code": asking the backend to send an SMS challenge.
      JSONObject payload = new JSONObject().put("body", input.getJSONObject("body"));
      JSONObject sms = request("code", payload);
      if (!current(operationEpoch)) return snapshot();
      // The challenge id, expiry and retry delay are checked and handed to the caller in the
      // snapshot's sms field, not stored.
      String challengeId = requiredId(sms, "challengeId", 128);
      long expiresAt = requiredSafe(sms, "expiresAt", true);
      long retryAfterSeconds = requiredSafe(sms, "retryAfterSeconds", true);
      return snapshot(null, null, null, new JSONObject().put("challengeId", challengeId).put("expiresAt", expiresAt).put("retryAfterSeconds", retryAfterSeconds), null);
    });
  }

  /**
   * Taking entitlementLock keeps the bump from landing between commitEntitlement's check and its
   * write; in-flight operations then discard their results at their next epoch check.
   */
  public void cancel() { synchronized (entitlementLock) { epoch.incrementAndGet(); } }

  /**
   * Whitelists and rebuilds a snapshot field by field: nine keys are required, five are optional,
   * any other key is rejected. The result is freshly built, so nothing unvalidated in source can
   * leak through.
   */
  public static JSONObject publicSnapshot(JSONObject source) throws Failure {
    try {
      // The first list is every allowed key, the second the required ones; exact enforces both.
      exact(source, "phase,account,balance,membership,order,history,selectedOrder,catalog,coupons,sms,error,pendingPurchase,messages,referral", "phase,account,balance,membership,order,history,selectedOrder,sms,error");
      String phase = strictString(source, "phase");
      // Only these five phases can appear; the messages and pendingPurchase checks below depend on
      // account, so it is copied first.
      if (!new HashSet<>(Arrays.asList("signedOut", "signedIn", "expired", "storageError", "offline")).contains(phase)) throw response();
      JSONObject result = new JSONObject().put("phase", phase);
      copyNullableAccount(source, result);
      copyNullableSafe(source, result, "balance");
      // Membership is checked against the account already copied into result, so the order of
      // these calls matters.
      copyNullableMembership(source, result);
      copyNullableOrder(source, result, "order");
      copyNullableMessages(source, result);
      copyNullableHistory(source, result);
      copyNullableOrder(source, result, "selectedOrder");
      if (source.has("catalog")) result.put("catalog", source.isNull("catalog") ? JSONObject.NULL : publicCatalog(source.getJSONObject("catalog")));
      if (source.has("coupons")) result.put("coupons", source.isNull("coupons") ? JSONObject.NULL : publicCoupons(source.getJSONArray("coupons")));
      if (source.has("referral")) result.put("referral", source.isNull("referral") ? JSONObject.NULL : publicReferral(source.getJSONObject("referral")));
      copyNullableSms(source, result);
      copyNullableError(source, result);
      // A pending purchase without an order is only meaningful for a signed-in account, and it
      // must never appear beside an order.
      if (source.has("pendingPurchase")) {
        JSONObject pending = source.getJSONObject("pendingPurchase");
        exact(pending, "sku,requestId", "sku,requestId");
        String sku = strictString(pending, "sku");
        if (!SKUS.contains(sku) || result.isNull("account") || !result.isNull("order")) throw response();
        result.put("pendingPurchase", new JSONObject().put("sku", sku).put("requestId", requiredId(pending, "requestId", 128)));
      }
      return result;
    } catch (Failure e) { throw e; }
    catch (Exception ignored) { throw response(); }
  }

  /**
   * The referral code must be 6 to 32 upper-case letters or digits; "referrals" may be present but
   * is dropped from the rebuilt value.
   */
  private static JSONObject publicReferral(JSONObject source) throws Exception {
    exact(source, "code,stats,rewards,referrals", "code,stats,rewards");
    String code = strictString(source, "code");
    if (!code.matches("[A-Z0-9]{6,32}")) throw response();
    JSONObject stats = source.getJSONObject("stats");
    exact(stats, "invited,registered,paid,rewardPoints", "invited,registered,paid,rewardPoints");
    // All four counters must be safe integers, zero allowed.
    for (String key : new String[]{"invited", "registered", "paid", "rewardPoints"}) requiredSafe(stats, key, true);
    JSONArray rewards = new JSONArray();
    for (JSONObject item : objects(source.getJSONArray("rewards"))) {
      exact(item, "eventId,kind,amount,orderId,state,createdAt,reversedAt", "eventId,kind,amount,orderId,state,createdAt");
      String eventId = strictString(item, "eventId");
      // Event ids are free-form strings but capped at 180 characters.
      if (eventId.length() > 180) throw response();
      // amount must be non-zero while createdAt may be zero; kind and state are only checked to be
      // strings.
      JSONObject reward = new JSONObject().put("eventId", eventId).put("kind", strictString(item, "kind")).put("amount", requiredSafe(item, "amount", false)).put("state", strictString(item, "state")).put("createdAt", requiredSafe(item, "createdAt", true));
      // orderId is JSON null or an id of at most 36 characters; reversedAt is JSON null or a safe
      // integer.
      Object orderId = item.get("orderId"); if (orderId != JSONObject.NULL && !validId(orderId, 36)) throw response(); reward.put("orderId", orderId);
      Object reversedAt = item.get("reversedAt"); if (reversedAt != JSONObject.NULL && !safeNumber(reversedAt)) throw response(); reward.put("reversedAt", reversedAt);
      rewards.put(reward);
    }
    // stats is passed on as received after its exact key and number checks; rewards are the
    // rebuilt copies.
    return new JSONObject().put("code", code).put("stats", stats).put("rewards", rewards);
  }

  /**
   * Validates the entitlement shapes writeEntitlementLocked produces: version 1 has seven keys,
   * version 2 adds license, and version 3 adds license and workbench, each required at its
   * version.
   */
  public static JSONObject publicEntitlement(JSONObject source) throws Exception {
    long version = requiredSafe(source, "version", false);
    if (version != 1L && version != 2L && version != 3L) throw response();
    String keys = "version,generation,state,accountId,sessionExpiresAt,activeThrough,checkedAt" + (version >= 2L ? ",license" : "") + (version == 3L ? ",workbench" : "");
    exact(source, keys, keys);
    requiredSafe(source, "generation", true);
    String state = strictString(source, "state");
    if (!state.matches("unknown|active|inactive")) throw response();
    // The three times are JSON null or safe integers; accountId is JSON null or an id of at most
    // 128 characters.
    for (String key : new String[]{"sessionExpiresAt", "activeThrough", "checkedAt"}) if (!(source.get(key) == JSONObject.NULL || safeNumber(source.get(key)))) throw response();
    Object accountId = source.get("accountId"); if (accountId != JSONObject.NULL && !validId(accountId, 128)) throw response();
    // An unknown state must carry no account, session expiry, membership end or check time.
    if (state.equals("unknown")) for (String key : new String[]{"accountId", "sessionExpiresAt", "activeThrough", "checkedAt"}) if (source.get(key) != JSONObject.NULL) throw response();
    if (version >= 2L) {
      Object license = source.get("license");
      if (license != JSONObject.NULL) {
        // A license is only allowed on a known state with an account, a session expiry and a check
        // time.
        if (!(license instanceof JSONObject) || state.equals("unknown") || accountId == JSONObject.NULL || source.isNull("sessionExpiresAt") || source.isNull("checkedAt")) throw response();
        exact((JSONObject) license, "active,sku,grantedAt,source", "active,sku,grantedAt,source");
      }
      // licenseValue accepts JSON null or a fully valid lifetime license and throws otherwise.
      licenseValue(license);
    }
    if (version == 3L) {
      // Version 3 is only written for a signed-in, checked state; workbench, when present, must
      // belong to that account and be checked no later than checkedAt.
      if (state.equals("unknown") || accountId == JSONObject.NULL || source.isNull("checkedAt")) throw response();
      if (!source.isNull("workbench")) workbenchValue(source.get("workbench"), (String) accountId, source.getLong("checkedAt"));
    }
    return copy(source);
  }

  /**
   * Needs the exact millisecond UTC form; the regex fixes the layout, and the strict non-lenient
   * parse plus re-formatting rejects impossible calendar values that still fit the pattern.
   */
  private static boolean isoDate(Object value) {
    if (!(value instanceof String)) return false;
    String text = (String) value;
    if (!text.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z")) return false;
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("UTC")); format.setLenient(false);
    ParsePosition position = new ParsePosition(0); Date parsed = format.parse(text, position);
    // Re-formatting must give back the same text, so a value the parser would normalise is also
    // refused.
    return parsed != null && position.getIndex() == text.length() && value.equals(format.format(parsed));
  }

  /**
   * JSON null means no license; otherwise the object must say active true, sku lifetime_license, a
   * strict ISO grantedAt, and one of three sources.
   */
  private static Object licenseValue(Object licenseValue) throws Exception {
    if (licenseValue == JSONObject.NULL) return JSONObject.NULL;
    if (!(licenseValue instanceof JSONObject)) throw response();
    JSONObject license = (JSONObject) licenseValue;
    if (!Boolean.TRUE.equals(license.get("active")) || !"lifetime_license".equals(license.get("sku")) || !isoDate(license.get("grantedAt")) || !strictString(license, "source").matches("purchase|upgrade_ambassador|admin")) throw response();
    // Rebuilt from the checked fields, so any extra keys in the input are dropped.
    return new JSONObject().put("active", true).put("sku", "lifetime_license").put("grantedAt", license.get("grantedAt")).put("source", license.get("source"));
  }

  /**
   * Rebuilds a membership response keeping only the validated fields; optional parts are copied
   * only when present, so a missing key and an explicit null stay distinct.
   */
  private static JSONObject membershipValue(JSONObject source) throws Exception {
    Object activeThrough = source.get("activeThrough");
    Object pending = source.get("pendingOrderId");
    if (!((activeThrough == JSONObject.NULL || safeNumber(activeThrough)) && (pending == JSONObject.NULL || validId(pending, 36)))) throw response();
    JSONObject membership = new JSONObject().put("activeThrough", activeThrough).put("pendingOrderId", pending);
    if (source.has("legacyEntitlements")) {
      JSONArray input = source.getJSONArray("legacyEntitlements"), output = new JSONArray();
      Set<String> products = new HashSet<>();
      // At most two legacy entries, each for unit or paper, no product twice, a 1–40 character
      // type, the fixed source and a null or ISO expiry.
      if (input.length() > 2) throw response();
      for (JSONObject item : objects(input)) {
        String product = strictString(item, "product"), type = strictString(item, "type");
        Object expiresAt = item.get("expiresAt");
        if (!product.matches("unit|paper") || !products.add(product) || type.isEmpty() || type.length() > 40 || !"legacy-account-v2".equals(item.get("source")) || !(expiresAt == JSONObject.NULL || isoDate(expiresAt))) throw response();
        output.put(new JSONObject().put("product", product).put("type", type).put("expiresAt", expiresAt).put("source", "legacy-account-v2"));
      }
      membership.put("legacyEntitlements", output);
    }
    if (source.has("license")) membership.put("license", licenseValue(source.get("license")));
    // Here the workbench block is only checked against its own accountId and checkedAt;
    // commitEntitlement checks it again against the signed-in account and the current time.
    if (source.has("workbench")) { JSONObject workbench = source.getJSONObject("workbench"); membership.put("workbench", workbenchValue(workbench, workbench.getString("accountId"), workbench.getLong("checkedAt"))); }
    if (source.has("upgradeOffer")) {
      Object offerValue = source.get("upgradeOffer");
      if (offerValue == JSONObject.NULL) membership.put("upgradeOffer", JSONObject.NULL);
      else {
        // An upgrade offer cannot appear with an owned license; a JSON null license counts as none
        // because optJSONObject returns null for it.
        if (!(offerValue instanceof JSONObject) || membership.optJSONObject("license") != null) throw response();
        JSONObject offer = (JSONObject) offerValue;
        if (!"lifetime_upgrade_ambassador".equals(offer.get("sku"))) throw response();
        // priceCents must be non-zero, while creditedCents may be zero.
        membership.put("upgradeOffer", new JSONObject().put("sku", "lifetime_upgrade_ambassador").put("priceCents", requiredSafe(offer, "priceCents", false)).put("creditedCents", requiredSafe(offer, "creditedCents", true)));
      }
    }
    return membership;
  }

  /**
   * Accepts a workbench rights block for one account as of sessionCheckedAt, and returns a rebuilt
   * copy with only the known fields.
   */
  private static JSONObject workbenchValue(Object value, String expectedAccountId, long sessionCheckedAt) throws Exception {
    if (!(value instanceof JSONObject)) throw response();
    JSONObject source = (JSONObject) value, rights = source.getJSONObject("rights"), outputRights = new JSONObject(), outputQuotas = new JSONObject();
    long checkedAt = requiredSafe(source, "checkedAt", true), validThrough = requiredSafe(source, "validThrough", true);
    // Needs checkedAt ≤ sessionCheckedAt < validThrough and checkedAt < validThrough; e.g.
    // checkedAt 100, session 150, validThrough 200 passes, but validThrough 150 fails.
    if (requiredSafe(source, "version", false) != 1L || !"wb-20261002".equals(source.opt("policyVersion")) || !expectedAccountId.equals(source.opt("accountId")) || checkedAt > sessionCheckedAt || validThrough <= sessionCheckedAt || validThrough <= checkedAt) throw response();
    JSONArray plans = source.getJSONArray("plans"), outputPlans = new JSONArray();
    Set<String> seenPlans = new HashSet<>();
    if (plans.length() > 7) throw response();
    // Up to seven plans, each one of the seven known names and none repeated.
    for (int i = 0; i < plans.length(); i++) { String plan = plans.getString(i); if (!Arrays.asList("s", "plus", "buyout", "meet", "ai", "openclass", "training").contains(plan) || !seenPlans.add(plan)) throw response(); outputPlans.put(plan); }
    // Each of the nine rights must be a real boolean; a string or number is refused.
    for (String key : new String[]{"deviceLink", "proLocalAnalysis", "bulkReports", "detailedReports", "allAi", "trainingCloud", "openClass", "onlineMeet", "faceSign"}) { if (!(rights.opt(key) instanceof Boolean)) throw response(); outputRights.put(key, rights.getBoolean(key)); }
    for (String key : new String[]{"monthlyAiPoints", "generalGrantPoints", "openClassPerYear", "onlineMeetPerYear", "faceSignPerMonth"}) {
      long pointValue = requiredSafe(source, key, true);
      // Each point field is either 0 or one fixed value: monthlyAiPoints 150, generalGrantPoints
      // 3900, openClassPerYear 10, onlineMeetPerYear 3, faceSignPerMonth 100.
      if (key.equals("monthlyAiPoints") ? pointValue != 0L && pointValue != 150L : key.equals("generalGrantPoints") ? pointValue != 0L && pointValue != 3900L : key.equals("openClassPerYear") ? pointValue != 0L && pointValue != 10L : key.equals("onlineMeetPerYear") ? pointValue != 0L && pointValue != 3L : pointValue != 0L && pointValue != 100L) throw response();
    }
    // quotas may be absent and is then treated as empty, but if present it must be an object.
    if (source.has("quotas") && !(source.opt("quotas") instanceof JSONObject)) throw response();
    JSONObject quotas = source.optJSONObject("quotas");
    if (quotas == null) quotas = new JSONObject();
    for (String key : new String[]{"monthlyAi", "openClass", "onlineMeet", "faceSign"}) if (quotas.has(key)) {
      JSONObject quota = quotas.getJSONObject(key);
      long limit = requiredSafe(quota, "limit", true), used = requiredSafe(quota, "used", true), reserved = requiredSafe(quota, "reserved", true), remaining = requiredSafe(quota, "remaining", true);
      String period = quota.getString("period");
      // Each quota must balance, used + reserved + remaining = limit, with every part at most
      // 1000000; e.g. limit 150, used 20, reserved 5, remaining 125 passes.
      if (limit > 1000000L || used > 1000000L || reserved > 1000000L || remaining > 1000000L || used + reserved + remaining != limit || period.length() > 40) throw response();
      outputQuotas.put(key, new JSONObject().put("limit", limit).put("used", used).put("reserved", reserved).put("remaining", remaining).put("period", period));
    }
    // The point fields are copied from source after the checks above; everything else comes from
    // the validated locals.
    return new JSONObject().put("version", 1).put("policyVersion", "wb-20261002").put("accountId", expectedAccountId).put("checkedAt", checkedAt).put("validThrough", validThrough).put("plans", outputPlans).put("rights", outputRights).put("monthlyAiPoints", source.get("monthlyAiPoints")).put("generalGrantPoints", source.get("generalGrantPoints")).put("openClassPerYear", source.get("openClassPerYear")).put("onlineMeetPerYear", source.get("onlineMeetPerYear")).put("faceSignPerMonth", source.get("faceSignPerMonth")).put("quotas", outputQuotas);
  }

  /**
   * Lower-case letters, digits and hyphens, starting with a letter or digit, 1 to 40 characters.
   */
  private static boolean validSalePriceVersion(Object value) { return value instanceof String && ((String) value).matches("[a-z0-9][a-z0-9-]{0,39}"); }
  /**
   * Prices must be non-zero and at most 100000000 cents.
   */
  private static long catalogPrice(JSONObject source, String key) throws Exception { long value = requiredSafe(source, key, false); if (value > 100000000L) throw response(); return value; }

  /**
   * Accepts the nested workbench catalog. A catalog marked not ready collapses to a fixed
   * placeholder with payments off; otherwise all seven offers must be present with their expected
   * SKUs.
   */
  private static JSONObject workbenchCatalogValue(Object rawValue) throws Exception {
    if (!(rawValue instanceof JSONObject)) throw response();
    JSONObject source = (JSONObject) rawValue;
    if (requiredSafe(source, "version", false) != 1L || !(source.opt("paymentsEnabled") instanceof Boolean)) throw response();
    // Only an explicit false counts as not ready; a missing ready key goes on to the full checks.
    if (Boolean.FALSE.equals(source.opt("ready"))) return new JSONObject().put("version", 1).put("ready", false).put("paymentsEnabled", false).put("plans", JSONObject.NULL).put("standalone", JSONObject.NULL);
    if (!validSalePriceVersion(source.opt("salePriceVersion"))) throw response();
    JSONObject result = new JSONObject().put("version", 1).put("salePriceVersion", source.get("salePriceVersion")).put("paymentsEnabled", source.get("paymentsEnabled"));
    String[] names = {"s", "plus", "buyout", "meet", "ai", "openclass", "training"}, skus = {"workbench_s_annual", "workbench_splus_annual", "workbench_pro_buyout", "workbench_meet_annual", "workbench_ai_3900", "workbench_openclass_annual", "workbench_training_annual"};
    JSONObject plans = source.getJSONObject("plans"), standalone = source.getJSONObject("standalone"), outputPlans = new JSONObject(), outputStandalone = new JSONObject();
    // The first three names (s, plus, buyout) are plans with an entitlements block; the other four
    // are standalone add-ons.
    for (int i = 0; i < 7; i++) {
      JSONObject input = i < 3 ? plans.getJSONObject(names[i]) : standalone.getJSONObject(names[i]);
      if (!skus[i].equals(input.opt("sku"))) throw response();
      JSONObject output = new JSONObject().put("sku", skus[i]).put("priceCents", catalogPrice(input, "priceCents"));
      String pointField = "faceSignPerMonth";
      if (i < 3) {
        JSONObject entitlements = input.getJSONObject("entitlements"), outputEntitlements = new JSONObject();
        for (String key : new String[]{"deviceLink", "proLocalAnalysis", "bulkReports", "detailedReports"}) { if (!(entitlements.opt(key) instanceof Boolean)) throw response(); outputEntitlements.put(key, entitlements.getBoolean(key)); }
        for (String key : new String[]{"monthlyAiPoints", "generalGrantPoints", "openClassPerYear", "onlineMeetPerYear", "faceSignPerMonth"}) { long value = requiredSafe(entitlements, key, true); if (value > 1000000L) throw response(); outputEntitlements.put(key, value); }
        // trainingCloud must be false for the s plan (index 0) and true for plus and buyout.
        if (!(entitlements.opt("trainingCloud") instanceof Boolean) || entitlements.getBoolean("trainingCloud") != (i != 0)) throw response();
        outputEntitlements.put("trainingCloud", entitlements.getBoolean("trainingCloud"));
        String duration = entitlements.getString("duration"); if (!duration.equals("annual") && !duration.equals("perpetual")) throw response();
        outputEntitlements.put("duration", duration); output.put("entitlements", outputEntitlements); outputPlans.put(names[i], output);
      } else {
        if (requiredSafe(input, "validMonths", false) != 12L) throw response();
        // Each standalone offer carries one point field: meet onlineMeetPerYear, ai
        // generalGrantPoints, openclass openClassPerYear, and training keeps the default
        // faceSignPerMonth.
        if (i == 3) pointField = "onlineMeetPerYear"; else if (i == 4) pointField = "generalGrantPoints"; else if (i == 5) pointField = "openClassPerYear";
        // The training add-on must have trainingCloud true; the others may omit it or set it
        // false.
        if (i == 6 ? !Boolean.TRUE.equals(input.opt("trainingCloud")) : input.has("trainingCloud") && !Boolean.FALSE.equals(input.opt("trainingCloud"))) throw response();
        output.put("validMonths", 12).put(pointField, requiredSafe(input, pointField, true)); if (input.has("trainingCloud")) output.put("trainingCloud", input.get("trainingCloud")); outputStandalone.put(names[i], output);
      }
    }
    return result.put("plans", outputPlans).put("standalone", outputStandalone);
  }

  /**
   * Failures keep their code and any other exception becomes RESPONSE_INVALID, so callers only
   * ever see Failure.
   */
  private static JSONObject catalogValue(JSONObject source) throws Exception { try { return parseCatalog(source); } catch (Failure e) { throw e; } catch (Exception ignored) { throw response(); } }
  private static JSONObject parseCatalog(JSONObject source) throws Exception {
    JSONObject workbenchCatalog = source.has("workbenchCatalog") ? workbenchCatalogValue(source.get("workbenchCatalog")) : null;
    // With only a workbench catalog, a smaller shape is returned. A not-ready placeholder has no
    // salePriceVersion and falls back to "unavailable", and its paymentsEnabled is false.
    if (workbenchCatalog != null && (!source.has("membership") || !source.has("launchOffer"))) return new JSONObject().put("salePriceVersion", workbenchCatalog.optString("salePriceVersion", "unavailable")).put("paymentsEnabled", workbenchCatalog.optBoolean("paymentsEnabled", false)).put("workbenchCatalog", workbenchCatalog);
    if (!validSalePriceVersion(source.opt("salePriceVersion"))) throw response();
    JSONObject membership = source.getJSONObject("membership"), initialGrant = membership.getJSONObject("initialGrant"), renewal = membership.getJSONObject("renewal");
    JSONObject launch = source.getJSONObject("launchOffer"), licenses = source.getJSONObject("licenses"), lifetime = licenses.getJSONObject("lifetime"), upgrade = licenses.getJSONObject("launchUpgrade"), availability = source.getJSONObject("availability");
    // Each fixed offer must carry its expected id or SKU, and paymentsEnabled must be a real
    // boolean.
    if (!"workbench_annual_49".equals(membership.opt("id")) || !"launch_ambassador".equals(launch.opt("sku")) || !"lifetime_license".equals(lifetime.opt("sku")) || !"lifetime_upgrade_ambassador".equals(upgrade.opt("sku")) || !(availability.opt("paymentsEnabled") instanceof Boolean)) throw response();
    long limit = requiredSafe(launch, "totalLimit", false), remaining = requiredSafe(availability, "launchRemaining", true);
    // The launch limit must be non-zero and no smaller than what remains.
    if (remaining > limit) throw response();
    JSONObject recharges = new JSONObject();
    JSONArray rechargeInput = source.getJSONArray("recharges");
    // Each of the four recharge SKUs must appear exactly once; a duplicate row fails, and rows for
    // other ids are ignored.
    for (String sku : new String[]{"recharge_1990", "recharge_2990", "recharge_5990", "recharge_15900"}) {
      JSONObject found = null;
      for (JSONObject row : objects(rechargeInput)) if (sku.equals(row.opt("id"))) { if (found != null) throw response(); found = row; }
      if (found == null) throw response();
      recharges.put(sku, new JSONObject().put("priceCents", catalogPrice(found, "priceCents")).put("generalPoints", requiredSafe(found, "generalPoints", true)));
    }
    // Flattens the response into the public catalog shape that publicCatalog and snapshots
    // validate.
    JSONObject result = new JSONObject().put("salePriceVersion", source.getString("salePriceVersion")).put("paymentsEnabled", availability.getBoolean("paymentsEnabled")).put("launchRemaining", remaining).put("launchLimit", limit)
      .put("annual", new JSONObject().put("priceCents", catalogPrice(membership, "priceYearCents")).put("points", requiredSafe(initialGrant, "generalPoints", true)).put("renewalCents", catalogPrice(renewal, "priceCents")).put("renewalPoints", requiredSafe(renewal, "generalPoints", true)))
      .put("launch", new JSONObject().put("priceCents", catalogPrice(launch, "priceCents")).put("points", requiredSafe(launch, "points", true))).put("lifetime", new JSONObject().put("priceCents", catalogPrice(lifetime, "priceCents"))).put("upgrade", new JSONObject().put("priceCents", catalogPrice(upgrade, "priceCents"))).put("recharges", recharges);
    if (workbenchCatalog != null) result.put("workbenchCatalog", workbenchCatalog);
    return result;
  }

  /**
   * Accepts either shape parseCatalog produces: the workbench-only form (workbenchCatalog without
   * annual) or the full form.
   */
  private static JSONObject publicCatalog(JSONObject source) throws Exception {
    if (source.has("workbenchCatalog") && !source.has("annual")) {
      exact(source, "salePriceVersion,paymentsEnabled,workbenchCatalog", "salePriceVersion,paymentsEnabled,workbenchCatalog");
      if (!validSalePriceVersion(source.opt("salePriceVersion")) || !(source.opt("paymentsEnabled") instanceof Boolean)) throw response();
      JSONObject workbenchCatalog = workbenchCatalogValue(source.get("workbenchCatalog"));
      return new JSONObject().put("salePriceVersion", source.get("salePriceVersion")).put("paymentsEnabled", source.get("paymentsEnabled")).put("workbenchCatalog", workbenchCatalog);
    }
    // workbenchCatalog is required exactly when present, so it is effectively optional in the full
    // form.
    exact(source, "salePriceVersion,paymentsEnabled,launchRemaining,launchLimit,annual,launch,lifetime,upgrade,recharges,workbenchCatalog", "salePriceVersion,paymentsEnabled,launchRemaining,launchLimit,annual,launch,lifetime,upgrade,recharges" + (source.has("workbenchCatalog") ? ",workbenchCatalog" : ""));
    if (!validSalePriceVersion(source.opt("salePriceVersion")) || !(source.opt("paymentsEnabled") instanceof Boolean) || requiredSafe(source, "launchRemaining", true) > requiredSafe(source, "launchLimit", false)) throw response();
    JSONObject annual = source.getJSONObject("annual"), launch = source.getJSONObject("launch");
    exact(annual, "priceCents,points,renewalCents,renewalPoints", "priceCents,points,renewalCents,renewalPoints"); exact(launch, "priceCents,points", "priceCents,points");
    catalogPrice(annual, "priceCents"); requiredSafe(annual, "points", true); catalogPrice(annual, "renewalCents"); requiredSafe(annual, "renewalPoints", true); catalogPrice(launch, "priceCents"); requiredSafe(launch, "points", true);
    for (String key : new String[]{"lifetime", "upgrade"}) { JSONObject item = source.getJSONObject(key); exact(item, "priceCents", "priceCents"); catalogPrice(item, "priceCents"); }
    JSONObject recharges = source.getJSONObject("recharges"); exact(recharges, "recharge_1990,recharge_2990,recharge_5990,recharge_15900", "recharge_1990,recharge_2990,recharge_5990,recharge_15900");
    for (String key : new String[]{"recharge_1990", "recharge_2990", "recharge_5990", "recharge_15900"}) { JSONObject item = recharges.getJSONObject(key); exact(item, "priceCents,generalPoints", "priceCents,generalPoints"); catalogPrice(item, "priceCents"); requiredSafe(item, "generalPoints", true); }
    if (source.has("workbenchCatalog")) workbenchCatalogValue(source.get("workbenchCatalog"));
    // Every field was checked above, so the validated source is returned as a deep copy.
    return copy(source);
  }

  private JSONObject exclusive(Task work) { return exclusive(() -> true, work); }
  /**
   * Wraps each run action: checks the guard, takes the lock without waiting, loads the record,
   * refuses work when storage is locked, and turns any throwable into an error snapshot.
   */
  private JSONObject exclusive(BooleanSupplier current, Task work) {
    if (current == null) return snapshot(null, null, null, null, error("INPUT_INVALID"));
    // A concurrent caller gets the last snapshot with COMMERCE_BUSY rather than blocking.
    if (!operation.tryLock()) return cachedSnapshot(error("COMMERCE_BUSY"));
    try {
      documentGuard.set(current);
      // A caller that is gone before any work starts gets the current snapshot unchanged.
      if (!guardCurrent()) return snapshot();
      load();
      if (locked) throw fail("STORAGE_ERROR");
      return work.run();
    } catch (Throwable t) {
      // Any failure leaves the entitlement unknown, since it can no longer be trusted.
      clearEntitlement();
      JSONObject failure = publicError(t);
      // A network error with a session still present reports "offline" and keeps the account
      // visible; other errors keep the derived phase.
      return snapshot("NETWORK_ERROR".equals(failure.optString("code")) && active() != null ? "offline" : null, null, null, null, failure);
    } finally { documentGuard.remove(); operation.unlock(); }
  }

  /**
   * Signs out in two steps: first, without the operation lock, the epoch is bumped, locallyOut is
   * set and the entitlement becomes unknown, so work in flight is invalidated and snapshots show
   * signedOut at once; then it waits for the lock to persist the change.
   */
  private JSONObject logout() {
    if (teacherManaged) return snapshot(null, null, null, null, error("TEACHER_ACCOUNT_MANAGED"));
    JSONObject entitlementSnapshot;
    synchronized (entitlementLock) {
      epoch.incrementAndGet();
      locallyOut = true;
      entitlementSnapshot = writeEntitlementLocked("unknown", null, null, JSONObject.NULL, null);
    }
    notifyEntitlement(entitlementSnapshot);
    clearHistory();
    // Unlike other actions this blocks, so a logout is never lost to COMMERCE_BUSY.
    operation.lock();
    try {
      // A teacher binding can arrive while waiting for the lock; logout then backs out and reports
      // the managed account.
      if (teacherManaged) { locallyOut = false; return snapshot(null, null, null, null, error("TEACHER_ACCOUNT_MANAGED")); }
      load();
      JSONObject active = store.optJSONObject("active");
      JSONObject cleared = copy(store).put("active", JSONObject.NULL);
      // The old token goes onto the revocation queue in the same record that drops it; expired
      // tokens are not queued.
      JSONObject committed = withRetired(cleared, active);
      store = committed;
      // A failed save is ignored here; save has already set locked, so the finally keeps
      // locallyOut and snapshots report storageError.
      try { save(committed); } catch (Failure ignored) {}
      // Tries each queued revocation and removes one entry per success; when saving that change
      // fails, the shrunken list is kept in memory.
      for (JSONObject revocation : objects(store.getJSONArray("revocations"))) if (revoke(revocation)) {
        JSONArray updated = new JSONArray(); for (JSONObject item : objects(store.getJSONArray("revocations"))) if (!item.getString("token").equals(revocation.getString("token"))) updated.put(item);
        JSONObject updatedStore = copy(store).put("revocations", updated); try { save(updatedStore); } catch (Failure ignored) { store=updatedStore; }
      }
      return snapshot();
    } catch (Throwable t) { return snapshot(null, null, null, null, publicError(t)); }
    finally { locallyOut = locked; operation.unlock(); }
  }

  /**
   * Signs in by login, register, reset or legacy linking. Each path ends in a login ticket
   * exchanged for a session, which is stored as active and is retired if the operation became
   * stale.
   */
  private JSONObject authenticate(JSONObject input, long operationEpoch) throws Exception {
    String action = input.getString("action"); boolean legacy = action.startsWith("legacy");
    // The entitlement from any previous session is cleared before credentials are sent.
    clearEntitlement();
    // Legacy linking needs a signed-out state so the linked account cannot silently replace a
    // session.
    if (legacy && active() != null) throw fail("LEGACY_ALREADY_SIGNED_IN");
    // With at most 14 queued, retiring both the old token and a discarded candidate still fits
    // under the 16-entry cap that withRetired and recordValue enforce.
    flushRevocations(); if (store.getJSONArray("revocations").length() > 14) throw fail("REVOCATION_QUEUE_FULL");
    if (!current(operationEpoch)) return snapshot();
    String protectedReferralAccount = null;
    // register and reset first call their own endpoint; the account id it returns must later equal
    // the account of the exchanged session.
    if ("register".equals(action) || "reset".equals(action)) {
      JSONObject protectedResponse = request(action, new JSONObject().put("body", input.getJSONObject("body")));
      if (!current(operationEpoch)) return snapshot();
      protectedReferralAccount = requiredId(protectedResponse, "accountId", 128);
      if (!Boolean.TRUE.equals(protectedResponse.opt("register".equals(action) ? "bound" : "passwordChanged"))) throw response();
    }
    JSONObject login = legacy ? legacyLogin(input, operationEpoch) : request("login", new JSONObject().put("body", credentials(input.getJSONObject("body"))));
    if (login == null || !current(operationEpoch)) return snapshot();
    String ticket = strictString(login, "loginTicket");
    // A login ticket must be exactly 43 URL-safe characters.
    if (!ticket.matches("[A-Za-z0-9_-]{43}")) throw response();
    // Exchanges the ticket for a session token scoped to the "workbench" product, and checks the
    // response echoes that product.
    JSONObject exchanged = request("exchange", new JSONObject().put("body", new JSONObject().put("loginTicket", ticket).put("product", "workbench")));
    if (!"workbench".equals(exchanged.opt("product"))) throw response();
    JSONObject candidate = activeValue(new JSONObject().put("token", strictString(exchanged, "sessionToken")).put("accountId", strictString(exchanged, "accountId")).put("expiresAt", requiredSafe(exchanged, "expiresAt", true)));
    // A session that is already expired on arrival is refused.
    if (candidate.getLong("expiresAt") <= clock()) throw response();
    // Work that became stale after the exchange revokes the new token instead of storing it.
    if (!current(operationEpoch)) { retire(candidate); return snapshot(); }
    if (legacy) protectedReferralAccount = requiredId(login, "accountId", 128);
    // The session must belong to the account the protected call or legacy link reported; otherwise
    // the token is revoked and the sign-in fails.
    if (protectedReferralAccount != null && !protectedReferralAccount.equals(candidate.getString("accountId"))) { retire(candidate); throw response(); }
    JSONObject oldActive = store.optJSONObject("active");
    // Teacher mode with nobody bound accepts a plain login; the prior stored active entry is kept
    // so it can be restored if the epoch moves.
    boolean acceptedTeacherLogin = teacherManaged && teacherActive == null && "login".equals(action);
    Object previousTeacherActive = acceptedTeacherLogin ? store.opt("active") : null;
    if (previousTeacherActive == null) previousTeacherActive = JSONObject.NULL;
    JSONObject prepared = copy(store).put("active", candidate);
    // A different previous token is queued for revocation in the same record that installs the new
    // one.
    JSONObject commit = oldActive != null && !oldActive.getString("token").equals(candidate.getString("token")) ? withRetired(prepared, oldActive) : prepared;
    // If the record cannot be written, the new token is revoked and the snapshot reports the
    // storage error.
    try { save(commit); } catch (Failure e) { retire(candidate); return snapshot(); }
    // Synchronized with bindTeacherSession, so teacher mode is only left when no rebind happened
    // in the meantime.
    if (acceptedTeacherLogin) synchronized (this) { if (current(operationEpoch) && teacherActive == null) teacherManaged = false; }
    if (!current(operationEpoch)) {
      // The epoch moved after saving: the previous active entry is restored and the previous token
      // is taken off the revocation queue again.
      JSONObject rollback = copy(store).put("active", acceptedTeacherLogin ? previousTeacherActive : (oldActive == null ? JSONObject.NULL : oldActive));
      JSONArray revocations = new JSONArray(); for (JSONObject item : objects(store.getJSONArray("revocations"))) if (oldActive == null || !item.getString("token").equals(oldActive.getString("token"))) revocations.put(item);
      rollback.put("revocations", revocations);
      try { save(rollback); } catch (Failure ignored) { store = rollback; }
      retire(candidate); return snapshot();
    }
    // A different account may now be signed in, so per-account caches are dropped before a full
    // wallet and membership refresh.
    clearHistory();
    flushRevocations();
    return refresh(operationEpoch);
  }

  /**
   * Proves ownership of a legacy account: a random 32-byte verifier is kept locally and only its
   * SHA-256 hash goes to the server. The verifier is revealed in the final link call, so only this
   * session can complete the challenge. Returns null when the operation becomes stale.
   */
  private JSONObject legacyLogin(JSONObject input, long operationEpoch) throws Exception {
    String product = input.getString("sourceProduct");
    byte[] verifierBytes = new byte[32]; random.nextBytes(verifierBytes);
    String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(verifierBytes);
    String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    JSONObject body = input.getJSONObject("body");
    JSONObject started = request("legacyChallenge", new JSONObject().put("body", new JSONObject().put("phone", body.getString("phone")).put("sourceProduct", product).put("targetProduct", "workbench").put("codeChallenge", challenge)));
    if (!current(operationEpoch)) return null;
    String challengeToken = strictString(started, "challengeToken");
    long expiresAt = requiredSafe(started, "expiresAt", true), now = clock();
    // The challenge token must be bearer-shaped and echo both products, and its expiry must fall
    // in (now, now + 300000].
    if (!bearer(challengeToken) || !product.equals(started.opt("sourceProduct")) || !"workbench".equals(started.opt("targetProduct")) || expiresAt <= now || expiresAt > now + 300000L) throw response();
    JSONObject proofResponse = request("legacyProof", new JSONObject().put("sourceProduct", product).put("body", new JSONObject().put("challengeToken", challengeToken).put("password", input.getString("legacyPassword"))));
    if (!current(operationEpoch)) return null;
    // The proof expiry arrives in seconds; the bound keeps seconds × 1000 within MAX_SAFE, since
    // 9007199254740 × 1000 = 9007199254740000 ≤ 9007199254740991.
    long seconds = requiredSafe(proofResponse, "expiresAt", true); if (seconds > 9007199254740L) throw response();
    long proofExpiresAt = seconds * 1000L; String proofToken = strictString(proofResponse, "proofToken");
    // The proof must still be valid now and must not outlive the challenge it answers.
    if (!bearer(proofToken) || proofExpiresAt <= clock() || proofExpiresAt > expiresAt) throw response();
    JSONObject linkBody = new JSONObject().put("sourceProduct", product).put("targetProduct", "workbench").put("proofToken", proofToken).put("codeVerifier", verifier);
    // legacyLink also signs in to the existing account with phone and password and attaches that
    // login ticket, so the server links to an account the user controls.
    if ("legacyLink".equals(input.getString("action"))) { JSONObject loginResponse = request("login", new JSONObject().put("body", credentials(body))); if (!current(operationEpoch)) return null; String loginTicket = strictString(loginResponse, "loginTicket"); if (!loginTicket.matches("[A-Za-z0-9_-]{43}")) throw response(); linkBody.put("loginTicket", loginTicket); }
    else for (String key : new String[]{"password", "name", "code", "agreementVersion"}) linkBody.put(key, body.get(key)).put("smsChallengeId", body.get("challengeId"));
    // The login request above may have taken time, so the proof expiry is checked again just
    // before linking.
    if (proofExpiresAt <= clock()) throw fail("LEGACY_EXPIRED");
    JSONObject linked = request(input.getString("action"), new JSONObject().put("body", linkBody));
    if (!current(operationEpoch)) return null;
    // The link response must confirm linking for the same products and carry a future expiry.
    if (!Boolean.TRUE.equals(linked.opt("linked")) || !product.equals(linked.opt("sourceProduct")) || !"workbench".equals(linked.opt("targetProduct")) || requiredSafe(linked, "expiresAt", true) <= clock()) throw response();
    // Returned as the login response, so authenticate reads its loginTicket and accountId.
    requiredId(linked, "accountId", 128); return linked;
  }

  /**
   * Full refresh of wallet balance and membership for the active session, ending in an entitlement
   * commit and a snapshot that carries both.
   */
  private JSONObject refresh(long operationEpoch) throws Exception {
    JSONObject active = active();
    // During a logout no requests are made and the snapshot reports signedOut.
    if (active == null || locallyOut) return snapshot();
    // An expired session is cleared before any request is made with its token.
    if (active.getLong("expiresAt") <= clock()) return expire("SESSION_EXPIRED");
    try {
      JSONObject credential = new JSONObject().put("token", active.getString("token"));
      JSONObject wallet = request("wallet", credential);
      if (!current(operationEpoch)) return snapshot();
      JSONObject membership = membershipValue(request("membership", credential));
      if (!current(operationEpoch)) return snapshot();
      long available = requiredSafe(wallet, "available", true);
      Object activeThrough = membership.get("activeThrough");
      long checkedAt = clock();
      // The requests may have run past the session's expiry, so it is checked again before
      // committing.
      if (active.getLong("expiresAt") <= checkedAt) return expire("SESSION_EXPIRED");
      // guardCurrent is passed as the commit guard so the document-level liveness check is applied
      // under entitlementLock.
      commitEntitlement(operationEpoch, active.getString("accountId"), active.getString("token"), active.getLong("expiresAt"), activeThrough, checkedAt, activeThrough instanceof Number && ((Number) activeThrough).longValue() > checkedAt ? "active" : "inactive", this::guardCurrent, membership.opt("license"), membership.opt("workbench"));
      return snapshot(null, available, membership, null, null);
    } catch (Exception e) {
      if (!current(operationEpoch)) return snapshot();
      // A 401 or AUTH_REQUIRED means the server no longer accepts the token, so the session is
      // expired locally.
      if (authFailure(e)) return expire("AUTH_REQUIRED");
      clearEntitlement();
      JSONObject failure = publicError(e);
      // Other failures clear the entitlement; network errors report "offline" with the session
      // still shown.
      return snapshot("NETWORK_ERROR".equals(failure.optString("code")) ? "offline" : null, null, null, null, failure);
    }
  }

  private JSONObject catalogSnapshot(long operationEpoch) throws Exception {
    // Cleared first so a failed fetch leaves no outdated catalog in snapshots.
    saleCatalog = null;
    JSONObject catalog = catalogValue(request("catalog", new JSONObject()));
    if (!current(operationEpoch)) return snapshot();
    saleCatalog = catalog;
    JSONObject active = active();
    // Signed out or logging out: the catalog is shown without account data.
    if (active == null || locallyOut) return snapshot();
    return walletMembershipSnapshot(operationEpoch, active);
  }

  /**
   * Unlike refresh, a wallet or membership failure other than auth is tolerated: the snapshot then
   * shows null balance or membership, and a missing membership leaves the entitlement unknown.
   */
  private JSONObject walletMembershipSnapshot(long operationEpoch, JSONObject active) throws Exception {
    if (active.getLong("expiresAt") <= clock()) return expire("SESSION_EXPIRED");
    JSONObject accountCredential = new JSONObject().put("token", active.getString("token"));
    Long available = null;
    try {
      available = requiredSafe(request("wallet", accountCredential), "available", true);
    } catch (Exception e) {
      if (authFailure(e)) return expire("AUTH_REQUIRED");
    }
    if (!current(operationEpoch)) return snapshot();
    JSONObject membership = null;
    try {
      membership = membershipValue(request("membership", accountCredential));
    } catch (Exception e) {
      if (authFailure(e)) return expire("AUTH_REQUIRED");
    }
    if (!current(operationEpoch)) return snapshot();
    if (active.getLong("expiresAt") <= clock()) return expire("SESSION_EXPIRED");
    if (membership != null) {
      Object activeThrough = membership.get("activeThrough");
      long checkedAt = clock();
      commitEntitlement(operationEpoch, active.getString("accountId"), active.getString("token"), active.getLong("expiresAt"), activeThrough, checkedAt, activeThrough instanceof Number && ((Number) activeThrough).longValue() > checkedAt ? "active" : "inactive", this::guardCurrent, membership.opt("license"), membership.opt("workbench"));
    } else {
      clearEntitlement();
    }
    return snapshot(null, available, membership, null, null);
  }

  /**
   * Lists the account's coupons, after first redeeming a code when the action is redeemCoupon; the
   * list is cleared at the start so a failure never shows an outdated one.
   */
  private JSONObject couponsAction(JSONObject input, long operationEpoch) throws Exception {
    JSONObject active = requireActive(); coupons = null;
    try {
      JSONObject body = new JSONObject().put("token", active.getString("token"));
      if ("redeemCoupon".equals(input.getString("action"))) {
        JSONObject redeemed = request("redeemCoupon", body.put("code", input.getString("code")));
        // The redeem response must echo the submitted code and return a coupon id of at most 36
        // characters.
        if (!input.getString("code").equals(redeemed.opt("code")) || !validId(redeemed.opt("couponId"), 36)) throw response();
        // The same token body is reused for the list request, so the code is removed before it.
        body.remove("code");
      }
      JSONObject response = request("coupons", body);
      if (!(response.opt("coupons") instanceof JSONArray)) throw response();
      JSONArray loaded = publicCoupons(response.getJSONArray("coupons"));
      if (!current(operationEpoch)) return snapshot();
      coupons = loaded;
      // Rebuilt for the current phase and account with the coupons, keeping the last snapshot's
      // balance and membership; snapshot stores the result so busy callers see it too.
      JSONObject last = cachedSnapshot(null);
      return snapshot(null, last.isNull("balance") ? null : last.get("balance"), last.optJSONObject("membership"), null, null);
    } catch (Exception e) {
      // Auth failure expires the session; every other error goes on to exclusive.
      if (authFailure(e)) return expire("AUTH_REQUIRED");
      throw e;
    }
  }

  /**
   * At most 200 coupons; all 14 keys must be present, extra keys are dropped, and any missing-key
   * or type error becomes RESPONSE_INVALID.
   */
  private static JSONArray publicCoupons(JSONArray source) throws Exception {
    if (source == null || source.length() > 200) throw response();
    JSONArray output = new JSONArray();
    try {
      for (JSONObject coupon : objects(source)) {
        String[] keys = {"couponId", "code", "status", "type", "scope", "rechargeSku", "thresholdCents", "valueCents", "capCents", "redeemedAt", "expiresAt", "usedAt", "usedOrderId", "voidedAt"};
        for (String key : keys) if (!coupon.has(key)) throw response();
        // Value and cap must be non-zero and at most 100000000; cap may also be JSON null, and
        // timestamps other than redeemedAt and expiresAt may be null.
        if (!validId(coupon.opt("couponId"), 36) || !validCouponCode(coupon.opt("code")) || !coupon.getString("status").matches("redeemed|used|expired|void") || !coupon.getString("type").matches("amount_off|percent_off|recharge_bonus") || !coupon.getString("scope").matches("all|recharge|membership_49|sku") || !(coupon.opt("rechargeSku") == JSONObject.NULL || SKUS.contains(coupon.optString("rechargeSku"))) || !safeNumber(coupon.opt("thresholdCents")) || !safeNumber(coupon.opt("valueCents")) || coupon.getLong("valueCents") == 0 || coupon.getLong("valueCents") > 100000000L || !(coupon.opt("capCents") == JSONObject.NULL || safeNumber(coupon.opt("capCents")) && coupon.getLong("capCents") != 0 && coupon.getLong("capCents") <= 100000000L) || !safeNumber(coupon.opt("redeemedAt")) || !safeNumber(coupon.opt("expiresAt")) || !(coupon.opt("usedAt") == JSONObject.NULL || safeNumber(coupon.opt("usedAt"))) || !(coupon.opt("usedOrderId") == JSONObject.NULL || validId(coupon.opt("usedOrderId"), 36)) || !(coupon.opt("voidedAt") == JSONObject.NULL || safeNumber(coupon.opt("voidedAt"))))
          throw response();
        JSONObject copy = new JSONObject(); for (String key : keys) copy.put(key, coupon.get(key)); output.put(copy);
      }
      return output;
    } catch (JSONException ignored) { throw response(); }
  }

  /**
   * One to 32 ASCII letters or digits.
   */
  private static boolean validCouponCode(Object value) { return value instanceof String && ((String) value).matches("[A-Za-z0-9]{1,32}"); }

  /**
   * Starts or resumes the account's single pending purchase. A new one is persisted with a fresh
   * request id before the purchase request, so a retry resends that same request id. The response,
   * or an order id carried by a failure, is then stored as the pending order.
   */
  private JSONObject purchase(JSONObject input, long operationEpoch) throws Exception {
    String sku = input.getString("sku");
    JSONObject active = requireActive();
    JSONObject pending = pending();
    // A SKU outside PURCHASE_SKUS is only accepted to resume a pending purchase for that same SKU.
    if (!PURCHASE_SKUS.contains(sku) && !(pending != null && sku.equals(pending.getString("sku")))) throw fail("INPUT_INVALID");
    // While a purchase is pending, a different SKU, coupon or expected amount is refused; a coupon
    // sent when the pending entry has none also counts as different.
    if (pending != null && !sku.equals(pending.getString("sku"))) throw fail("PURCHASE_PENDING");
    if (pending != null && input.has("couponCode") && !input.getString("couponCode").equals(pending.optString("couponCode"))) throw fail("PURCHASE_PENDING");
    if (pending != null && input.has("expectedAmountCents") && input.getLong("expectedAmountCents") != pending.optLong("expectedAmountCents", -1L)) throw fail("PURCHASE_PENDING");
    // Only the agreement version may change on a pending purchase, and the change is persisted
    // before the request.
    if (pending != null && input.has("agreementVersion") && !input.getString("agreementVersion").equals(pending.optString("agreementVersion"))) {
      pending = copy(pending).put("agreementVersion", input.getString("agreementVersion"));
      save(copy(store).put("pending", copy(store.getJSONObject("pending")).put(active.getString("accountId"), pending)));
    }
    // A pending order whose payment window has passed cannot be resumed.
    if (pending != null && pending.optJSONObject("order") != null && "pending".equals(pending.getJSONObject("order").getString("status")) && pending.getJSONObject("order").getLong("expiresAt") <= clock()) throw fail("ORDER_EXPIRED");
    if (pending == null) {
      // At most eight accounts may hold a pending purchase in the record; recordValue enforces the
      // same cap.
      if (store.getJSONObject("pending").length() >= 8) throw fail("PENDING_ACCOUNTS_LIMIT");
      JSONObject catalog = catalogValue(request("catalog", new JSONObject())); if (!current(operationEpoch)) return snapshot();
      JSONObject workbenchCatalog = catalog.optJSONObject("workbenchCatalog");
      boolean workbenchSku = WORKBENCH_SKUS.contains(sku);
      // Workbench SKUs need a ready workbench catalog with payments on; other SKUs need the full
      // catalog shape. Either way the fetched catalog is cached for the snapshot.
      if (workbenchSku && (workbenchCatalog == null || !workbenchCatalog.optBoolean("paymentsEnabled", false) || Boolean.FALSE.equals(workbenchCatalog.opt("ready")))) { saleCatalog = catalog; throw fail("PAYMENTS_NOT_READY"); }
      if (!workbenchSku && !catalog.has("annual")) { saleCatalog = catalog; throw fail("PAYMENTS_NOT_READY"); }
      // A sale price version different from the cached catalog fails once and updates the cache;
      // e.g. cached "a1" and fetched "a2" fail with SALE_PRICE_VERSION_CHANGED, and the retry
      // proceeds.
      if (saleCatalog != null && (!saleCatalog.getString("salePriceVersion").equals(catalog.getString("salePriceVersion")) || workbenchSku && saleCatalog.optJSONObject("workbenchCatalog") != null && !saleCatalog.getJSONObject("workbenchCatalog").optString("salePriceVersion").equals(workbenchCatalog.optString("salePriceVersion")))) {
        saleCatalog = catalog; throw fail("SALE_PRICE_VERSION_CHANGED");
      }
      saleCatalog = catalog;
      // Payments must be enabled, and the launch offer needs units remaining.
      if (!catalog.getBoolean("paymentsEnabled") || "launch_ambassador".equals(sku) && catalog.getLong("launchRemaining") == 0) throw fail("PAYMENTS_NOT_READY");
      // The request id is a fresh random UUID and the sale price version is taken from the catalog
      // that priced the SKU.
      pending = new JSONObject().put("ownerAccountId", active.getString("accountId")).put("sku", sku).put("requestId", UUID.randomUUID().toString()).put("order", JSONObject.NULL).put("recoveryOrderId", JSONObject.NULL).put("salePriceVersion", workbenchSku ? workbenchCatalog.getString("salePriceVersion") : catalog.getString("salePriceVersion"));
      for (String key : new String[]{"couponCode", "expectedAmountCents", "agreementVersion"}) if (input.has(key)) pending.put(key, input.get(key));
      JSONObject next = copy(store).put("pending", copy(store.getJSONObject("pending")).put(active.getString("accountId"), pending));
      // Persisted before any request so the request id survives a crash or network failure.
      save(next);
    }
    if (!current(operationEpoch)) return snapshot();
    // A coupon may be consumed by this purchase, so the cached coupon list is dropped.
    if (pending.has("couponCode")) coupons = null;
    try {
      // Passing the stored order lets orderValue carry over expiresAt and the QR content when the
      // response omits them.
      JSONObject response = orderValue(request("purchase", new JSONObject().put("token", active.getString("token")).put("body", purchaseBody(pending))), pending.optJSONObject("order"));
      Object recoveryOrderId = pending.opt("recoveryOrderId");
      // The response must be for the same SKU and, when a recovery id is known, for that order.
      if (!sku.equals(response.getString("sku")) || recoveryOrderId instanceof String && !recoveryOrderId.equals(response.getString("orderId"))) throw response();
      // saveOrder keeps the pending entry while the order is pending and removes it once it has
      // any other status.
      saveOrder(active, pending, response);
      if (current(operationEpoch)) updateHistory(active, response);
      if (!current(operationEpoch)) return snapshot();
      // A charged amount different from the confirmed expectation still returns the order but
      // reports PAYMENT_AMOUNT_MISMATCH; visibleOrder hides the QR code in that case.
      JSONObject amountFailure = pending.has("expectedAmountCents") && pending.getLong("expectedAmountCents") != response.getLong("amountCents") ? error("PAYMENT_AMOUNT_MISMATCH") : null;
      return snapshot(null, null, null, null, amountFailure, response);
    } catch (Exception e) {
      // With storage locked nothing more can be persisted, so the failure is rethrown as is.
      if (!locked) {
        if (authFailure(e)) return expire("AUTH_REQUIRED");
        // A refusal that created no order frees the account's pending slot, but only if the stored
        // entry still has the same request id.
        if (e instanceof Failure && NO_ORDER.contains(((Failure) e).code) && ((Failure) e).orderId == null && pending.optJSONObject("order") == null && pending.isNull("recoveryOrderId")) {
          JSONObject current = store.getJSONObject("pending").optJSONObject(active.getString("accountId"));
          if (current != null && pending.getString("requestId").equals(current.getString("requestId"))) { JSONObject updated = copy(store.getJSONObject("pending")); updated.remove(active.getString("accountId")); save(copy(store).put("pending", updated)); }
        }
        // The server named an order for this request: it is recorded as the recovery id and
        // fetched, so a later check or resume can find it.
        if (e instanceof Failure && validId(((Failure) e).orderId, 36)) {
          Object recoveryOrderId = pending.opt("recoveryOrderId");
          if (recoveryOrderId instanceof String && !recoveryOrderId.equals(((Failure) e).orderId)) throw response();
          pending.put("recoveryOrderId", ((Failure) e).orderId);
          save(copy(store).put("pending", copy(store.getJSONObject("pending")).put(active.getString("accountId"), pending)));
          try {
            JSONObject recovered = orderValue(request("order", new JSONObject().put("token", active.getString("token")).put("orderId", ((Failure) e).orderId)), pending.optJSONObject("order"));
            if (!((Failure) e).orderId.equals(recovered.getString("orderId")) || !sku.equals(recovered.getString("sku"))) throw response();
            saveOrder(active, pending, recovered); if (current(operationEpoch)) updateHistory(active, recovered);
          } catch (Exception ignored) { if (locked) throw fail("STORAGE_ERROR"); }
        }
      }
      throw e;
    }
  }

  /**
   * Accepts a changed order amount: storing it as the expected amount ends the mismatch, so
   * visibleOrder shows the QR code again.
   */
  private JSONObject confirmOrderAmount(JSONObject input) throws Exception {
    requireActive(); JSONObject pending = pending(); JSONObject order = pending == null ? null : pending.optJSONObject("order");
    // The stored order must be pending and match both the order id and the amount the caller saw.
    if (order == null || !"pending".equals(order.getString("status")) || !input.getString("orderId").equals(order.getString("orderId")) || input.getLong("amountCents") != order.getLong("amountCents")) throw fail("ORDER_NOT_FOUND");
    JSONObject next = copy(pending).put("expectedAmountCents", input.getLong("amountCents"));
    save(copy(store).put("pending", copy(store.getJSONObject("pending")).put(active().getString("accountId"), next)));
    return snapshot();
  }

  /**
   * Polls or closes the account's pending order, identified by the stored order or, failing that,
   * the recovery id from a failed purchase.
   */
  private JSONObject check(long operationEpoch, String action) throws Exception {
    JSONObject active = requireActive(), pending = pending();
    String orderId = pending == null ? null : pending.optJSONObject("order") != null ? pending.getJSONObject("order").getString("orderId") : nullableString(pending, "recoveryOrderId");
    if (orderId == null) throw fail("ORDER_NOT_FOUND");
    try {
      JSONObject response = orderValue(request("close".equals(action) ? "close" : "check", new JSONObject().put("token", active.getString("token")).put("orderId", orderId)), pending.optJSONObject("order"));
      // The response must describe the same order and SKU as the pending entry.
      if (!orderId.equals(response.getString("orderId")) || !pending.getString("sku").equals(response.getString("sku"))) throw response();
      saveOrder(active, pending, response); updateHistory(active, response);
      // A pending order past its expiry is still saved, with ORDER_EXPIRED reported alongside it.
      JSONObject error = "pending".equals(response.getString("status")) && response.getLong("expiresAt") <= clock() ? error("ORDER_EXPIRED") : null;
      return current(operationEpoch) ? snapshot(null, null, null, null, error, response) : snapshot();
    } catch (Exception e) {
      if (authFailure(e)) return expire("AUTH_REQUIRED");
      throw e;
    }
  }

  /**
   * Lower-case UUID form with version digit 1 to 5 and variant 8, 9, a or b.
   */
  private static boolean messageId(Object value) { return value instanceof String && ((String) value).matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"); }

  /**
   * Validates one page of messages; previousLast is the last item of the earlier page, so ordering
   * is checked across page boundaries too.
   */
  private static JSONObject messagePage(JSONObject source, JSONObject previousLast) throws Exception {
    exact(source, "items,nextCursor", "items,nextCursor");
    JSONArray items = source.getJSONArray("items"); Object cursor = source.get("nextCursor");
    // At most 20 items, and a next cursor is only allowed on a full page of 20.
    if (items.length() > 20 || !(cursor == JSONObject.NULL || cursor instanceof String && ((String) cursor).matches("[A-Za-z0-9_-]{1,200}") && items.length() == 20)) throw response();
    JSONArray output = new JSONArray(); Set<String> seen = new HashSet<>(); JSONObject previous = previousLast;
    for (JSONObject item : objects(items)) {
      exact(item, "broadcastId,title,content,products,createdAt,fetchedAt,readAt", "broadcastId,title,content,products,createdAt,fetchedAt,readAt");
      String id = strictString(item, "broadcastId"), title = strictString(item, "title"), content = strictString(item, "content");
      long createdAt = requiredSafe(item, "createdAt", false), fetchedAt = requiredSafe(item, "fetchedAt", false);
      // Title of at most 120 and content of at most 4096 characters, neither blank; createdAt ≥ 1
      // and fetchedAt ≥ createdAt; ids unique within the page.
      if (!messageId(id) || title.trim().isEmpty() || title.length() > 120 || content.trim().isEmpty() || content.length() > 4096 || createdAt < 1 || fetchedAt < createdAt || !seen.add(id)) throw response();
      // A read time, when present, cannot precede the fetch time.
      if (!item.isNull("readAt") && requiredSafe(item, "readAt", false) < fetchedAt) throw response();
      JSONArray products = item.getJSONArray("products"); Set<String> productSet = new HashSet<>();
      // Products are distinct strings from the three known names, and the list must include
      // "workbench".
      for (int i = 0; i < products.length(); i++) { Object product = products.get(i); if (!(product instanceof String) || !Arrays.asList("workbench", "unit", "paper").contains(product) || !productSet.add((String) product)) throw response(); }
      // Items must arrive newest first, ties broken by descending id.
      if (products.length() > 3 || !productSet.contains("workbench") || previous != null && (createdAt > previous.getLong("createdAt") || createdAt == previous.getLong("createdAt") && id.compareTo(previous.getString("broadcastId")) >= 0)) throw response();
      // The raw item becomes the previous item for the next iteration's ordering check.
      output.put(copy(item)); previous = item;
    }
    return new JSONObject().put("items", output).put("nextCursor", cursor);
  }

  /**
   * Messages are only allowed with an account; items are checked as a single page with no cursor,
   * and hasMore must be a boolean.
   */
  private static void copyNullableMessages(JSONObject source, JSONObject output) throws Exception {
    if (!source.has("messages")) return;
    if (source.isNull("messages")) { output.put("messages", JSONObject.NULL); return; }
    if (output.isNull("account")) throw response(); JSONObject messages = source.getJSONObject("messages"); exact(messages, "items,hasMore", "items,hasMore");
    if (!(messages.get("hasMore") instanceof Boolean)) throw response();
    JSONObject validated = messagePage(new JSONObject().put("items", messages.getJSONArray("items")).put("nextCursor", JSONObject.NULL), null);
    output.put("messages", new JSONObject().put("items", validated.getJSONArray("items")).put("hasMore", messages.getBoolean("hasMore")));
  }

  /**
   * A messages operation stays valid only while epoch, guard, account, token, session expiry and
   * workspace are all unchanged.
   */
  private boolean messageCurrent(JSONObject session, long operationEpoch, String workspace) throws Exception {
    boolean sessionCurrent = current(operationEpoch); JSONObject active = active();
    // epoch is compared again after the current() check, as the last condition.
    return sessionCurrent && active != null && session.getString("accountId").equals(active.getString("accountId")) && session.getString("token").equals(active.getString("token")) && session.getLong("expiresAt") == active.getLong("expiresAt") && Objects.equals(workspace, teacherWorkspace) && operationEpoch == epoch.get();
  }

  /**
   * Outside teacher mode the session token is used directly; in teacher mode it is exchanged for a
   * short-lived messages session, cached by epoch, token, account and workspace. Returns null once
   * the operation is stale.
   */
  private String messageToken(JSONObject session, long operationEpoch, String workspace) throws Exception {
    synchronized (this) {
      long now = clock();
      if (!messageCurrent(session, operationEpoch, workspace)) return null;
      if (!teacherManaged) return session.getString("token");
      JSONObject cached = messageSession;
      if (cached != null && cached.optLong("sourceEpoch", -1L) == operationEpoch && session.getString("token").equals(messageSession.optString("sourceToken")) && session.getString("accountId").equals(messageSession.optString("accountId")) && Objects.equals(workspace, nullableString(messageSession, "workspaceId")) && messageSession.getLong("expiresAt") > now) return messageSession.getString("sessionToken");
    }
    // The request is made outside the synchronized block, so snapshots and rebinds are not blocked
    // during network I/O.
    JSONObject created = request("messagesSession", new JSONObject().put("token", session.getString("token")));
    exact(created, "sessionToken,accountId,workspaceId,product,expiresAt", "sessionToken,accountId,workspaceId,product,expiresAt");
    long expiresAt = requiredSafe(created, "expiresAt", false), now = clock();
    // The messages session must be bearer-shaped, for the same account, workspace and product, and
    // expire after now, no more than 300000 ahead, and no later than the parent session.
    if (!bearer(strictString(created, "sessionToken")) || !session.getString("accountId").equals(created.optString("accountId")) || !Objects.equals(workspace, created.optString("workspaceId")) || !"workbench".equals(created.optString("product")) || expiresAt <= now || expiresAt > now + 300000L || expiresAt > session.getLong("expiresAt")) throw response();
    synchronized (this) {
      now = clock();
      if (!messageCurrent(session, operationEpoch, workspace)) return null;
      // The clock is read again after the request: an expired parent session means sign-in is
      // required, and an expired messages session is reported separately.
      if (session.getLong("expiresAt") <= now) throw fail("AUTH_REQUIRED");
      if (expiresAt <= now) throw fail("BROADCAST_SESSION_EXPIRED");
      messageSession = created.put("sourceEpoch", operationEpoch).put("sourceToken", session.getString("token"));
      return created.getString("sessionToken");
    }
  }

  /**
   * Sends one messages request; in teacher mode an auth failure drops the cached messages session
   * and retries once with a new one. A second auth failure clears messages state. null means the
   * operation went stale.
   */
  private JSONObject messageRequest(String endpoint, JSONObject body, JSONObject session, long operationEpoch, String workspace) throws Exception {
    String token = messageToken(session, operationEpoch, workspace);
    synchronized (this) { if (!messageCurrent(session, operationEpoch, workspace)) return null; }
    try { return request(endpoint, copy(body).put("token", token)); }
    catch (Exception e) {
      // Outside teacher mode, or for a non-auth failure, the error is rethrown without a retry.
      synchronized (this) { if (!messageCurrent(session, operationEpoch, workspace)) return null; if (teacherManaged && authFailure(e)) messageSession = null; else throw e; }
      String retryToken = messageToken(session, operationEpoch, workspace);
      synchronized (this) { if (!messageCurrent(session, operationEpoch, workspace)) return null; }
      try { return request(endpoint, copy(body).put("token", retryToken)); }
      catch (Exception retry) { synchronized (this) { if (!messageCurrent(session, operationEpoch, workspace)) return null; if (authFailure(retry)) { messageSession = null; messageState = null; throw fail("BROADCAST_SESSION_EXPIRED"); } } throw retry; }
    }
  }

  /**
   * Fetches the first or next page of messages or marks one as read. Every step rechecks
   * messageCurrent under the instance lock and stops with a plain snapshot once the session, epoch
   * or workspace changed.
   */
  private JSONObject messagesAction(JSONObject input, long operationEpoch) throws Exception {
    JSONObject active; String workspace; synchronized (this) { active = active(); workspace = teacherWorkspace; if (active == null) throw fail("AUTH_REQUIRED"); long clock = clock(); if (!messageCurrent(active, operationEpoch, workspace)) return snapshot(); if (active.getLong("expiresAt") <= clock) return expire("SESSION_EXPIRED"); }
    try {
      // The cached page is reused only if it was fetched in this epoch with this token and
      // account.
      JSONObject session; synchronized (this) { if (!messageCurrent(active, operationEpoch, workspace)) return snapshot(); JSONObject loaded = messageState; session = loaded != null && loaded.optLong("ownerEpoch", -1L) == operationEpoch && active.getString("token").equals(loaded.optString("ownerToken")) && active.getString("accountId").equals(loaded.getString("ownerAccountId")) ? loaded : null; }
      if (input.getString("action").equals("readMessage")) {
        // A message can only be marked read if it is on the cached page; an already read one needs
        // no request.
        JSONObject target = null; if (session != null) for (JSONObject item : objects(session.getJSONArray("items"))) if (item.getString("broadcastId").equals(input.getString("broadcastId"))) target = item;
        if (target == null) throw fail("BROADCAST_NOT_FETCHED"); if (!target.isNull("readAt")) return snapshot();
        JSONObject response = messageRequest("readMessage", new JSONObject().put("broadcastId", target.getString("broadcastId")), active, operationEpoch, workspace);
        synchronized (this) { if (!messageCurrent(active, operationEpoch, workspace)) return snapshot(); }
        if (response == null) throw response(); exact(response, "broadcastId,readAt,replay", "broadcastId,readAt,replay"); long readAt = requiredSafe(response, "readAt", false);
        // The reply must name the same message, a read time no earlier than the fetch time, and a
        // boolean replay flag.
        if (!target.getString("broadcastId").equals(response.optString("broadcastId")) || readAt < target.getLong("fetchedAt") || !(response.get("replay") instanceof Boolean)) throw response();
        // readAt is written into the cached item itself, because target belongs to messageState.
        synchronized (this) { long clock = clock(); if (!messageCurrent(active, operationEpoch, workspace)) return snapshot(); if (active.getLong("expiresAt") <= clock) return expire("SESSION_EXPIRED"); target.put("readAt", readAt); return snapshot(); }
      }
      // The first page starts from a null cursor; a next page needs a cached page whose cursor is
      // not null, otherwise BROADCAST_END.
      boolean first = input.getString("action").equals("messages"); Object cursor = first ? JSONObject.NULL : session == null ? null : session.get("nextCursor");
      if (cursor == null || !first && cursor == JSONObject.NULL) throw fail("BROADCAST_END");
      JSONObject response = messageRequest("messages", new JSONObject().put("cursor", cursor), active, operationEpoch, workspace);
      synchronized (this) { if (!messageCurrent(active, operationEpoch, workspace)) return snapshot(); }
      if (response == null) throw response(); JSONArray previous = session == null ? null : session.getJSONArray("items");
      // A next page is checked against the last item of the cached page so ordering continues
      // across pages.
      JSONObject validated = messagePage(response, first || previous == null || previous.length() == 0 ? null : previous.getJSONObject(previous.length() - 1));
      // A cursor that comes back unchanged would repeat the page forever, so it is rejected.
      if (!first && cursor.equals(validated.get("nextCursor"))) throw response();
      // The new page replaces the cached one, tagged with the owner fields that messageCurrent and
      // snapshot check.
      synchronized (this) { long clock = clock(); if (!messageCurrent(active, operationEpoch, workspace)) return snapshot(); if (active.getLong("expiresAt") <= clock) return expire("SESSION_EXPIRED"); messageState = validated.put("ownerAccountId", active.getString("accountId")).put("ownerEpoch", operationEpoch).put("ownerToken", active.getString("token")).put("ownerWorkspace", workspace == null ? JSONObject.NULL : workspace); return snapshot(); }
    } catch (Exception e) { synchronized (this) { if (!messageCurrent(active, operationEpoch, workspace)) return snapshot(); if (authFailure(e)) return expire("AUTH_REQUIRED"); } throw e; }
  }

  /**
   * Browses order history and acts on one selected order: list pages, select, check, close or
   * resume payment. Results are always checked against the listed row or the pending purchase.
   */
  private JSONObject historyAction(JSONObject input, long operationEpoch) throws Exception {
    JSONObject active = requireActive(), selected, order; String action = input.getString("action"), token = active.getString("token"), requestId;
    try {
      if ("history".equals(action) || "nextHistory".equals(action)) {
        // Pagination reuses the cached history only if it belongs to the signed-in account.
        JSONObject session = historyState != null && active.getString("accountId").equals(historyState.getString("ownerAccountId")) ? historyState : null;
        Object cursor = "history".equals(action) ? JSONObject.NULL : session == null ? null : session.opt("nextCursor");
        // nextHistory without a cached non-null cursor reports HISTORY_END.
        if (cursor == null || "nextHistory".equals(action) && cursor == JSONObject.NULL) throw fail("HISTORY_END");
        JSONObject response = request("history", new JSONObject().put("token", token).put("cursor", cursor));
        if (!current(operationEpoch)) return snapshot();
        JSONArray previous = session == null ? null : session.getJSONArray("orders");
        JSONObject validated = historyValue(response, cursor == JSONObject.NULL || previous == null || previous.length() == 0 ? null : previous.getJSONObject(previous.length() - 1));
        // A next cursor equal to the one just sent would loop, so it is rejected.
        if (cursor instanceof String && cursor.equals(validated.opt("nextCursor"))) throw response();
        historyState = new JSONObject().put("ownerAccountId", active.getString("accountId")).put("orders", validated.getJSONArray("orders")).put("nextCursor", validated.opt("nextCursor"));
        // A new page replaces the list, so any earlier selection is cleared.
        selectedHistory = null;
        return snapshot();
      }
      if ("selectOrder".equals(action)) {
        // Only an order on the cached list can be selected, and the detail must agree with the
        // listed row.
        JSONObject listed = findHistory(active, input.getString("orderId"));
        if (listed == null) throw fail("ORDER_NOT_FOUND");
        JSONObject response = request("orderDetail", new JSONObject().put("token", token).put("orderId", listed.getString("orderId")));
        if (!current(operationEpoch)) return snapshot();
        order = orderValue(response, null);
        if (!sameOrder(order, listed)) throw response();
        requestId = requiredId(response, "requestId", 128);
        JSONObject pending = pending();
        // If the selected order is the account's pending one, it must carry the same request id,
        // or the two records conflict.
        if (pending != null && (order.getString("orderId").equals(pending.optString("recoveryOrderId")) || pending.optJSONObject("order") != null && order.getString("orderId").equals(pending.getJSONObject("order").getString("orderId"))) && !requestId.equals(pending.getString("requestId"))) throw response();
        selectedHistory = new JSONObject().put("ownerAccountId", active.getString("accountId")).put("requestId", requestId).put("order", order);
        updateHistory(active, order);
        return snapshot();
      }
      selected = selectedHistory != null && active.getString("accountId").equals(selectedHistory.getString("ownerAccountId")) ? selectedHistory : null;
      if (selected == null) throw fail("ORDER_NOT_FOUND");
      order = selected.getJSONObject("order");
      // A selected order that is no longer pending needs no request.
      if (!"pending".equals(order.getString("status"))) return snapshot();
      requestId = selected.getString("requestId");
      if ("resumeHistory".equals(action)) {
        if (order.getLong("expiresAt") <= clock()) throw fail("ORDER_EXPIRED");
        JSONObject pending = pending();
        if (pending != null && !requestId.equals(pending.getString("requestId"))) throw fail("PURCHASE_PENDING");
        if (pending != null && (!order.getString("sku").equals(pending.getString("sku")) || pending.opt("recoveryOrderId") instanceof String && !order.getString("orderId").equals(pending.opt("recoveryOrderId")) || pending.optJSONObject("order") != null && !sameOrder(pending.getJSONObject("order"), order))) throw response();
        // Resuming from history with no pending purchase recreates one from the order and its
        // original request id, so purchaseBody resends that id and the server can match the
        // existing order.
        if (pending == null) {
          if (store.getJSONObject("pending").length() >= 8) throw fail("PENDING_ACCOUNTS_LIMIT");
          JSONObject created = new JSONObject().put("ownerAccountId", active.getString("accountId")).put("sku", order.getString("sku")).put("requestId", requestId).put("order", order).put("recoveryOrderId", order.getString("orderId"));
          JSONObject next = copy(store).put("pending", copy(store.getJSONObject("pending")).put(active.getString("accountId"), created));
          save(next);
        }
        if (!current(operationEpoch)) return snapshot();
      }
      String endpoint = "resumeHistory".equals(action) ? "purchase" : "closeHistory".equals(action) ? "close" : "check";
      // Resume resends the purchase body; check and close name the order id. The selected order is
      // passed so missing fields carry over.
      JSONObject response = orderValue(request(endpoint, "purchase".equals(endpoint) ? new JSONObject().put("token", token).put("body", purchaseBody(pending())) : new JSONObject().put("token", token).put("orderId", order.getString("orderId"))), order);
      if (!sameOrder(response, order)) throw response();
      JSONObject pending = pending();
      // The pending entry is updated only when it belongs to the same request, and then only after
      // the same consistency checks as purchase.
      if (pending != null && requestId.equals(pending.getString("requestId"))) {
        if (!pending.getString("sku").equals(response.getString("sku")) || pending.opt("recoveryOrderId") instanceof String && !pending.getString("recoveryOrderId").equals(response.getString("orderId")) || pending.optJSONObject("order") != null && !sameOrder(pending.getJSONObject("order"), response)) throw response();
        saveOrder(active, pending, response);
      }
      if (!current(operationEpoch)) return snapshot();
      selectedHistory = copy(selected).put("order", response); updateHistory(active, response);
      // An expired pending order is reported as ORDER_EXPIRED while its latest state is kept.
      return snapshot(null, null, null, null, "pending".equals(response.getString("status")) && response.getLong("expiresAt") <= clock() ? error("ORDER_EXPIRED") : null);
    } catch (Exception e) { if (!current(operationEpoch)) return snapshot(); if (authFailure(e)) return expire("AUTH_REQUIRED"); throw e; }
  }

  /**
   * Reads and validates the record once per session object; any failure locks storage for good.
   */
  private void load() throws Failure {
    if (store != null) return;
    try { store = recordValue(vault.read()); }
    catch (Throwable ignored) { locked = true; throw fail("STORAGE_ERROR"); }
  }
  private void save(JSONObject record) throws Failure {
    // The serialised record is validated by recordValue before it is written, and store changes
    // only after the write succeeds.
    try { String value = record.toString(); recordValue(value); vault.write(value); store = record; }
    catch (Throwable ignored) { locked = true; throw fail("STORAGE_ERROR"); }
  }
  /**
   * In teacher mode the bound session is authoritative and the stored active entry is ignored.
   */
  private JSONObject active() { if (teacherManaged) return teacherActive; JSONObject value = store; return value == null ? null : value.optJSONObject("active"); }
  /**
   * An expired session is cleared by expire, and the caller gets SESSION_EXPIRED.
   */
  private JSONObject requireActive() throws Exception { JSONObject active = active(); if (active == null) throw fail("AUTH_REQUIRED"); if (active.getLong("expiresAt") <= clock()) { expire("SESSION_EXPIRED"); throw fail("SESSION_EXPIRED"); } return active; }
  /**
   * Pending purchases are keyed by account id, so each account sees only its own.
   */
  private JSONObject pending() throws JSONException { JSONObject active = active(); return active == null || store == null ? null : store.getJSONObject("pending").optJSONObject(active.getString("accountId")); }
  private synchronized void clearHistory() { historyState = null; selectedHistory = null; messageState = null; messageSession = null; coupons = null; }
  /**
   * A negative clock or one past MAX_SAFE is treated as an invalid response.
   */
  private long clock() throws Failure { long value = now.getAsLong(); if (value < 0 || value > MAX_SAFE) throw fail("RESPONSE_INVALID"); return value; }
  /**
   * Ends the session. In teacher mode the bound token is remembered as rejected and the epoch
   * moves; otherwise the active entry is removed from the persisted record.
   */
  private JSONObject expire(String code) throws Exception {
    clearHistory();
    clearEntitlement();
    if (teacherManaged) {
      rejectedTeacherToken = teacherActive == null ? rejectedTeacherToken : teacherActive.optString("token");
      teacherActive = null; teacherWorkspace = null; epoch.incrementAndGet();
      return snapshot("expired", null, null, null, error(code));
    }
    JSONObject next = copy(store).put("active", JSONObject.NULL); save(next); return snapshot("expired", null, null, null, error(code));
  }
  private JSONObject clearEntitlement() {
    JSONObject snapshot;
    synchronized (entitlementLock) {
      snapshot = writeEntitlementLocked("unknown", null, null, JSONObject.NULL, null);
    }
    notifyEntitlement(snapshot);
    return copy(snapshot);
  }
  private JSONObject writeEntitlementLocked(String state, String accountId, Long sessionExpiresAt, Object activeThrough, Long checkedAt) { return writeEntitlementLocked(state, accountId, sessionExpiresAt, activeThrough, checkedAt, null, null); }
  private JSONObject writeEntitlementLocked(String state, String accountId, Long sessionExpiresAt, Object activeThrough, Long checkedAt, Object license) { return writeEntitlementLocked(state, accountId, sessionExpiresAt, activeThrough, checkedAt, license, null); }
  /**
   * The caller must hold entitlementLock. Each call takes the next generation. A license raises
   * the version to 2; a workbench argument raises it to 3, with license set to JSON null when none
   * was given. For example, license null and workbench JSON null give version 3 with both fields
   * JSON null.
   */
  private JSONObject writeEntitlementLocked(String state, String accountId, Long sessionExpiresAt, Object activeThrough, Long checkedAt, Object license, Object workbench) {
    JSONObject snapshot = unknownEntitlement(++entitlementGeneration);
    try {
      snapshot.put("state", state)
        .put("accountId", accountId == null ? JSONObject.NULL : accountId)
        .put("sessionExpiresAt", sessionExpiresAt == null ? JSONObject.NULL : sessionExpiresAt)
        .put("activeThrough", activeThrough == null ? JSONObject.NULL : activeThrough)
        .put("checkedAt", checkedAt == null ? JSONObject.NULL : checkedAt);
      if (license != null) snapshot.put("version", 2).put("license", license instanceof JSONObject ? copy((JSONObject) license) : license);
      if (workbench != null) snapshot.put("version", 3).put("license", license == null ? JSONObject.NULL : license).put("workbench", workbench == JSONObject.NULL ? JSONObject.NULL : copy((JSONObject) workbench));
    } catch (JSONException e) { throw new AssertionError(e); }
    // The cached snapshot is replaced; the caller gets a copy to notify with.
    entitlement = snapshot;
    return copy(snapshot);
  }
  // Writes the fetched entitlement only if the session it was fetched for is still the active one.
  private JSONObject commitEntitlement(long operationEpoch, String accountId, String token, long sessionExpiresAt, Object activeThrough, long checkedAt, String state, BooleanSupplier current, Object license, Object workbench) throws Exception {
    JSONObject snapshot;
    synchronized (entitlementLock) {
      JSONObject active = active();
      boolean clockRead = false;
      long guardedNow;
      // An unreadable clock refuses the commit rather than comparing against a bad time.
      try { guardedNow = clock(); clockRead = true; } catch (Failure ignored) { guardedNow = -1L; }
      // Commits only if nothing moved: same epoch, no logout, storage writable, caller still
      // current, and the same account, token and expiry still active and unexpired.
      if (clockRead && epoch.get() == operationEpoch && !locallyOut && !locked && safeGuard(current) && active != null && accountId.equals(active.optString("accountId")) && token.equals(active.optString("token")) && active.optLong("expiresAt", -1L) == sessionExpiresAt && sessionExpiresAt > guardedNow) {
        // The workbench block is validated again against the signed-in account and the current
        // time; a failure throws out of the lock, and callers clear the entitlement.
        JSONObject validatedWorkbench = workbench == null ? null : workbenchValue(workbench, accountId, guardedNow);
        snapshot = writeEntitlementLocked(state, accountId, sessionExpiresAt, activeThrough, checkedAt, license, validatedWorkbench);
      }
      else snapshot = writeEntitlementLocked("unknown", null, null, JSONObject.NULL, null);
    }
    notifyEntitlement(snapshot);
    return copy(snapshot);
  }
  /**
   * A throwing guard counts as not current.
   */
  private boolean safeGuard(BooleanSupplier guard) { try { return guard.getAsBoolean(); } catch (Throwable ignored) { return false; } }
  private void notifyEntitlement(JSONObject snapshot) {
    synchronized (entitlementNotificationLock) {
      // A snapshot that has already been superseded is not delivered, so listeners never go back
      // to an older state.
      synchronized (entitlementLock) { if (snapshot.optLong("generation", -1L) != entitlementGeneration) return; }
      EntitlementListener listener = entitlementListener;
      if (listener != null) listener.changed(copy(snapshot));
    }
  }
  private static JSONObject unknownEntitlement(long generation) {
    JSONObject snapshot = new JSONObject();
    try {
      return snapshot.put("version", 1).put("generation", generation).put("state", "unknown")
        .put("accountId", JSONObject.NULL).put("sessionExpiresAt", JSONObject.NULL)
        .put("activeThrough", JSONObject.NULL).put("checkedAt", JSONObject.NULL);
    } catch (JSONException e) { throw new AssertionError(e); }
  }

  private JSONObject snapshot() { return snapshot(null, null, null, null, null); }
  private JSONObject snapshot(String phase, Object balance, JSONObject membership, JSONObject sms, JSONObject failure) { return snapshot(phase, balance, membership, sms, failure, null); }
  /**
   * Builds the public snapshot. Phase precedence is locked, then locallyOut, then the given phase,
   * then whether a session exists. The result is always passed through publicSnapshot, and any
   * failure falls back to signed out.
   */
  private synchronized JSONObject snapshot(String phase, Object balance, JSONObject membership, JSONObject sms, JSONObject failure, JSONObject freshOrder) {
    try {
      if (locked) phase = "storageError"; else if (locallyOut) phase = "signedOut";
      else if (phase == null) phase = active() != null ? "signedIn" : "signedOut";
      // Signed-out, expired and storage-error snapshots hide every account-bound field.
      JSONObject active = "signedOut".equals(phase) || "expired".equals(phase) || "storageError".equals(phase) ? null : active();
      // An order just returned by a request wins over the stored pending one.
      JSONObject order = freshOrder == null ? (pending() == null ? null : pending().optJSONObject("order")) : freshOrder;
      JSONObject snapshot = new JSONObject().put("phase", phase)
        .put("account", active == null ? JSONObject.NULL : new JSONObject().put("accountId", active.getString("accountId")).put("expiresAt", active.getLong("expiresAt")))
        .put("balance", active == null || balance == null ? JSONObject.NULL : balance)
        .put("membership", active == null || membership == null ? JSONObject.NULL : membership)
        .put("order", active == null || order == null ? JSONObject.NULL : visibleOrder(order))
        .put("history", JSONObject.NULL).put("selectedOrder", JSONObject.NULL)
        .put("catalog", saleCatalog == null ? JSONObject.NULL : copy(saleCatalog))
        .put("coupons", active == null || coupons == null ? JSONObject.NULL : coupons)
        .put("referral", active == null || referral == null || !active.getString("accountId").equals(referralOwner) ? JSONObject.NULL : copy(referral))
        .put("sms", sms == null ? JSONObject.NULL : sms)
        .put("error", locked ? (failure = error("STORAGE_ERROR")) : failure == null ? JSONObject.NULL : failure);
      // Messages are shown only while the cached page's owner token, epoch and workspace are still
      // current.
      if (active != null && messageState != null && active.getString("token").equals(messageState.optString("ownerToken")) && messageCurrent(active, messageState.optLong("ownerEpoch", -1L), nullableString(messageState, "ownerWorkspace"))) snapshot.put("messages", new JSONObject().put("items", messageState.getJSONArray("items")).put("hasMore", !messageState.isNull("nextCursor")));
      JSONObject pending = active == null ? null : pending();
      // A pending purchase without an order yet is shown as pendingPurchase instead of order.
      if (pending != null && pending.optJSONObject("order") == null) snapshot.put("pendingPurchase", new JSONObject().put("sku", pending.getString("sku")).put("requestId", pending.getString("requestId")));
      if (active != null && historyState != null && active.getString("accountId").equals(historyState.getString("ownerAccountId"))) snapshot.put("history", new JSONObject().put("orders", historyState.getJSONArray("orders")).put("hasMore", historyState.opt("nextCursor") != JSONObject.NULL));
      if (active != null && selectedHistory != null && active.getString("accountId").equals(selectedHistory.getString("ownerAccountId"))) snapshot.put("selectedOrder", visibleOrder(selectedHistory.getJSONObject("order")));
      // The final validation doubles as a guard: a snapshot that fails it is replaced by the
      // fallback.
      lastSnapshotRaw = (snapshot = publicSnapshot(snapshot)).toString();
      return snapshot;
    } catch (Exception ignored) { JSONObject fallback = fallbackSnapshot(); lastSnapshotRaw = fallback.toString(); return fallback; }
  }
  private JSONObject cachedSnapshot(JSONObject failure) {
    // During a logout the cached state is ignored and a signed-out fallback is used; the given
    // failure replaces any error in the cached value.
    try { JSONObject result = locallyOut ? fallbackSnapshot() : new JSONObject(lastSnapshotRaw); if (locallyOut) result.put("phase", "signedOut"); return result.put("error", failure == null ? JSONObject.NULL : failure); }
    catch (JSONException ignored) { return fallbackSnapshot(); }
  }
  /**
   * Only the nine required keys, signed out, all null.
   */
  private static JSONObject fallbackSnapshot() {
    JSONObject value = new JSONObject();
    try { return value.put("phase", "signedOut").put("account", JSONObject.NULL).put("balance", JSONObject.NULL).put("membership", JSONObject.NULL).put("order", JSONObject.NULL).put("history", JSONObject.NULL).put("selectedOrder", JSONObject.NULL).put("sms", JSONObject.NULL).put("error", JSONObject.NULL); }
    catch (JSONException e) { throw new AssertionError(e); }
  }
  /**
   * Hides the QR code for orders that are not pending or already expired, and for a pending order
   * whose amount differs from the confirmed expectation; the last case is flagged as
   * requiresAmountConfirmation.
   */
  private JSONObject visibleOrder(JSONObject source) throws Exception { if (source == null) return null; JSONObject order = copy(source); JSONObject pending = pending(); boolean amountMismatch = "pending".equals(order.getString("status")) && pending != null && pending.has("expectedAmountCents") && pending.getLong("expectedAmountCents") != order.getLong("amountCents") && (order.getString("orderId").equals(pending.optString("recoveryOrderId")) || pending.optJSONObject("order") != null && order.getString("orderId").equals(pending.getJSONObject("order").getString("orderId"))); if (!"pending".equals(order.getString("status")) || order.getLong("expiresAt") <= clock() || amountMismatch) order.put("qrCodeContent", JSONObject.NULL); if (amountMismatch) order.put("requiresAmountConfirmation", true); return order; }

  private JSONObject request(String endpoint, JSONObject body) throws Exception { return transport.request(endpoint, body); }
  /**
   * No guard set means current; a guard that throws counts as not current.
   */
  private boolean guardCurrent() { BooleanSupplier guard = documentGuard.get(); if (guard == null) return true; try { if (guard.getAsBoolean()) return true; } catch (Throwable ignored) {} return false; }
  private boolean current(long value) { return value == epoch.get() && guardCurrent(); }
  /**
   * Entitlement work additionally stops during logout or with storage locked.
   */
  private boolean entitlementCurrent(long value) { return value == epoch.get() && !locallyOut && !locked && guardCurrent(); }
  /**
   * An expired token counts as revoked without a request, and an auth failure counts too, since
   * the server already refuses that token.
   */
  private boolean revoke(JSONObject item) throws Exception {
    if (item.getLong("expiresAt") <= clock()) return true;
    try { return Boolean.TRUE.equals(request("logout", new JSONObject().put("token", item.getString("token"))).opt("revoked")); }
    catch (Throwable error) { return authFailure(error); }
  }
  /**
   * Appends the token to the record's revocation list in place, skipping null, expired and already
   * queued tokens; a 17th entry fails with REVOCATION_QUEUE_FULL.
   */
  private JSONObject withRetired(JSONObject value, JSONObject token) throws Exception { if (token == null || token.getLong("expiresAt") <= clock()) return value; for (JSONObject existing : objects(value.getJSONArray("revocations"))) if (existing.getString("token").equals(token.getString("token"))) return value; if (value.getJSONArray("revocations").length() >= 16) throw fail("REVOCATION_QUEUE_FULL"); value.getJSONArray("revocations").put(new JSONObject().put("token", token.getString("token")).put("expiresAt", token.getLong("expiresAt"))); return value; }
  /**
   * Keeps only the entries that could not be revoked, and saves only when at least one was
   * removed.
   */
  private void flushRevocations() throws Exception { JSONArray pending = new JSONArray(); for (JSONObject item : objects(store.getJSONArray("revocations"))) if (!revoke(item)) pending.put(item); if (pending.length() == store.getJSONArray("revocations").length()) return; JSONObject next = copy(store).put("revocations", pending); save(next); }
  /**
   * Queues the candidate token first so it is retried later even if the immediate revocation
   * fails, then drops it from the queue once revoked.
   */
  private void retire(JSONObject candidate) throws Exception { JSONObject next = withRetired(copy(store), candidate); try { save(next); } catch (Failure ignored) { store = next; } if (!revoke(candidate)) return; JSONArray pending = new JSONArray(); for (JSONObject item : objects(store.getJSONArray("revocations"))) if (!item.getString("token").equals(candidate.getString("token"))) pending.put(item); JSONObject collected = copy(store).put("revocations", pending); try { save(collected); } catch (Failure ignored) { store=collected; } }

  /**
   * A pending order stays stored with its id as the recovery id; any other status removes the
   * account's pending entry.
   */
  private void saveOrder(JSONObject active, JSONObject pending, JSONObject order) throws Exception { JSONObject orders = copy(store.getJSONObject("pending")); if (!"pending".equals(order.getString("status"))) orders.remove(active.getString("accountId")); else orders.put(active.getString("accountId"), copy(pending).put("order", order).put("recoveryOrderId", order.getString("orderId"))); save(copy(store).put("pending", orders)); }
  /**
   * The request id is always sent, and coupon, sale price version and agreement go along when
   * stored.
   */
  private static JSONObject purchaseBody(JSONObject pending) throws Exception { JSONObject body = new JSONObject().put("sku", pending.getString("sku")).put("requestId", pending.getString("requestId")); if (pending.has("salePriceVersion")) body.put("salePriceVersion", pending.getString("salePriceVersion")); if (pending.has("couponCode")) body.put("couponCode", pending.getString("couponCode")); if (pending.has("agreementVersion")) body.put("agreementAccepted", true).put("agreementVersion", pending.getString("agreementVersion")); return body; }
  /**
   * Replaces the matching row in the cached history and the selected order, but only for the
   * signed-in account.
   */
  private void updateHistory(JSONObject active, JSONObject order) throws Exception { if (historyState != null && active.getString("accountId").equals(historyState.getString("ownerAccountId"))) { JSONArray orders = historyState.getJSONArray("orders"), changed = new JSONArray(); for (int i = 0; i < orders.length(); i++) { JSONObject item = orders.getJSONObject(i); changed.put(item.getString("orderId").equals(order.getString("orderId")) ? historyRow(order) : item); } historyState.put("orders", changed); } if (selectedHistory != null && active.getString("accountId").equals(selectedHistory.getString("ownerAccountId")) && selectedHistory.getJSONObject("order").getString("orderId").equals(order.getString("orderId"))) selectedHistory.put("order", order); }

  private JSONObject findHistory(JSONObject active, String orderId) throws Exception { if (historyState != null && active.getString("accountId").equals(historyState.getString("ownerAccountId"))) for (JSONObject item : objects(historyState.getJSONArray("orders"))) if (orderId.equals(item.getString("orderId"))) return item; return null; }

  /**
   * Checks an action's keys against its whitelist and returns a normalised copy. Auth actions get
   * a validated body, legacy actions also keep sourceProduct and legacyPassword, and any violation
   * is INPUT_INVALID.
   */
  private static JSONObject inputValue(JSONObject source) throws Exception {
    if (source == null) throw fail("INPUT_INVALID");
    String action = strictString(source, "action");
    String keys = switch (action) {
      case "login" -> "phone,password";
      case "register" -> "phone,password,name,code,challengeId,agreementVersion,referralCode";
      case "reset" -> "phone,password,code,challengeId";
      case "code" -> "phone,purpose";
      case "legacyLink" -> "sourceProduct,phone,legacyPassword,password";
      case "legacyEnroll" -> "sourceProduct,phone,legacyPassword,password,name,code,challengeId,agreementVersion";
      case "purchase" -> "sku,couponCode,expectedAmountCents,agreementAccepted,agreementVersion";
      case "confirmOrderAmount" -> "orderId,amountCents";
      case "redeemCoupon" -> "code";
      case "history", "check", "messages", "nextMessages", "checkHistory", "closeHistory", "close", "referrals", "catalog", "coupons", "nextHistory", "logout", "refresh", "resumeHistory" -> "";
      case "readMessage" -> "broadcastId";
      case "selectOrder" -> "orderId";
      default -> throw fail("INPUT_INVALID");
    };
    Set<String> allowed = new HashSet<>(); allowed.add("action"); if (!keys.isEmpty()) allowed.addAll(Arrays.asList(keys.split(",")));
    Iterator<String> iterator = source.keys(); while (iterator.hasNext()) if (!allowed.contains(iterator.next())) throw fail("INPUT_INVALID");
    // Every whitelisted key is required except the name for register and legacyEnroll, a referral
    // code anywhere, and the purchase options.
    for (String key : allowed) if (!source.has(key) && !("name".equals(key) && ("register".equals(action) || "legacyEnroll".equals(action))) && !"referralCode".equals(key) && !("purchase".equals(action) && Arrays.asList("couponCode", "expectedAmountCents", "agreementAccepted", "agreementVersion").contains(key))) throw fail("INPUT_INVALID");
    if ("purchase".equals(action)) {
      String sku = strictString(source, "sku");
      // For purchase: a known SKU; a coupon only on the listed SKUs and always together with a
      // non-zero expected amount; agreementAccepted true together with a dddd-dd-dd version.
      if (!SKUS.contains(sku) || source.has("couponCode") && (!validCouponCode(source.opt("couponCode")) || !Arrays.asList("workbench_annual_49", "workbench_s_annual", "workbench_splus_annual", "recharge_1990", "recharge_2990", "recharge_5990", "recharge_15900").contains(sku)) || source.has("expectedAmountCents") && (!safeNumber(source.opt("expectedAmountCents")) || source.optLong("expectedAmountCents") == 0) || source.has("couponCode") && !source.has("expectedAmountCents") || source.has("agreementAccepted") != source.has("agreementVersion") || source.has("agreementAccepted") && (!Boolean.TRUE.equals(source.opt("agreementAccepted")) || !String.valueOf(source.opt("agreementVersion")).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) throw fail("INPUT_INVALID");
      return copy(source);
    }
    if ("readMessage".equals(action)) { if (!messageId(source.opt("broadcastId"))) throw fail("INPUT_INVALID"); return copy(source); }
    if ("redeemCoupon".equals(action)) { if (!validCouponCode(source.opt("code"))) throw fail("INPUT_INVALID"); return copy(source); }
    if ("confirmOrderAmount".equals(action)) { if (!validId(source.opt("orderId"), 36) || !safeNumber(source.opt("amountCents")) || source.optLong("amountCents") == 0) throw fail("INPUT_INVALID"); return copy(source); }
    if ("selectOrder".equals(action)) { String value = strictString(source, "orderId"); if (!validId(value, 36)) throw fail("INPUT_INVALID"); return new JSONObject().put("action", action).put("orderId", value); }
    if (action.startsWith("legacy")) {
      String product = strictString(source, "sourceProduct"), legacyPassword = strictString(source, "legacyPassword");
      if (!product.matches("unit|paper") || legacyPassword.isEmpty() || legacyPassword.length() > 1024) throw fail("INPUT_INVALID");
      // legacyLink is validated like a login body and legacyEnroll like a register body, which
      // requires a name.
      JSONObject body = passwordBody("legacyLink".equals(action) ? "login" : "register", source, allowed, "legacyEnroll".equals(action));
      return new JSONObject().put("action", action).put("sourceProduct", product).put("legacyPassword", legacyPassword).put("body", body);
    }
    if (action.matches("login|register|reset|code")) return new JSONObject().put("action", action).put("body", passwordBody(action, source, allowed, "register".equals(action)));
    return new JSONObject().put("action", action);
  }
  /**
   * Copies the string fields of the whitelist into a body, each at most 1024 characters, and then
   * checks the fields the auth endpoints rely on.
   */
  private static JSONObject passwordBody(String action, JSONObject source, Set<String> allowed, boolean requireName) throws Exception {
    JSONObject body = new JSONObject(); for (String key : allowed) if (!key.equals("action") && !key.equals("sourceProduct") && !key.equals("legacyPassword") && source.has(key)) {
      Object value = source.get(key); if (!(value instanceof String) || ((String) value).length() > 1024) throw fail("INPUT_INVALID"); body.put(key, value); }
    // A register body without a name gets a fixed default name.
    if (requireName && !body.has("name")) body.put("name", "\u4f53\u80b2\u8001\u5e08");
    // The phone must be 11 digits: 1, then 3 to 9, then nine more digits.
    if (!body.optString("phone", "").matches("1[3-9][0-9]{9}")) throw fail("INPUT_INVALID");
    // Passwords need at least 10 characters and at most 128 UTF-8 bytes.
    if (body.has("password")) { String password = body.getString("password"); if (password.length() < 10 || password.getBytes(StandardCharsets.UTF_8).length > 128) throw fail("INPUT_INVALID"); }
    if (body.has("code") && !body.getString("code").matches("[0-9]{6}")) throw fail("INPUT_INVALID");
    if (body.has("challengeId") && !validId(body.get("challengeId"), 128)) throw fail("INPUT_INVALID");
    if (body.has("name") && (body.getString("name").trim().isEmpty() || body.getString("name").trim().length() > 100)) throw fail("INPUT_INVALID");
    if ("code".equals(action) && !body.getString("purpose").matches("register|reset")) throw fail("INPUT_INVALID");
    // The whole body must serialise to at most 2048 UTF-8 bytes.
    if (body.toString().getBytes(StandardCharsets.UTF_8).length > 2048) throw fail("INPUT_INVALID");
    return body;
  }
  private static JSONObject credentials(JSONObject body) throws Exception { return new JSONObject().put("phone", strictString(body, "phone")).put("password", strictString(body, "password")); }
  /**
   * Record version 1 with no session, no pending purchases and no revocations.
   */
  private static JSONObject empty() { JSONObject value = new JSONObject(); try { return value.put("version", 1).put("active", JSONObject.NULL).put("pending", new JSONObject()).put("revocations", new JSONArray()); } catch (JSONException e) { throw new AssertionError(e); } }
  private static JSONObject recordValue(String raw) throws Exception {
    // Records larger than 256 KiB are refused before parsing.
    if (raw == null) return empty(); if (raw.getBytes(StandardCharsets.UTF_8).length > 256 * 1024) throw fail("STORAGE_ERROR"); JSONObject value = new JSONObject(raw); exact(value, "version,active,pending,revocations", "version,active,pending,revocations");
    if (!(value.get("version") instanceof Number) || value.getLong("version") != 1 || value.getJSONObject("pending").length() > 8 || value.getJSONArray("revocations").length() > 16) throw fail("STORAGE_ERROR");
    if (value.optJSONObject("active") != null) activeValue(value.getJSONObject("active"));
    // An active session with 16 queued revocations leaves no room to retire it at logout, so such
    // a record is refused.
    if (value.optJSONObject("active") != null && value.getJSONArray("revocations").length() >= 16) throw fail("STORAGE_ERROR");
    for (JSONObject revocation : objects(value.getJSONArray("revocations"))) { exact(revocation, "token,expiresAt", "token,expiresAt"); if (!bearer(strictString(revocation, "token"))) throw fail("STORAGE_ERROR"); requiredSafe(revocation, "expiresAt", true); }
    JSONObject orders = value.getJSONObject("pending"); for (Iterator<String> iterator = orders.keys(); iterator.hasNext();) { String account = iterator.next(); JSONObject pending = orders.getJSONObject(account);
      // Pending entries need five keys; sale price version, coupon, expected amount and agreement
      // are optional, with the same rules as purchase input.
      exact(pending, "ownerAccountId,sku,requestId,order,recoveryOrderId,salePriceVersion,couponCode,expectedAmountCents,agreementVersion", "ownerAccountId,sku,requestId,order,recoveryOrderId");
      if (pending.has("salePriceVersion") && !validSalePriceVersion(pending.opt("salePriceVersion")) || pending.has("couponCode") && (!validCouponCode(pending.opt("couponCode")) || !Arrays.asList("workbench_annual_49", "workbench_s_annual", "workbench_splus_annual", "recharge_1990", "recharge_2990", "recharge_5990", "recharge_15900").contains(pending.optString("sku")) || !pending.has("expectedAmountCents")) || pending.has("expectedAmountCents") && (!safeNumber(pending.opt("expectedAmountCents")) || pending.optLong("expectedAmountCents") == 0) || pending.has("agreementVersion") && !String.valueOf(pending.opt("agreementVersion")).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) throw fail("STORAGE_ERROR");
      if (!validId(account, 128) || !account.equals(pending.getString("ownerAccountId")) || !SKUS.contains(pending.getString("sku")) || !validId(pending.get("requestId"), 128)) throw fail("STORAGE_ERROR");
      Object recovery = pending.opt("recoveryOrderId"); if (recovery != JSONObject.NULL && !validId(recovery, 36)) throw fail("STORAGE_ERROR");
      // A stored order must survive revalidation unchanged and match the entry's SKU.
      if (pending.optJSONObject("order") != null) { JSONObject order = storedOrderValue(pending.getJSONObject("order")); if (!sameStoredOrder(order, pending.getJSONObject("order")) || !order.getString("sku").equals(pending.getString("sku"))) throw fail("STORAGE_ERROR"); }
    }
    return value;
  }
  /**
   * Revalidates a stored or public order by rebuilding it through orderValue with its own expiry
   * and QR code.
   */
  private static JSONObject storedOrderValue(JSONObject source) throws Exception { exact(source, "orderId,sku,amountCents,points,status,createdAt,qrCodeContent,expiresAt", "orderId,sku,amountCents,points,status,createdAt,qrCodeContent,expiresAt"); return orderValue(new JSONObject().put("order", historyRow(source)).put("qrCodeContent", source.get("qrCodeContent")).put("expiresAt", source.get("expiresAt")), null); }
  private static boolean sameStoredOrder(JSONObject left, JSONObject right) throws Exception { for (String key : new String[]{"amountCents", "points", "createdAt", "expiresAt"}) if (!sameSafeInteger(left.get(key), right.get(key))) return false; for (String key : new String[]{"orderId", "sku", "status", "qrCodeContent"}) if (!left.get(key).equals(right.get(key))) return false; return true; }

  /**
   * Returns the same object after checking the three keys, the bearer token format, the account id
   * and a safe expiry.
   */
  private static JSONObject activeValue(JSONObject source) throws Exception { exact(source, "token,accountId,expiresAt", "token,accountId,expiresAt"); if (!bearer(strictString(source, "token")) || !validId(source.get("accountId"), 128)) throw response(); requiredSafe(source, "expiresAt", true); return source; }
  /**
   * splus annual and ai_3900 grant exactly 3900 points, the other workbench and lifetime SKUs
   * grant 0, and every other SKU must grant a positive amount.
   */
  private static boolean validGrantPoints(String sku, long points) { return ("workbench_splus_annual".equals(sku) || "workbench_ai_3900".equals(sku)) ? points == 3900 : WORKBENCH_SKUS.contains(sku) || "lifetime_license".equals(sku) || "lifetime_upgrade_ambassador".equals(sku) ? points == 0 : points > 0; }
  /**
   * amountCents must be non-zero; points and createdAt may be zero.
   */
  private static JSONObject orderValue(JSONObject source, JSONObject previous) throws Exception { JSONObject order = source.optJSONObject("order"); if (order == null) throw response(); String orderId = requiredId(order, "orderId", 36), sku = strictString(order, "sku"), status = strictString(order, "status"); long amountCents = requiredSafe(order, "amountCents", false), points = requiredSafe(order, "points", true), createdAt = requiredSafe(order, "createdAt", true); if (!SKUS.contains(sku) || !validGrantPoints(sku, points) || !status.matches("pending|paid|closed|paid_unfulfilled|refunded")) throw response();
    // A missing expiry comes from the previous order, otherwise createdAt + 900000; e.g. createdAt
    // 1000 gives 901000.
    Object expiresAt = source.has("expiresAt") ? source.get("expiresAt") : previous == null ? createdAt + 900000 : previous.get("expiresAt"); if (!safeNumber(expiresAt)) throw response();
    // Only pending orders keep a QR code, 1 to 4096 characters; every other status gets JSON null.
    Object qr = "pending".equals(status) ? (source.has("qrCodeContent") ? source.get("qrCodeContent") : previous == null ? JSONObject.NULL : previous.opt("qrCodeContent")) : JSONObject.NULL;
    if (qr != JSONObject.NULL && (!(qr instanceof String) || ((String) qr).isEmpty() || ((String) qr).length() > 4096)) throw response();
    return new JSONObject().put("orderId", orderId).put("sku", sku).put("amountCents", amountCents).put("points", points).put("status", status).put("createdAt", createdAt).put("qrCodeContent", qr).put("expiresAt", expiresAt); }
  /**
   * At most 20 orders, and a cursor only on a full page; ids are unique and rows strictly descend
   * by time, then id, continuing from previous.
   */
  private static JSONObject historyValue(JSONObject source, JSONObject previous) throws Exception { exact(source, "orders,nextCursor", "orders,nextCursor"); JSONArray orders = source.getJSONArray("orders"); Object cursor = source.get("nextCursor"); if (orders.length() > 20 || !(cursor == JSONObject.NULL || cursor instanceof String && ((String) cursor).matches("[A-Za-z0-9_-]{1,256}")) || cursor != JSONObject.NULL && orders.length() != 20) throw response(); JSONArray output = new JSONArray(); Set<String> ids = new HashSet<>();
    for (int i = 0; i < orders.length(); i++) { JSONObject row = historyRow(orderValue(new JSONObject().put("order", orders.getJSONObject(i)), null)); if (!ids.add(row.getString("orderId")) || previous != null && !before(row, previous)) throw response(); output.put(row); previous = row; }
    return new JSONObject().put("orders", output).put("nextCursor", cursor); }
  private static JSONObject historyRow(JSONObject order) throws Exception { return new JSONObject().put("orderId", order.get("orderId")).put("sku", order.get("sku")).put("amountCents", order.get("amountCents")).put("points", order.get("points")).put("status", order.get("status")).put("createdAt", order.get("createdAt")); }
  /**
   * Later rows must be older, or equally old with a smaller order id.
   */
  private static boolean before(JSONObject row, JSONObject previous) throws Exception { return row.getLong("createdAt") < previous.getLong("createdAt") || row.getLong("createdAt") == previous.getLong("createdAt") && row.getString("orderId").compareTo(previous.getString("orderId")) < 0; }

  /**
   * Matches identity and amounts but not status, so a status change still counts as the same
   * order.
   */
  private static boolean sameOrder(JSONObject left, JSONObject right) throws Exception { for (String key : new String[]{"amountCents", "points", "createdAt"}) if (!sameSafeInteger(left.get(key), right.get(key))) return false; for (String key : new String[]{"orderId", "sku"}) if (!left.get(key).equals(right.get(key))) return false; return true; }
  private static boolean sameSafeInteger(Object left, Object right) { return safeNumber(left) && safeNumber(right) && ((Number) left).longValue() == ((Number) right).longValue(); }

  private static void copyNullableAccount(JSONObject source, JSONObject target) throws Exception { Object account = source.get("account"), value; if (account == JSONObject.NULL) value = JSONObject.NULL; else { JSONObject accountValue = (JSONObject) account; exact(accountValue, "accountId,expiresAt", "accountId,expiresAt"); value = new JSONObject().put("accountId", requiredId(accountValue, "accountId", 128)).put("expiresAt", requiredSafe(accountValue, "expiresAt", true)); } target.put("account", value); }
  private static void copyNullableSafe(JSONObject source, JSONObject target, String key) throws Exception { Object value = source.get(key); if (value == JSONObject.NULL) target.put(key, JSONObject.NULL); else if (safeNumber(value)) target.put(key, ((Number) value).longValue()); else throw response(); }
  private static void copyNullableMembership(JSONObject source, JSONObject target) throws Exception { Object membership = source.get("membership"); if (membership == JSONObject.NULL) { target.put("membership", JSONObject.NULL); return; } JSONObject membershipSource = (JSONObject) membership; exact(membershipSource, "activeThrough,pendingOrderId,legacyEntitlements,license,upgradeOffer,workbench", "activeThrough,pendingOrderId"); JSONObject value = membershipValue(membershipSource); if (value.has("workbench") && (target.isNull("account") || !target.getJSONObject("account").getString("accountId").equals(value.getJSONObject("workbench").getString("accountId")))) throw response(); target.put("membership", value); }
  /**
   * The confirmation flag is only allowed as true on a pending order whose QR code is hidden.
   */
  private static void copyNullableOrder(JSONObject source, JSONObject target, String key) throws Exception { Object value = source.get(key); if (value == JSONObject.NULL) { target.put(key, JSONObject.NULL); return; } JSONObject candidate = copy((JSONObject) value); Object flag = candidate.remove("requiresAmountConfirmation"); JSONObject order = storedOrderValue(candidate); if (flag != null) { if (!Boolean.TRUE.equals(flag) || !"pending".equals(order.getString("status")) || !order.isNull("qrCodeContent")) throw response(); order.put("requiresAmountConfirmation", true); } target.put(key, order); }
  private static void copyNullableHistory(JSONObject source, JSONObject target) throws Exception { Object history = source.get("history"); if (history == JSONObject.NULL) { target.put("history", JSONObject.NULL); return; } JSONObject value = (JSONObject) history; exact(value, "orders,hasMore", "orders,hasMore"); if (!(value.get("hasMore") instanceof Boolean) || value.getJSONArray("orders").length() > 20) throw response(); JSONArray rows = new JSONArray(); for (JSONObject row : objects(value.getJSONArray("orders"))) { exact(row, "orderId,sku,amountCents,points,status,createdAt", "orderId,sku,amountCents,points,status,createdAt"); rows.put(historyRow(orderValue(new JSONObject().put("order", row), null))); } target.put("history", new JSONObject().put("orders", rows).put("hasMore", value.getBoolean("hasMore"))); }
  private static void copyNullableSms(JSONObject source, JSONObject target) throws Exception { Object sms = source.get("sms"); if (sms == JSONObject.NULL) { target.put("sms", JSONObject.NULL); return; } JSONObject value = (JSONObject) sms; exact(value, "challengeId,expiresAt,retryAfterSeconds", "challengeId,expiresAt,retryAfterSeconds"); target.put("sms", new JSONObject().put("challengeId", requiredId(value, "challengeId", 128)).put("expiresAt", requiredSafe(value, "expiresAt", true)).put("retryAfterSeconds", requiredSafe(value, "retryAfterSeconds", true))); }
  /**
   * An error is exactly a code of 1 to 80 upper-case letters, digits or underscores, with an
   * optional retryAfterMs of at most 600000.
   */
  private static void copyNullableError(JSONObject source, JSONObject target) throws Exception { Object failure = source.get("error"); if (failure == JSONObject.NULL) { target.put("error", JSONObject.NULL); return; } JSONObject value = (JSONObject) failure; Set<String> keys = keys(value); if (!keys.equals(new HashSet<>(Arrays.asList("code"))) && !keys.equals(new HashSet<>(Arrays.asList("code", "retryAfterMs")))) throw response(); String code = strictString(value, "code"); if (!code.matches("[A-Z0-9_]{1,80}")) throw response(); JSONObject output = new JSONObject().put("code", code); if (value.has("retryAfterMs")) { long retry = requiredSafe(value, "retryAfterMs", true); if (retry > 600000) throw response(); output.put("retryAfterMs", retry); } target.put("error", output); }

  /**
   * Maps any throwable to a public code: network codes become NETWORK_ERROR, rate-limit codes or
   * status 429 become RATE_LIMITED, and a missing or odd code becomes AUTH_REQUIRED for 401,
   * otherwise COMMERCE_UNAVAILABLE.
   */
  private static JSONObject publicError(Throwable error) { String code = error instanceof Failure ? ((Failure) error).code : null; int status = error instanceof Failure ? ((Failure) error).status : 0; if (NETWORK.contains(code)) code = "NETWORK_ERROR"; else if ("ACCOUNT_RATE_LIMITED".equals(code) || "REQUEST_LIMITED".equals(code) || status == 429) code = "RATE_LIMITED"; else if (code == null || !code.matches("[A-Z0-9_]{1,80}")) code = status == 401 ? "AUTH_REQUIRED" : "COMMERCE_UNAVAILABLE"; JSONObject output = error(code); if (error instanceof Failure && ((Failure) error).retryAfterMs != null && ((Failure) error).retryAfterMs >= 0 && ((Failure) error).retryAfterMs <= 600000) try { output.put("retryAfterMs", ((Failure) error).retryAfterMs); } catch (JSONException e) { throw new AssertionError(e); } return output; }
  private static boolean authFailure(Throwable error) { return error instanceof Failure && (((Failure) error).status == 401 || "AUTH_REQUIRED".equals(((Failure) error).code)); }
  private static JSONObject error(String code) { JSONObject value = new JSONObject(); try { return value.put("code", code); } catch (JSONException e) { throw new AssertionError(e); } }
  private static Failure fail(String code) { return new Failure(code, 0); }
  private static Failure response() { return new Failure("RESPONSE_INVALID", 0); }
  /**
   * A deep copy through serialisation, so copies share no nested objects.
   */
  private static JSONObject copy(JSONObject value) { try { return new JSONObject(value.toString()); } catch (JSONException e) { throw new AssertionError(e); } }
  private static List<JSONObject> objects(JSONArray values) throws JSONException { List<JSONObject> output = new ArrayList<>(); for (int i = 0; i < values.length(); i++) output.add(values.getJSONObject(i)); return output; }
  private static Set<String> keys(JSONObject value) { Set<String> keys = new HashSet<>(); Iterator<String> iterator = value.keys(); while (iterator.hasNext()) keys.add(iterator.next()); return keys; }
  /**
   * Every key must be in the allowed list and every required key present.
   */
  private static void exact(JSONObject value, String allowed, String required) throws Exception { if (value == null) throw response(); Set<String> allowedKeys = new HashSet<>(Arrays.asList(allowed.split(","))), requiredKeys = new HashSet<>(Arrays.asList(required.split(",")));
    if (!allowedKeys.containsAll(keys(value)) || !keys(value).containsAll(requiredKeys)) throw response(); }
  private static String strictString(JSONObject value, String key) throws Exception { Object field = value.get(key); if (!(field instanceof String)) throw response(); return (String) field; }
  private static long requiredSafe(JSONObject value, String key, boolean allowZero) throws Exception { Object number = value.get(key); if (!safeNumber(number) || !allowZero && ((Number) number).longValue() == 0) throw response(); return ((Number) number).longValue(); }
  /**
   * Must be a whole number from 0 to MAX_SAFE; e.g. 1.5 and -1 are rejected.
   */
  private static boolean safeNumber(Object value) { if (!(value instanceof Number)) return false; Number number = (Number) value; double real = number.doubleValue(); long whole = number.longValue(); return real == whole && whole >= 0 && whole <= MAX_SAFE; }
  private static String requiredId(JSONObject value, String key, int max) throws Exception { String id = strictString(value, key); if (!validId(id, max)) throw response(); return id; }
  /**
   * Up to max characters, starting with a letter or digit, followed by letters, digits,
   * underscores or hyphens.
   */
  private static boolean validId(Object value, int max) { return value instanceof String && !((String) value).isEmpty() && ((String) value).length() <= max && ((String) value).matches("[A-Za-z0-9][A-Za-z0-9_-]*"); }
  /**
   * Three non-empty dot-separated segments of URL-safe characters, at most 8192 characters in all.
   */
  private static boolean bearer(String token) { return token != null && token.length() <= 8192 && token.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"); }
  private static String nullableString(JSONObject value, String key) { Object field = value.opt(key); return field instanceof String ? (String) field : null; }
  private static boolean isAuth(String action) { return action.matches("login|register|reset|legacyLink|legacyEnroll"); }
  private static boolean isHistory(String action) { return action.matches("history|nextHistory|selectOrder|checkHistory|closeHistory|resumeHistory"); }

  private interface Task { JSONObject run() throws Exception; }
}
