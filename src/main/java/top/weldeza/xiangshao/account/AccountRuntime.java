/*
 * Connects the account broker, device approval, hub storage bindings, training keys and background
 * transfer resume behind one lazily built, process-wide runtime. Bridge calls enter through
 * handle, which holds the transfer auto-resume on a worker thread, routes the method either to
 * local stores or to TeacherAccountBroker, and then restores or drops the device approval session
 * depending on the phase the broker reports. initialize must run before approval, identity or
 * broker exist; most public entry points call it first, and the transfer accessors throw until it
 * has run. Analysis operations keep their own lease and cancellation state, and close releases
 * what run acquired.
 */
package top.weldeza.xiangshao.account;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import top.weldeza.xiangshao.AppPushPlugin;
import top.weldeza.xiangshao.device.DeviceSigningIdentity;
import top.weldeza.xiangshao.transfer.AnalysisQueueReadOperation;
import top.weldeza.xiangshao.transfer.AnalysisSnapshotReadOperation;
import top.weldeza.xiangshao.transfer.TransferOutbox;
import top.weldeza.xiangshao.transfer.TransferPendingResume;

/**
 * Singleton reached through forApplication; it serves both account and analysis-history bridge
 * messages and keeps the shared collaborators built on first use.
 */
public final class AccountRuntime implements AccountMessageBridge.Handler,
        AnalysisHistoryMessageBridge.Handler {
    /**
     * Key id to encoded public key map given to TargetDeviceApprovalCoordinator; because it has an
     * entry, initialize always builds the approval coordinator.
     */
    private static final Map<String, String> GRANT_TRUSTED_KEYS = Collections.singletonMap(
            "xiangshao-grant-20260908",
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE2GoU8AZYJZpMoPs-sPTnevaNpGMakUq_Lq1YfWhk6erpOHVti_hMSyfSBW6LanSFX8_Oc7vrZLisnkRX-SZciw");
    /**
     * Set once under the class lock in forApplication and reused for every later call.
     */
    private static AccountRuntime instance;
    private final Context application;
    /**
     * At most four tasks run and four more wait; with AbortPolicy a ninth concurrent submission
     * throws RejectedExecutionException instead of blocking the caller.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(4, 4, 30L,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(4), runnable -> new Thread(
            runnable, "pe-account"), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Copy-on-write so listeners can be added or removed while initialize's fan-out lambda is
     * iterating them.
     */
    private final CopyOnWriteArrayList<Runnable> analysisListeners = new CopyOnWriteArrayList<>();
    private TransferAutoResume autoResume;
    private TeacherAccountBroker broker;
    private TargetDeviceApprovalCoordinator approval;
    private TrainingKeyStore trainingKeys;
    private HubStorageBindingStore hubStorageBindings;
    private DeviceSigningIdentity identity;
    /**
     * Volatile because setHostForeground writes it on the caller's thread and the queued
     * foreground task reads it on a worker thread.
     */
    private volatile boolean hostForeground;

    private AccountRuntime(Context application) {
        this.application = application;
        // Lets even the four core threads exit after 30 idle seconds, so an idle runtime holds no
        // threads.
        worker.allowCoreThreadTimeOut(true);
    }

    @Override
    public void addAnalysisListener(Runnable listener) {
        // addIfAbsent keeps a listener registered twice from running twice per broker
        // notification.
        analysisListeners.addIfAbsent(listener);
    }

    @Override
    public void removeAnalysisListener(Runnable listener) {
        analysisListeners.remove(listener);
    }

    @Override
    public boolean homeSessionInvalidated() {
        return initialize().homeSessionInvalidated();
    }

    /**
     * True only while the local snapshot still shows an unexpired teacher account in the offline
     * phase at the same revision, and ownerScope equals the JSON array text of accountId and
     * workspaceId; for accountId "a" and workspaceId "w" the scope must be exactly ["a","w"], the
     * same format handleHeld returns.
     */
    @Override
    public boolean hubStorageBindingLeaseCurrent(long accountRevision,
                                                 String ownerScope) {
        JSONObject snapshot = initialize().localTrainingSnapshot();
        JSONObject account = snapshot.optJSONObject("account");
        return account != null && "teacher".equals(account.optString("role"))
                && account.optLong("expiresAt") > System.currentTimeMillis()
                && "offline".equals(snapshot.optString("phase"))
                && snapshot.optLong("revision", -1L) == accountRevision
                && new JSONArray()
                .put(account.optString("accountId"))
                .put(account.optString("workspaceId"))
                .toString().equals(ownerScope);
    }

    public JSONObject borrowCommerceSession() {
        return initialize().borrowCommerceSession();
    }

    public boolean withReportScope(JSONObject context, BooleanSupplier active,
                                   ReportOutput output) throws IOException {
        return initialize().withReportScope(context, active, output);
    }

    public long reportRemainingMillis(JSONObject context, BooleanSupplier active)
            throws IOException {
        return initialize().reportRemainingMillis(context, active);
    }

    /**
     * Stores only the application context, so a passed Activity is not retained; contexts from
     * later calls are ignored once the instance exists.
     */
    public static synchronized AccountRuntime forApplication(Context context) {
        if (context == null || context.getApplicationContext() == null) {
            throw new IllegalArgumentException("ACCOUNT_APPLICATION_REQUIRED");
        }
        if (instance == null) instance = new AccountRuntime(context.getApplicationContext());
        return instance;
    }

    public Executor executor() {
        return worker;
    }

    /**
     * Built on first use with its own single-thread executor, resumeSubmitted as the resume job,
     * and a notice callback that shows a toast on the main thread.
     */
    private synchronized TransferAutoResume autoResume() {
        if (autoResume == null) autoResume = new TransferAutoResume(
                Executors.newSingleThreadExecutor(runnable -> new Thread(
                        runnable, "pe-transfer-resume")),
                this::resumeSubmitted,
                (revision, message) -> new Handler(Looper.getMainLooper()).post(() -> {
                    // Re-checks on the main thread that the revision is still current, so a notice
                    // from a superseded resume pass is dropped instead of shown.
                    if (autoResume().current(revision)) {
                        Toast.makeText(application, message, Toast.LENGTH_LONG)
                                .show();
                    }
                })
        );
        return autoResume;
    }

    /**
     * The flag is written before the task is queued so the task can see a later switch to
     * background and skip foregroundActivity.
     */
    public void setHostForeground(boolean foreground) {
        hostForeground = foreground;
        TeacherAccountBroker account = initialize();
        account.setForeground(foreground);
        if (foreground) {
            try {
                worker.execute(() -> {
                    if (hostForeground) account.foregroundActivity();
                });
            } catch (RejectedExecutionException changing) {
                // Worker pool saturated; the foreground refresh is skipped.
            }
        }
        // Entering foreground marks the network available before activating resume; leaving
        // foreground only deactivates it.
        if (foreground) autoResume().setNetwork(true);
        autoResume().setActive(foreground);
    }

    public void setTransferNetwork(boolean available) {
        autoResume().networkChanged(available);
    }

    /**
     * Requires initialize to have built approval; the broker hands the stored device session to
     * the coordinator, and the empty JSONObject is only the callback's return value.
     */
    private void restoreLocalApproval(TeacherAccountBroker account)
            throws Exception {
        if (approval == null) throw new IllegalStateException(
                "TRANSFER_AUTHORIZATION_UNAVAILABLE");
        account.restoreLocalDeviceSession((accountId, workspaceId, sessionToken,
                                        sessionRevision, document) -> {
            approval.restoreSession(accountId, workspaceId, sessionToken,
                    sessionRevision, document);
            return new JSONObject();
        });
    }

    /**
     * Runs on the resume executor: with no signed-in account it returns null, otherwise it
     * restores and refreshes approvals and replays pending transfers for each verified request.
     * The returned string is the last notice produced, so a later blockade or failure replaces an
     * earlier one.
     */
    private String resumeSubmitted(TransferAutoResume.Scope scope) throws Exception {
        TeacherAccountBroker account = initialize();
        if (account.localTrainingSnapshot().isNull("account")) return null;
        restoreLocalApproval(account);
        refreshRecoverableApprovals(approval);
        String message = null;
        for (TargetDeviceApprovalCoordinator.ApprovalRequest request : approval.listVerifiedRequests()) {
            // Checked before each request so a cancelled scope stops the loop between devices.
            scope.check();
            // Each request uses a forked access, closed by try-with-resources, and attached to the
            // scope so cancelling the scope can reach the session in use.
            try (TransferAccess session =
                         approval.transferAccessForRequest(request.approvalRequestId).fork()) {
                scope.attach(session);
                String blockade = TransferPendingResume.run(
                        TransferOutbox.open(application, session), session, identity);
                if (blockade != null) message = blockade;
            } catch (Exception ordinary) {
                // A failure of one device only sets the generic notice and the loop goes on; the
                // check first lets cancellation take precedence over that notice.
                scope.check();
                message = "部分记录未能自动续传，请在电脑连接中核对。本机记录已保留。";
            } finally {
                // Detached in finally so the scope never keeps a closed session after an
                // exception.
                scope.detach();
            }
        }
        return message;
    }


    @Override
    public JSONObject handle(String method) {
        return handle(method, null);
    }

    @Override
    public JSONObject handle(String method, JSONObject params) {
        return handle(method, params, () -> true);
    }

    /**
     * Every bridge call comes through here: it refuses the main thread, holds auto-resume while
     * the call runs, and releases it even when handleHeld throws.
     */
    @Override
    public JSONObject handle(String method, JSONObject params,
                             BooleanSupplier documentCurrent) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("ACCOUNT_WORKER_REQUIRED");
        }
        TransferAutoResume resume = autoResume();
        try {
            resume.hold();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before turning the interruption into ACCOUNT_CANCELLED,
            // so callers up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("ACCOUNT_CANCELLED");
        }
        boolean release = false;
        try {
            // Checked after hold because hold may block; the document may have been replaced while
            // this call waited.
            if (!documentCurrent.getAsBoolean()) {
                throw new IllegalStateException("ACCOUNT_DOCUMENT_CHANGED");
            }
            return handleHeld(method, params, documentCurrent);
        } finally {
            // The release flag is true only for status, navigationStatus, password and logout; all
            // other methods release with false.
            release = "status".equals(method) || "navigationStatus".equals(method)
                    || "password".equals(method)
                    || "logout".equals(method);
            resume.release(release);
        }
    }

    /**
     * Builds broker, identity, transport and approval once under the instance lock; later calls
     * only return the broker.
     */
    private TeacherAccountBroker initialize() {
        synchronized (this) {
            if (broker == null) {
                AccountTransport transport = new AccountTransport();
                identity = new DeviceSigningIdentity(application);
                DeviceEnrollment enrollment = new DeviceEnrollment(
                        identity, transport);
                // Read through a local so approval is created only when a trusted key set exists;
                // with this constant that is every time.
                Map<String, String> trustedKeys = grantTrustedKeys();
                if (!trustedKeys.isEmpty()) {
                    AccountVault grantVault = new AccountVault(
                            application, AccountVault.Purpose.DEVICE_APPROVAL);
                        approval = new TargetDeviceApprovalCoordinator(identity,
                            transport, new TargetDeviceApprovalCoordinator.Vault() {
                                @Override
                                public JSONObject read() throws Exception {
                                    String encoded = grantVault.read();
                                    return encoded == null ? null : new JSONObject(encoded);
                                }

                                @Override
                                public void write(JSONObject value) throws Exception {
                                    grantVault.write(value.toString());
                                }
                            }, trustedKeys, System::currentTimeMillis);
                }
                broker = new TeacherAccountBroker(new AccountVault(application),
                    transport, System::currentTimeMillis,
                    (accountId, workspaceId, sessionToken, sessionRevision, document) -> {
                    JSONObject result = enrollment.enroll(accountId, workspaceId,
                            sessionToken, sessionRevision, document);
                    document.throwIfCancelled();
                    // Read into a local so a null approval is checked once and cannot change
                    // between the check and the call.
                    TargetDeviceApprovalCoordinator grants = approval;
                    if (grants != null) grants.attachSession(accountId, workspaceId,
                            sessionToken, sessionRevision, document);
                    document.throwIfCancelled();
                    return result;
                });
                // One broker listener fans out to all runtime listeners, so bridge listeners can
                // change without touching the broker.
                broker.addAnalysisListener(() -> {
                    for (Runnable listener : analysisListeners) listener.run();
                });
            }
            return broker;
        }
    }

    /**
     * The grant issuer keys to trust: GRANT_TRUSTED_KEYS, or, while the system property
     * "xiangshao.origin" points the transports at a local server, that server's key, given as
     * "keyId=publicKey" in the system property "xiangshao.grantKey".
     */
    static Map<String, String> grantTrustedKeys() {
        String local = System.getProperty("xiangshao.grantKey");
        if (System.getProperty("xiangshao.origin") == null || local == null || !local.contains("=")) {
            return GRANT_TRUSTED_KEYS;
        }
        return Collections.singletonMap(local.substring(0, local.indexOf('=')),
                local.substring(local.indexOf('=') + 1));
    }

    /**
     * Runs while auto-resume is held: hub binding, training key and training session methods are
     * answered locally; the rest go to the broker, after which push and approval state follow the
     * returned phase.
     */
    private JSONObject handleHeld(String method, JSONObject params,
                                  BooleanSupplier documentCurrent) {
        TeacherAccountBroker account = initialize();
        if ("hubStorageBindingRead".equals(method)
                || "hubStorageBindingCommit".equals(method)) {
            try {
                JSONObject snapshot = account.localTrainingSnapshot();
                JSONObject current = snapshot.optJSONObject("account");
                // Hub bindings require an unexpired teacher in the offline phase and a current
                // document; any other state is reported as HUB_STORAGE_ACCOUNT_REQUIRED.
                if (current == null || !"teacher".equals(current.optString("role"))
                        || current.optLong("expiresAt") <= System.currentTimeMillis()
                        || !"offline".equals(snapshot.optString("phase"))
                        || !documentCurrent.getAsBoolean()) {
                    throw new HubStorageBindingStore.BindingException(
                            "HUB_STORAGE_ACCOUNT_REQUIRED");
                }
                // getLong and getString throw if a field is missing; that JSONException becomes
                // HUB_STORAGE_UNAVAILABLE in the outer catch.
                long accountRevision = snapshot.getLong("revision");
                String accountId = current.getString("accountId");
                String workspaceId = current.getString("workspaceId");
                // Re-reads the snapshot each time and passes only if the same account, workspace
                // and revision are still valid, so work started on one account cannot finish on
                // another.
                BooleanSupplier accountCurrent = () -> {
                    if (!documentCurrent.getAsBoolean()) return false;
                    JSONObject nextSnapshot =
                            account.localTrainingSnapshot();
                    JSONObject nextAccount =
                            nextSnapshot.optJSONObject("account");
                    return nextAccount != null
                            && "teacher".equals(nextAccount.optString("role"))
                            && nextAccount.optLong("expiresAt") > System
                            .currentTimeMillis()
                            && "offline".equals(
                            nextSnapshot.optString("phase"))
                            && nextSnapshot.optLong("revision", -1L)
                            == accountRevision
                            && accountId.equals(
                            nextAccount.optString("accountId"))
                            && workspaceId.equals(
                            nextAccount.optString("workspaceId"));
                };
                HubStorageBindingStore bindingStore;
                // Store construction shares the instance lock so concurrent first calls build only
                // one store over the vault.
                synchronized (this) {
                    if (hubStorageBindings == null) {
                        AccountVault vault = new AccountVault(
                                application,
                                AccountVault.Purpose.HUB_STORAGE_BINDINGS);
                        hubStorageBindings = new HubStorageBindingStore(
                                new HubStorageBindingStore.Vault() {
                                    @Override
                                    public String read() throws Exception {
                                        return vault.read();
                                    }

                                    @Override
                                    public void write(String value) throws Exception {
                                        vault.write(value);
                                    }
                                },
                                System::currentTimeMillis);
                    }
                    bindingStore = hubStorageBindings;
                }
                // Checked again after the store exists, because building it and waiting for the
                // lock take time during which the account may change.
                if (!accountCurrent.getAsBoolean()) {
                    throw new HubStorageBindingStore.BindingException(
                            "HUB_STORAGE_ACCOUNT_REQUIRED");
                }
                boolean reading = "hubStorageBindingRead".equals(method);
                JSONObject result;
                if (reading) {
                    result = bindingStore.read(
                            accountId, workspaceId, params);
                } else if (documentCurrent instanceof
                        AccountMessageBridge.DocumentLease) {
                    result = account.commitHubStorageBinding(
                            accountId, workspaceId, accountRevision,
                            (AccountMessageBridge.DocumentLease)
                                    documentCurrent,
                            bindingStore,
                            params.getLong("expectedRevision"),
                            params.getJSONObject("proposal"),
                            params.getJSONObject("selector"));
                } else {
                    throw new HubStorageBindingStore.BindingException(
                            "HUB_STORAGE_ACCOUNT_REQUIRED");
                }
                // Only reads are re-validated afterwards; a read that raced an account change is
                // discarded instead of returned.
                if (reading && !accountCurrent.getAsBoolean()) {
                    throw new HubStorageBindingStore.BindingException(
                            "HUB_STORAGE_ACCOUNT_REQUIRED");
                }
                // ownerScope uses the same JSON array text that hubStorageBindingLeaseCurrent
                // compares against later.
                return new JSONObject().put("binding", result.get("binding"))
                        .put("selectionRevision",
                                result.getLong("selectionRevision"))
                        .put("selectedTokenDigest",
                                result.get("selectedTokenDigest"))
                        .put("accountRevision", accountRevision)
                        .put("ownerScope", new JSONArray()
                                .put(accountId).put(workspaceId).toString());
            } catch (HubStorageBindingStore.BindingException ex) {
                // Binding failures keep their own code, while any other exception, including JSON
                // errors, is collapsed into HUB_STORAGE_UNAVAILABLE.
                throw new IllegalStateException(ex.getCode());
            } catch (Exception ex) {
                throw new IllegalStateException("HUB_STORAGE_UNAVAILABLE");
            }
        }
        if ("trainingKey".equals(method)) {
            try {
                synchronized (this) {
                    if (trainingKeys == null) {
                        AccountVault trainingVault = new AccountVault(
                                application, AccountVault.Purpose.TRAINING_KEYS);
                        trainingKeys = new TrainingKeyStore(new TrainingKeyStore.Vault() {
                            @Override
                            public String read() throws Exception {
                                return trainingVault.read();
                            }

                            @Override
                            public void write(String value) throws Exception {
                                trainingVault.write(value);
                            }
                        }, System::currentTimeMillis);
                    }
                }
                // The store receives a snapshot supplier rather than one snapshot, so it can read
                // account state when it needs it; any failure becomes TRAINING_KEY_UNAVAILABLE.
                return trainingKeys.load(params, account::localTrainingSnapshot);
            } catch (Exception ex) {
                throw new IllegalStateException("TRAINING_KEY_UNAVAILABLE");
            }
        }
        if ("trainingSession".equals(method)) {
            return account.localTrainingSnapshot();
        }
        // matches needs the whole action to match, so "login" stops push but "relogin" does not;
        // push stops for login and session but not cancel.
        if ("logout".equals(method) || "startLink".equals(method)
                || ("password".equals(method) && params != null
                && params.optString("action")
                .matches("login|session"))) {
            AppPushPlugin.stop(application);
        }
        // Approval is logged out for the same methods plus a password cancel, before the broker
        // handles the call.
        if ("logout".equals(method) || "startLink".equals(method)
                || ("password".equals(method) && params != null
                && params.optString("action")
                .matches("login|session|cancel"))) {
            TargetDeviceApprovalCoordinator grants = approval;
            if (grants != null) grants.logout();
        }
        if ("h5Ticket".equals(method)) {
            // Only a result carrying a ticket restores approval; a failed restore drops the local
            // approval session while the ticket is still returned.
            JSONObject result = account.handle("h5Ticket");
            if (!result.has("ticket")) return result;
            try {
                restoreLocalApproval(account);
            } catch (Exception ex) {
                TargetDeviceApprovalCoordinator grants = approval;
                if (grants != null) grants.invalidateLocalSession();
            }
            return result;
        }
        // "devices" reaches the broker as "status"; the device screen is opened only after that
        // status confirms a teacher.
        JSONObject result = account.handle(
                "devices".equals(method) ? "status" : method, params);
        // Any phase other than signedIn or offline, including an empty one, logs out approval.
        if (!"signedIn".equals(result.optString("phase"))
                && !"offline".equals(result.optString("phase"))) {
            TargetDeviceApprovalCoordinator grants = approval;
            if (grants != null) grants.logout();
        }
        if (result.optJSONObject("account") != null
                && "teacher".equals(result.optJSONObject("account")
                .optString("role"))
                && ("signedIn".equals(result.optString("phase"))
                || "offline".equals(result.optString("phase")))) {
            try {
                restoreLocalApproval(account);
            } catch (Exception ex) {
                TargetDeviceApprovalCoordinator grants = approval;
                if (grants != null) grants.invalidateLocalSession();
            }
        }
        if ("devices".equals(method)
                && result.optJSONObject("account") != null
                && "teacher".equals(result.optJSONObject("account")
                .optString("role"))
                && ("signedIn".equals(result.optString("phase"))
                || "offline".equals(result.optString("phase")))) {
            // Posted to the main thread, with NEW_TASK because the start comes from the
            // application context rather than an Activity.
            new Handler(Looper.getMainLooper()).post(() ->
                    application.startActivity(new Intent(
                            application, DeviceApprovalActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        }
        return result;
    }

    /**
     * Each operation keeps its own lease and read objects; run acquires the auto-resume hold, and
     * close gives it back at most once.
     */
    @Override
    public AnalysisHistoryMessageBridge.Operation analysisOperation(
            String method, JSONObject params) {
        return new AnalysisHistoryMessageBridge.Operation() {
            private final TransferAutoResume autoResume = autoResume();
            private TeacherAccountBroker account;
            private JSONObject lease;
            private AnalysisSnapshotReadOperation read;
            private AnalysisQueueReadOperation queueRead;
            private boolean held;
            private boolean closed;

            // Synchronized so the closed flag set by close on another thread is seen here.
            private synchronized void checkOpen() throws Exception {
                if (closed) throw new Exception("ANALYSIS_CANCELLED");
            }

            // Captures the account on the first call; later calls fail with
            // ANALYSIS_ACCOUNT_CHANGED if the revision or account JSON text differs from what run
            // saw, so a delivery cannot cross an account switch.
            private JSONObject teacherLease() throws Exception {
                JSONObject snapshot = account.localTrainingSnapshot();
                JSONObject current = snapshot.optJSONObject("account");
                if (current == null
                        || !"teacher".equals(current.optString("role"))
                        || current.getLong("expiresAt")
                        <= System.currentTimeMillis()) {
                    throw new Exception("ANALYSIS_ACCOUNT_UNAVAILABLE");
                }
                if (lease != null && (lease.getLong("revision")
                        != snapshot.getLong("revision")
                        || !lease.getJSONObject("account").toString()
                        .equals(current.toString()))) {
                    throw new Exception("ANALYSIS_ACCOUNT_CHANGED");
                }
                return snapshot;
            }

            @Override
            public JSONObject run() throws Exception {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    throw new IllegalStateException("ACCOUNT_WORKER_REQUIRED");
                }
                checkOpen();
                autoResume.hold();
                // held is set under the same lock close reads, so a close racing this hold either
                // releases it here or later in close, never twice.
                synchronized (this) {
                    if (closed) {
                        autoResume.release(false);
                        throw new Exception("ANALYSIS_CANCELLED");
                    }
                    held = true;
                }
                account = initialize();
                lease = teacherLease();
                checkOpen();
                restoreLocalApproval(account);
                checkOpen();
                // The device list returned here is the one deliver compares against later.
                if ("devices".equals(method)) {
                    JSONArray devices = new JSONArray();
                    for (VerifiedTransferDevice device : verifiedTransferDevices()) {
                        devices.put(new JSONObject()
                                .put("requestId", device.approvalRequestId)
                                .put("displayId", device.displayId));
                    }
                    return new JSONObject().put("devices", devices);
                }
                if ("queueRead".equals(method)) {
                    AnalysisQueueReadOperation next =
                            new AnalysisQueueReadOperation(application,
                                    transferAccessForRequest(
                                            params.getString("requestId")));
                    // If close ran while the read was being built, the new read is closed here
                    // instead of being stored and left open.
                    synchronized (this) {
                        if (closed) {
                            next.close();
                            throw new Exception("ANALYSIS_CANCELLED");
                        }
                        queueRead = next;
                    }
                    return next.read();
                }
                // Any method other than devices or queueRead is a snapshot read;
                // entranceSnapshotKey is optional and passed as null when absent.
                AnalysisSnapshotReadOperation next =
                        new AnalysisSnapshotReadOperation(
                                transferAccessForRequest(
                                        params.getString("requestId")),
                                transferIdentity(),
                                params.getString("address"),
                                params.has("entranceSnapshotKey")
                                        ? params.getString(
                                        "entranceSnapshotKey")
                                        : null);
                synchronized (this) {
                    if (closed) {
                        next.close();
                        throw new Exception("ANALYSIS_CANCELLED");
                    }
                    read = next;
                }
                return next.read();
            }

            // Re-validates the lease, then delivers through the queue read if present, else the
            // snapshot read, else treats the document as a device-list confirmation; each action
            // re-checks closed just before it runs.
            @Override
            public void deliver(JSONObject document, TransferAccess.Action action)
                    throws Exception {
                checkOpen();
                teacherLease();
                AnalysisSnapshotReadOperation current;
                AnalysisQueueReadOperation queue;
                synchronized (this) {
                    current = read;
                    queue = queueRead;
                }
                if (queue != null) {
                    queue.deliver(document, () -> {
                        checkOpen();
                        action.run();
                    });
                    return;
                }
                if (current != null) {
                    current.deliver(document, () -> {
                        checkOpen();
                        action.run();
                    });
                    return;
                }
                // Under the approval lock the current verified list is rebuilt and must match the
                // document's devices exactly, order included, or the action does not run.
                synchronized (approval) {
                    JSONArray devices = new JSONArray();
                    for (TargetDeviceApprovalCoordinator.ApprovalRequest request :
                            approval.listVerifiedRequests()) {
                        devices.put(new JSONObject()
                                .put("requestId", request.approvalRequestId)
                                .put("displayId", request.displayId));
                    }
                    if (!devices.toString().equals(document.getJSONArray("devices")
                            .toString())) {
                        throw new Exception("ANALYSIS_DEVICES_CHANGED");
                    }
                    checkOpen();
                    action.run();
                }
            }

            // Takes and clears the reads and held flag under the lock, then closes outside it; a
            // second close finds nothing left and does nothing.
            @Override
            public void close() {
                AnalysisSnapshotReadOperation current;
                AnalysisQueueReadOperation queue;
                boolean release;
                synchronized (this) {
                    closed = true;
                    current = read;
                    read = null;
                    queue = queueRead;
                    queueRead = null;
                    release = held;
                    held = false;
                }
                if (current != null) current.close();
                if (queue != null) queue.close();
                if (release) autoResume.release(false);
            }
        };
    }

    /**
     * Worker-only; reads approval under the lock and throws TRANSFER_AUTHORIZATION_UNAVAILABLE
     * until initialize has built it.
     */
    public TransferAccess transferAccess(String requestId) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("ACCOUNT_WORKER_REQUIRED");
        }
        TargetDeviceApprovalCoordinator grants;
        synchronized (this) { grants = approval; }
        if (grants == null) throw new IllegalStateException(
                "TRANSFER_AUTHORIZATION_UNAVAILABLE");
        return grants.transferAccess(requestId);
    }

    public TransferAccess transferAccessForRequest(String approvalRequestId)
            throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("ACCOUNT_WORKER_REQUIRED");
        }
        TargetDeviceApprovalCoordinator grants;
        synchronized (this) { grants = approval; }
        if (grants == null) throw new IllegalStateException(
                "TRANSFER_AUTHORIZATION_UNAVAILABLE");
        return grants.transferAccessForRequest(approvalRequestId);
    }

    /**
     * Refreshes recoverable requests first so requests that have just become verified are listed.
     */
    public List<VerifiedTransferDevice> verifiedTransferDevices()
            throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("ACCOUNT_WORKER_REQUIRED");
        }
        TargetDeviceApprovalCoordinator grants;
        synchronized (this) { grants = approval; }
        if (grants == null) throw new IllegalStateException(
                "TRANSFER_AUTHORIZATION_UNAVAILABLE");
        refreshRecoverableApprovals(grants);
        List<VerifiedTransferDevice> devices = new ArrayList<>();
        for (TargetDeviceApprovalCoordinator.ApprovalRequest request :
                grants.listVerifiedRequests()) {
            devices.add(new VerifiedTransferDevice(request.approvalRequestId,
                    request.displayId, request.expiresAt));
        }
        return devices;
    }

    /**
     * A status failure for one request is logged by diagnostic code and the loop continues; only
     * an exception from listRecoverableRequests itself escapes.
     */
    private void refreshRecoverableApprovals(
            TargetDeviceApprovalCoordinator grants) throws Exception {
        for (TargetDeviceApprovalCoordinator.ApprovalRequest request :
                grants.listRecoverableRequests()) {
            try {
                grants.status(request.approvalRequestId);
            } catch (Exception transientFailure) {
                Log.w("AccountRuntime", "approval refresh failed: "
                        + TargetDeviceApprovalCoordinator.diagnosticCode(transientFailure));
            }
        }
    }

    /**
     * identity is assigned in initialize, so this throws DEVICE_IDENTITY_UNAVAILABLE until the
     * runtime has been initialized.
     */
    public DeviceSigningIdentity transferIdentity() throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("ACCOUNT_WORKER_REQUIRED");
        }
        DeviceSigningIdentity device;
        synchronized (this) { device = identity; }
        if (device == null) throw new IllegalStateException(
                "DEVICE_IDENTITY_UNAVAILABLE");
        return device;
    }

    synchronized TargetDeviceApprovalCoordinator deviceApproval() {
        return approval;
    }

    /**
     * Shows the last eight characters of the device id in upper case, for example "…9fa3c7e1"
     * becomes "9FA3C7E1"; an id shorter than eight characters makes substring throw.
     */
    String deviceDisplayId() throws Exception {
        DeviceSigningIdentity device;
        synchronized (this) { device = identity; }
        if (device == null) throw new IllegalStateException(
                "DEVICE_IDENTITY_UNAVAILABLE");
        String id = device.getOrCreateDescriptor().getString("deviceId");
        return id.substring(id.length() - 8).toUpperCase(Locale.US);
    }

    /**
     * Immutable summary of one verified approval request, built by verifiedTransferDevices.
     */
    public static final class VerifiedTransferDevice {
        public final String approvalRequestId;
        public final String displayId;
        public final long expiresAt;

        VerifiedTransferDevice(String approvalRequestId, String displayId,
                               long expiresAt) {
            this.approvalRequestId = approvalRequestId;
            this.displayId = displayId;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Report body run by TeacherAccountBroker.withReportScope; it may throw IOException, which
     * withReportScope declares.
     */
    public interface ReportOutput {
        void run() throws IOException;
    }

}
