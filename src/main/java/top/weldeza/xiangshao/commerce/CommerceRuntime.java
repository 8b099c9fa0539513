/*
 * Process-wide commerce backend that serves both message bridges. It lazily builds one
 * CommerceSession over a commerce vault and a transport, and keeps it in step with the teacher
 * account. A persisted "seen" marker records whether a teacher session has ever been bound; once
 * set, every sync binds whatever the teacher account lends, even null. A revision gate discards
 * marker decisions that raced with a teacher account change. Entitlement changes fan out to
 * subscribed observers.
 */
package top.weldeza.xiangshao.commerce;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import top.weldeza.xiangshao.account.AccountRuntime;
import top.weldeza.xiangshao.account.AccountVault;

public final class CommerceRuntime implements CommerceMessageBridge.Handler,
        CommerceEntitlementMessageBridge.Handler {
    private static CommerceRuntime instance;
    private final Context application;
    /**
     * Four threads with a four-slot queue and AbortPolicy, so a ninth concurrent task is refused
     * with RejectedExecutionException instead of queuing without limit.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
        4, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4),
        task -> new Thread(task, "pe-commerce"),
        new ThreadPoolExecutor.AbortPolicy());
    private final AccountRuntime teacherAccount;
    private final SharedPreferences teacherMarker;
    private final TeacherMarkerGate markerGate = new TeacherMarkerGate();
    private final CopyOnWriteArraySet<CommerceEntitlementMessageBridge.Observer>
            entitlementObservers = new CopyOnWriteArraySet<>();
    private volatile boolean teacherSeen;
    private volatile CommerceSession session;

    /**
     * Serializes teacher marker writes. accountChanged bumps the revision before persisting, and
     * ifCurrent runs its action only if no change happened since the caller read the revision.
     */
    static final class TeacherMarkerGate {
        private long revision;

        synchronized long revision() { return revision; }

        synchronized boolean accountChanged(BooleanSupplier persist) {
            revision++;
            return persist.getAsBoolean();
        }

        synchronized boolean ifCurrent(long expected, BooleanSupplier action) {
            return expected == revision && action.getAsBoolean();
        }
    }

    private CommerceRuntime(Context context) {
        application = context;
        worker.allowCoreThreadTimeOut(true);
        teacherAccount = AccountRuntime.forApplication(context);
        teacherMarker = context.getSharedPreferences(
                "pe-commerce-teacher-bound-v1", Context.MODE_PRIVATE);
        try { teacherSeen = teacherMarker.getBoolean("seen", false); }
        catch (ClassCastException invalid) { teacherSeen = true; }
        teacherAccount.addAnalysisListener(this::teacherChanged);
    }

    public static synchronized CommerceRuntime forApplication(Context context) {
        if (instance == null) instance = new CommerceRuntime(context.getApplicationContext());
        return instance;
    }

    public Executor executor() { return worker; }

    /**
     * Marks the teacher as seen and persists it under the gate, then passes null to
     * bindTeacherSession on an existing session.
     */
    private void teacherChanged() {
        markerGate.accountChanged(() -> {
            teacherSeen = true;
            return teacherMarker.edit().putBoolean("seen", true).commit();
        });
        CommerceSession current = session;
        if (current != null) current.bindTeacherSession(null);
    }

    /**
     * Synchronized so only one session is created; session is volatile so cancel and
     * teacherChanged can read it without this lock.
     */
    private synchronized CommerceSession initialize() {
        if (session == null) {
            AccountVault vault = new AccountVault(application, AccountVault.Purpose.COMMERCE);
            session = new CommerceSession(new CommerceSession.Vault() {
                @Override public String read() throws Exception { return vault.read(); }
                @Override public void write(String encoded) throws Exception { vault.write(encoded); }
            }, new CommerceTransport(), System::currentTimeMillis);
            session.setEntitlementListener(entitlement -> {
                for (CommerceEntitlementMessageBridge.Observer observer : entitlementObservers) {
                    observer.changed(entitlement);
                }
            });
            syncTeacher();
        }
        return session;
    }

    /**
     * Borrows the teacher session outside the gate and applies it only if no account change
     * happened meanwhile. If persisting the marker fails, null is bound instead of the borrowed
     * session.
     */
    private void syncTeacher() {
        CommerceSession current = session;
        if (current == null) return;
        long revision = markerGate.revision();
        JSONObject borrowed = teacherAccount.borrowCommerceSession();
        markerGate.ifCurrent(revision, () -> {
            if (borrowed != null) {
                teacherSeen = true;
                if (!teacherMarker.edit().putBoolean("seen", true).commit()) {
                    current.bindTeacherSession(null);
                    return true;
                }
            }
            if (teacherSeen) current.bindTeacherSession(borrowed);
            return true;
        });
    }

    @Override
    public JSONObject handle(String method, JSONObject params, BooleanSupplier current)
            throws Exception {
        // Commerce calls block, so main-thread calls are refused.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("COMMERCE_WORKER_REQUIRED");
        }
        if (!current.getAsBoolean()) throw new IllegalStateException("COMMERCE_DOCUMENT_CHANGED");
        CommerceSession activeSession = initialize();
        syncTeacher();
        // Captured after sync so the login clean-up below can tell whether the teacher account
        // changed during the request.
        long requestRevision = markerGate.revision();
        if (!current.getAsBoolean()) {
            activeSession.cancel();
            throw new IllegalStateException("COMMERCE_DOCUMENT_CHANGED");
        }
        // The bridge carries every param as a string; the session reads the amounts as numbers
        // and the agreement flag as a boolean.
        if (params != null) {
            for (String key : new String[]{"expectedAmountCents", "amountCents"}) {
                if (params.optString(key).matches("[0-9]{1,15}")) params.put(key, Long.parseLong(params.getString(key)));
            }
            if ("true".equals(params.opt("agreementAccepted"))) params.put("agreementAccepted", true);
        }
        JSONObject result = "status".equals(method)
                ? activeSession.status(current) : activeSession.run(params, current);
        // After the app's own login succeeds without a teacher session, the marker is cleared so
        // later syncs stop binding the teacher value. If the gate refuses, it resyncs and returns
        // a fresh status instead of the login result.
        if ("run".equals(method) && params != null && "login".equals(params.optString("action"))
                && "signedIn".equals(result.optString("phase"))
                && !activeSession.isTeacherManaged()) {
            JSONObject borrowed = teacherAccount.borrowCommerceSession();
            boolean cleared = markerGate.ifCurrent(requestRevision, () -> {
                if (borrowed == null && !activeSession.isTeacherManaged()) {
                    if (!teacherMarker.edit().putBoolean("seen", false).commit()) {
                        activeSession.bindTeacherSession(null);
                        // Unchecked, so it leaves the supplier and the gate and fails the whole
                        // request.
                        throw new IllegalStateException("COMMERCE_STORAGE_ERROR");
                    }
                    teacherSeen = false;
                    return true;
                }
                return false;
            });
            if (!cleared) {
                syncTeacher();
                return activeSession.status(current);
            }
        }
        return result;
    }

    @Override
    public void cancel() { CommerceSession current = session; if (current != null) current.cancel(); }

    @Override
    public JSONObject readEntitlement() {
        CommerceSession active = initialize();
        syncTeacher();
        return active.entitlement();
    }

    @Override
    public JSONObject refreshEntitlement(BooleanSupplier current) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("COMMERCE_WORKER_REQUIRED");
        }
        CommerceSession active = initialize();
        syncTeacher();
        return active.refreshEntitlement(current);
    }

    @Override
    public void subscribe(CommerceEntitlementMessageBridge.Observer observer) {
        // The copy-on-write set lets observers subscribe or unsubscribe while a change is being
        // delivered.
        entitlementObservers.add(observer);
    }

    @Override
    public void unsubscribe(CommerceEntitlementMessageBridge.Observer observer) {
        entitlementObservers.remove(observer);
    }
}
