package top.weldeza.xiangshao.account;

import android.net.Uri;
import android.util.JsonReader;
import android.util.JsonToken;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountMessageBridge {
    /**
     * Name of the object the page sees; the injected scripts below call its onmessage function
     * with a JSON string in data.
     */
    public static final String OBJECT_NAME = "peAccount";
    static final String EXPECTED_ORIGIN = "https://localhost";
    /**
     * The listener is registered only for this origin, and isExactOrigin checks each message's
     * origin again.
     */
    private static final Set<String> ALLOWED_ORIGINS = Collections.singleton(EXPECTED_ORIGIN);
    /**
     * Pages that may talk to the bridge, apart from the analysis page, which isAllowedPage admits
     * separately through isAnalysisPage.
     */
    private static final Set<String> ALLOWED_PATHS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("/pe/m/index.html", "/pe/m/account.html", "/pe/m/team.html",
                    "/training/index.html", "/pe/m/fitness.html", "/pe/m/class.html",
                    "/pe/m/class-tools.html", "/pe/m/classroom.html", "/pe/m/connection.html",
                    "/pe/m/entrance.html", "/pe/m/final.html", "/pe/m/listen.html", "/pe/m/local-roster.html",
                    "/pe/m/member.html", "/pe/m/note.html", "/pe/m/onboard.html", "/pe/m/points.html",
                    "/pe/m/queue.html", "/pe/m/quick.html", "/pe/m/rollcall.html", "/pe/m/roster.html",
                    "/pe/m/snap.html", "/pe/m/student.html", "/pe/m/test-tasks.html", "/pe/m/timer.html",
                    "/pe/m/todo.html", "/pe/m/training.html")));
    /**
     * On these pages isMethodAllowedOnPage allows only status, plus h5Ticket on member.html, after
     * the earlier rules for hub storage, network addresses, volume key and haptic have been tried;
     * their queries get the loosest grammar in isPageQueryAllowed.
     */
    private static final Set<String> CHILD_STATUS_PATHS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "/pe/m/class.html", "/pe/m/class-tools.html", "/pe/m/classroom.html", "/pe/m/connection.html",
            "/pe/m/entrance.html", "/pe/m/final.html", "/pe/m/listen.html", "/pe/m/local-roster.html",
            "/pe/m/member.html", "/pe/m/note.html", "/pe/m/onboard.html", "/pe/m/points.html",
            "/pe/m/queue.html", "/pe/m/quick.html", "/pe/m/student.html", "/pe/m/rollcall.html",
            "/pe/m/roster.html", "/pe/m/snap.html", "/pe/m/test-tasks.html", "/pe/m/timer.html",
            "/pe/m/todo.html", "/pe/m/training.html")));
    /**
     * Pages that may use volumeKeyArm and haptic; the training page also needs the stopwatch
     * fragment in isVolumeKeyPageUrl.
     */
    private static final Set<String> VOLUME_KEY_PATHS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("/pe/m/fitness.html", "/pe/m/entrance.html", "/pe/m/final.html",
                    "/pe/m/class.html", "/pe/m/timer.html", "/training/index.html")));
    private static final String FITNESS_PATH = "/pe/m/fitness.html";
    private static final String TRAINING_PATH = "/training/index.html";
    /**
     * parseRequest rejects any method name outside this set as INVALID_REQUEST before any page
     * rule is consulted.
     */
    private static final Set<String> METHODS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("startLink", "pollLink", "status", "navigationStatus", "logout", "devices",
                    "h5Ticket", "password", "trainingKey", "trainingSession", "analysisScope", "volumeKeyArm",
                    "getLocalNetworkAddresses", "hubStorageBindingRead", "hubStorageBindingCommit", "haptic")));
    /**
     * Fallback set for allowed pages that match no earlier rule, such as index.html, account.html
     * and fitness.html.
     */
    private static final Set<String> PE_PAGE_METHODS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("startLink", "pollLink", "status", "logout", "devices")));
    /**
     * Methods allowed on the pages in TEAM_PATHS.
     */
    private static final Set<String> TRAINING_METHODS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("status", "h5Ticket", "logout", "trainingKey", "trainingSession")));
    private static final Set<String> TEAM_PATHS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(TRAINING_PATH, "/pe/m/team.html")));
    private static final Set<String> H5_TICKET_PATHS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("/pe/m/member.html")));
    /**
     * Keys a handler snapshot may carry; any other key makes sanitizeSnapshot throw, so the page
     * gets INVALID_SNAPSHOT.
     */
    private static final Set<String> ROOT_SNAPSHOT_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "phase", "account", "persistence", "revokePending", "errorCode", "code", "expiresAt",
            "auth", "revision")));
    private static final Set<String> ACCOUNT_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "accountId", "workspaceId", "role", "expiresAt")));
    private static final Set<String> PHASES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "booting", "signedOut", "linking", "exchanging", "persisting", "signedIn",
            "offline", "expired", "storageError", "selectingSchool")));
    private static final Set<String> PERSISTENCE_VALUES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("secure", "temporary", "none")));
    private static final Set<String> ERROR_CODES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "ACCOUNT_CHECK_FAILED", "ACCOUNT_REJECTED", "ACCOUNT_UNAVAILABLE", "INVALID_RESPONSE",
            "LINK_EXCHANGE_FAILED", "LINK_NOT_AVAILABLE", "LINK_RESULT_UNKNOWN", "LINK_START_FAILED",
            "NETWORK_UNAVAILABLE", "REVOCATION_QUEUE_FULL", "REVOKE_PENDING", "SESSION_EXPIRED",
            "SESSION_IDLE_EXPIRED", "SESSION_REVOKED", "SIGNED_OUT", "STORAGE_UNAVAILABLE")));
    /**
     * One to 128 characters of ASCII letters, digits, underscore or hyphen.
     */
    private static final Pattern OPAQUE_ID = Pattern.compile("^[A-Za-z0-9_-]{1,128}$");
    private static final Pattern LINK_CODE = Pattern.compile("^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{6}$");
    /**
     * Measured in UTF-16 units by String.length, so a 4097-character message is rejected before
     * any parsing.
     */
    private static final int MAX_MESSAGE_LENGTH = 4096;
    /**
     * 2^53 - 1, the largest integer a JavaScript number holds exactly; larger ids and revisions
     * are refused so they reach the page unchanged.
     */
    private static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;
    /**
     * A fifth concurrent request from the same document is answered with TOO_MANY_REQUESTS.
     */
    private static final int MAX_IN_FLIGHT = 4;

    /**
     * Backend for requests; only the one-argument handle is abstract, and every other member has a
     * default.
     */
    public interface Handler {
        JSONObject handle(String method) throws Exception;

        /**
         * By default the params are dropped.
         */
        default JSONObject handle(String method, JSONObject params) throws Exception {
            return handle(method);
        }

        /**
         * By default the lease is checked once, before delegating; an implementation that needs
         * the document to stay current during its work must override this. The thrown exception
         * reaches the generic catch in process and becomes HANDLER_ERROR or
         * HUB_STORAGE_UNAVAILABLE.
         */
        default JSONObject handle(String method, JSONObject params, BooleanSupplier stillCurrent) throws Exception {
            if (!stillCurrent.getAsBoolean()) {
                throw new IllegalStateException("ACCOUNT_DOCUMENT_CHANGED");
            }
            return handle(method, params);
        }

        /**
         * The bridge registers analysisInvalidation here in install; by default nothing calls it
         * back.
         */
        default void addAnalysisListener(Runnable listener) {
        }

        default void removeAnalysisListener(Runnable listener) {
        }

        /**
         * With this default, identityInvalidated never posts the homeSessionInvalidated event.
         */
        default boolean homeSessionInvalidated() {
            return false;
        }

        /**
         * With this default, a hub binding reply's delivery check in reply always fails, so hub
         * storage responses reach the page only if the handler overrides this.
         */
        default boolean hubStorageBindingLeaseCurrent(long accountRevision, String ownerScope) {
            return false;
        }
    }

    /**
     * Given to the handler as its still-current check. runWhileCurrent holds the bridge lock while
     * the operation runs, and documentChanged and destroy need that lock to bump the generation,
     * so the document cannot change mid-operation.
     */
    interface DocumentLease extends BooleanSupplier {
        <T> T runWhileCurrent(Callable<T> operation) throws Exception;
    }

    /**
     * Held weakly so the bridge does not keep the WebView alive; destroy clears it.
     */
    private final WeakReference<WebView> webViewRef;
    /**
     * Guards generation, installed, destroyed, handler and inFlightIds.
     */
    private final Object lock = new Object();
    /**
     * Runs process for every admitted request.
     */
    private final Executor worker;
    /**
     * When non-null it replaces WebView.post for UI-thread work; when null, posts go to the
     * WebView.
     */
    private final Executor testUiExecutor;
    private Handler handler;
    /**
     * Bumped by documentChanged and destroy; isCurrent compares it with the value captured when a
     * message arrived.
     */
    private long generation;
    private boolean installed;
    private boolean destroyed;
    /**
     * Ids admitted in the current generation. The set is cleared on every bump, so later removals
     * check the generation first to avoid freeing a new document's id that happens to be equal.
     */
    private final Set<Long> inFlightIds = new HashSet<>();
    private final VolumeKeyArmGuard volumeKeyArm = new VolumeKeyArmGuard();
    /**
     * One stored instance, so install and destroy add and remove the same Runnable.
     */
    private final Runnable analysisInvalidation = this::identityInvalidated;
    /**
     * Copy-on-write so listeners run outside the lock while others add or remove.
     */
    private final CopyOnWriteArrayList<Runnable> reportDocumentListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because isVolumeKeyArmed reads it without the lock.
     */
    private volatile boolean volumeKeyForeground;
    private volatile Consumer<String> hapticConsumer;

    /**
     * testUiExecutor may be null. webView, handler and worker are checked here, and the rest of
     * the class relies on them being non-null.
     */
    AccountMessageBridge(WebView webView, Handler handler, Executor worker, Executor testUiExecutor) {
        if (webView == null || handler == null || worker == null) {
            throw new IllegalArgumentException("webView, handler and worker are required");
        }
        this.webViewRef = new WeakReference<>(webView);
        this.handler = handler;
        this.worker = worker;
        this.testUiExecutor = testUiExecutor;
    }

    /**
     * Called back by the handler when the analysis identity changes. It captures the generation
     * now and posts to the UI thread, where the WebView URL is read. On the analysis page it sends
     * analysisScopeInvalidated. On the home page it asks the handler whether the home session is
     * invalidated and, if so, sends homeSessionInvalidated.
     */
    private void identityInvalidated() {
        WebView webView = webViewRef.get();
        if (webView == null) return;
        long expected;
        synchronized (lock) {
            expected = generation;
        }
        webView.post(() -> {
            Handler currentHandler;
            synchronized (lock) {
                // Drops the event if the document changed, or the bridge was destroyed, between
                // the callback and the post.
                if (!isCurrent(expected)) return;
                if (isAnalysisPage(webView.getUrl())) {
                    webView.evaluateJavascript(
                            "if(window.peAccount&&typeof peAccount.onmessage==='function')"
                                    + "peAccount.onmessage({data:JSON.stringify({"
                                    + "event:'analysisScopeInvalidated'})})", null);
                    return;
                }
                if (!isHomePage(webView.getUrl())) return;
                currentHandler = handler;
            }
            if (currentHandler == null) return;
            // The document check is a lambda re-run under the lock, so it also requires the
            // handler to be the same instance and the page to still be the home page.
            dispatchHomeInvalidation(lock,
                    () -> isCurrent(expected) && handler == currentHandler
                            && isHomePage(webView.getUrl()),
                    currentHandler::homeSessionInvalidated,
                    () -> webView.evaluateJavascript(
                            "if(window.peAccount&&typeof peAccount.onmessage==='function')"
                                    + "peAccount.onmessage({data:JSON.stringify({"
                                    + "event:'homeSessionInvalidated'})})", null));
        });
    }

    /**
     * Checks the document under the lock, then runs homeCheck without it so handler code never
     * runs while holding the bridge lock, then evaluates the script only if the document is still
     * the expected one.
     */
    static void dispatchHomeInvalidation(Object lock, BooleanSupplier expectedDocument,
            BooleanSupplier homeCheck, Runnable evaluate) {
        synchronized (lock) {
            if (!expectedDocument.getAsBoolean()) return;
        }
        if (!homeCheck.getAsBoolean()) return;
        synchronized (lock) {
            // The home check runs unlocked, so the document is checked again before evaluating.
            if (expectedDocument.getAsBoolean()) evaluate.run();
        }
    }

    /**
     * True only for the allowed home page; isAllowedPage also enforces the index query grammar.
     */
    private static boolean isHomePage(String rawUrl) {
        return isAllowedPage(rawUrl) && "/pe/m/index.html".equals(Uri.parse(rawUrl).getPath());
    }

    public AccountMessageBridge(WebView webView, Handler handler, Executor worker) {
        this(webView, handler, worker, null);
    }

    /**
     * Returns true when the listener is installed. It returns true again on repeated calls, and
     * false after destroy, without WEB_MESSAGE_LISTENER support, or once the WebView is gone. The
     * analysis listener is added outside the lock, and the state is checked again afterwards.
     */
    public boolean install() {
        Handler addedHandler;
        boolean stillInstalled;
        synchronized (lock) {
            // After destroy, installed is false, so this returns false.
            if (destroyed || installed) return installed;
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false;
            WebView webView = webViewRef.get();
            if (webView == null) return false;
            WebViewCompat.addWebMessageListener(webView, OBJECT_NAME, ALLOWED_ORIGINS, this::onPostMessage);
            installed = true;
            addedHandler = handler;
        }
        // Runs outside the lock, so handler code does not run under the bridge lock.
        addedHandler.addAnalysisListener(analysisInvalidation);
        synchronized (lock) {
            stillInstalled = !destroyed && installed && handler == addedHandler;
        }
        // If destroy ran while the listener was being added, the registration is undone so the
        // handler holds no callback into a dead bridge.
        if (!stillInstalled) {
            addedHandler.removeAnalysisListener(analysisInvalidation);
        }
        return stillInstalled;
    }

    /**
     * Each new document bumps the generation, so queued replies, leases and invalidations from the
     * old document are dropped. Clearing the ids frees the in-flight cap and lets the new document
     * reuse ids. Report listeners and disarming follow outside the lock.
     */
    public void documentChanged() {
        synchronized (lock) {
            generation++;
            inFlightIds.clear();
        }
        for (Runnable listener : reportDocumentListeners) listener.run();
        resetVolumeKeyArm();
    }

    public void addReportDocumentListener(Runnable listener) {
        reportDocumentListeners.addIfAbsent(listener);
    }

    public void removeReportDocumentListener(Runnable listener) {
        reportDocumentListeners.remove(listener);
    }

    /**
     * The supplier stays true only while the generation captured here is current and the WebView
     * is still on the analysis page with an allowed query.
     */
    public BooleanSupplier captureReportDocumentGuard() {
        long expected;
        synchronized (lock) {
            expected = generation;
        }
        return () -> {
            synchronized (lock) {
                WebView webView = webViewRef.get();
                return isCurrent(expected) && webView != null && isAnalysisPage(webView.getUrl());
            }
        };
    }

    /**
     * Reports the arm state only while the bridge is in the foreground on a volume-key page.
     * Otherwise it resets the guard, which bumps its barrier, so any arm request captured earlier
     * fails when it is applied.
     */
    public boolean isVolumeKeyArmed() {
        WebView webView = webViewRef.get();
        if (!volumeKeyForeground || webView == null
                || !isVolumeKeyPageUrl(webView.getUrl())) {
            volumeKeyArm.reset();
            return false;
        }
        return volumeKeyArm.isArmed();
    }

    /**
     * Going to the background disarms, and its barrier bump voids pending arm requests.
     */
    public void setVolumeKeyForeground(boolean foreground) {
        synchronized (lock) {
            volumeKeyForeground = foreground;
            if (!foreground) volumeKeyArm.reset();
        }
    }

    public void setHapticConsumer(Consumer<String> consumer) {
        hapticConsumer = consumer;
    }

    public void resetVolumeKeyArm() {
        volumeKeyArm.reset();
    }

    /**
     * Runs only once. The generation bump makes pending tasks drop their replies, and clearing the
     * handler makes later process calls return before calling it. Listener removal happens outside
     * the lock, using the WebView captured before the reference was cleared.
     */
    public void destroy() {
        Handler currentHandler;
        boolean hadWebListener;
        WebView webView;
        synchronized (lock) {
            if (destroyed) return;
            destroyed = true;
            generation++;
            currentHandler = handler;
            handler = null;
            inFlightIds.clear();
            resetVolumeKeyArm();
            webView = webViewRef.get();
            webViewRef.clear();
            // The web listener is removed only if it was installed and the WebView is still
            // reachable.
            hadWebListener = installed && webView != null;
            installed = false;
        }
        for (Runnable listener : reportDocumentListeners) listener.run();
        if (currentHandler != null) currentHandler.removeAnalysisListener(analysisInvalidation);
        if (hadWebListener) {
            WebViewCompat.removeWebMessageListener(webView, OBJECT_NAME);
        }
    }

    /**
     * Entry point for every posted message. It captures the generation and the arm barrier first,
     * then applies cheap checks in order: frame, origin, page URL, message type, length, strict
     * parse, and page and method rules. It then admits the id under the in-flight cap and hands
     * the work to the worker. Errors before parsing carry no id.
     */
    private void onPostMessage(
            WebView view,
            WebMessageCompat message,
            Uri sourceOrigin,
            boolean isMainFrame,
            JavaScriptReplyProxy replyProxy) {
        long expectedGeneration;
        long accepted;
        synchronized (lock) {
            if (destroyed) return;
            expectedGeneration = generation;
            // Captured at arrival, so a reset after this point (documentChanged, going to the
            // background, isVolumeKeyArmed off-page) makes the later apply fail.
            accepted = volumeKeyArm.capture();
        }
        if (!isMainFrame) {
            dispatchError(replyProxy, expectedGeneration, null, "FRAME_REJECTED");
            return;
        }
        if (!isExactOrigin(sourceOrigin)) {
            dispatchError(replyProxy, expectedGeneration, null, "ORIGIN_REJECTED");
            return;
        }
        if (!isAllowedPage(view.getUrl())) {
            dispatchError(replyProxy, expectedGeneration, null, "PAGE_REJECTED");
            return;
        }
        // Path and query come from the page URL at arrival; the page rules below use them.
        Uri capturedPage = Uri.parse(view.getUrl());
        String capturedPath = capturedPage.getPath();
        if (message.getType() != WebMessageCompat.TYPE_STRING) {
            dispatchError(replyProxy, expectedGeneration, null, "INVALID_REQUEST");
            return;
        }
        String raw = message.getData();
        if (raw == null || raw.length() > MAX_MESSAGE_LENGTH) {
            dispatchError(replyProxy, expectedGeneration, null, "INVALID_REQUEST");
            return;
        }
        Request request;
        try {
            request = parseRequest(raw);
        } catch (InvalidMessageException | JSONException ignored) {
            dispatchError(replyProxy, expectedGeneration, null, "INVALID_REQUEST");
            return;
        }
        // PAGE_REJECTED has three causes: the method or query is not allowed on this page; armed
        // true comes from a page that is not a volume-key page, such as the training page without
        // the stopwatch fragment; or a hub read with computerIdentity comes from a page other than
        // connection.html. Disarming is allowed on every page that allows the method.
        if (!isMethodAllowedOnPage(
                capturedPath, capturedPage.getEncodedQuery(), request.method)
                || ("volumeKeyArm".equals(request.method)
                && "true".equals(request.params.optString("armed"))
                && !isVolumeKeyPageUrl(view.getUrl()))
                || !isHubReadAllowedOnPage(capturedPath, request.method, request.params)) {
            dispatchError(replyProxy, expectedGeneration, request.id, "PAGE_REJECTED");
            return;
        }

        String rejectReason = null;
        synchronized (lock) {
            // If the document changed since arrival, the message is dropped silently.
            if (!isCurrent(expectedGeneration)) return;
            // The cap is tested first, so with four in flight even a duplicate id gets
            // TOO_MANY_REQUESTS.
            if (inFlightIds.size() >= MAX_IN_FLIGHT) {
                rejectReason = "TOO_MANY_REQUESTS";
            } else if (!inFlightIds.add(request.id)) {
                rejectReason = "DUPLICATE_ID";
            }
        }
        if (rejectReason != null) {
            dispatchError(replyProxy, expectedGeneration, request.id, rejectReason);
            return;
        }

        String postedUrl;
        Executor executor;
        long submittedGeneration;
        try {
            // This URL is later compared exactly with the WebView URL before a hub binding reply
            // is delivered.
            postedUrl = view.getUrl();
            executor = worker;
            submittedGeneration = expectedGeneration;
        } catch (RejectedExecutionException ignored) {
            synchronized (lock) {
                if (isCurrent(expectedGeneration)) {
                    inFlightIds.remove(request.id);
                }
            }
            dispatchError(replyProxy, expectedGeneration, request.id, "BRIDGE_BUSY");
            return;
        }
        Runnable task = () -> process(
                request, replyProxy, submittedGeneration, accepted, postedUrl);
        try {
            // On rejection the id is freed only for the same generation, because a bump has
            // already cleared the set, and the page gets BRIDGE_BUSY.
            executor.execute(task);
        } catch (RejectedExecutionException ignored) {
            synchronized (lock) {
                if (isCurrent(submittedGeneration)) {
                    inFlightIds.remove(request.id);
                }
            }
            dispatchError(replyProxy, submittedGeneration, request.id, "BRIDGE_BUSY");
        }
    }

    /**
     * Runs on the worker. getLocalNetworkAddresses and volumeKeyArm are answered here, haptic is
     * played locally, and every other method goes to the handler, with the result reshaped per
     * method. Exceptions map to error codes, and the finally block frees the id.
     */
    private void process(
            Request request, JavaScriptReplyProxy replyProxy, long expectedGeneration,
            long volumeKeyBarrier, String postedUrl) {
        try {
            // Answered without the handler, with up to eight private IPv4 addresses.
            if ("getLocalNetworkAddresses".equals(request.method)) {
                reply(replyProxy, expectedGeneration, new JSONObject()
                        .put("id", request.id)
                        .put("ok", true)
                        .put("addresses", localPrivateAddresses()));
                return;
            }
            // The arm state is committed on the UI thread. Example: the page posts armed true and
            // the app goes to the background before the commit runs; the reset bumps the barrier,
            // apply fails, and the reply is ok false, armed false.
            if ("volumeKeyArm".equals(request.method)) {
                boolean armed = "true".equals(request.params.optString("armed"));
                WebView webView = webViewRef.get();
                // With the WebView gone, no reply is sent.
                if (webView == null) return;
                Runnable commit = () -> {
                    boolean applied = false;
                    synchronized (lock) {
                        boolean currentPage = isCurrent(expectedGeneration);
                        // Disarming needs only a current document and an unchanged barrier. Arming
                        // also needs the foreground and a volume-key URL at commit time.
                        if (currentPage && (!armed
                                || (volumeKeyForeground
                                        && isVolumeKeyPageUrl(webView.getUrl())))
                                && volumeKeyArm.apply(armed, volumeKeyBarrier)) {
                            applied = true;
                        }
                    }
                    try {
                        reply(replyProxy, expectedGeneration, new JSONObject()
                                .put("id", request.id)
                                .put("ok", applied)
                                .put("armed", applied && armed));
                    } catch (JSONException ignored) {
                    }
                };
                if (testUiExecutor != null) {
                    testUiExecutor.execute(commit);
                } else {
                    webView.post(commit);
                }
                return;
            }
            JSONObject result;
            if (!"haptic".equals(request.method)) {
                Handler currentHandler;
                synchronized (lock) {
                    currentHandler = handler;
                }
                // After destroy there is no handler; the request ends without a reply, and the
                // finally block still runs.
                if (currentHandler == null) return;
                DocumentLease lease = new DocumentLease() {
                    @Override
                    public boolean getAsBoolean() {
                        // The handler can poll this to stop work once the document has changed.
                        synchronized (lock) {
                            return isCurrent(expectedGeneration);
                        }
                    }

                    @Override
                    public <T> T runWhileCurrent(Callable<T> operation)
                            throws Exception {
                        synchronized (lock) {
                            if (!isCurrent(expectedGeneration)) {
                                // For hub methods, the error mapping below keeps this code when it
                                // is the exception's message.
                                throw new HubStorageBindingStore.BindingException(
                                        "HUB_STORAGE_ACCOUNT_REQUIRED");
                            }
                            // Runs while holding the bridge lock, so the generation cannot change
                            // until the operation returns.
                            return operation.call();
                        }
                    }
                };
                // The handler sees analysisScope as trainingSession; the result is reduced further
                // below.
                String handlerMethod = "analysisScope".equals(request.method)
                        ? "trainingSession" : request.method;
                result = currentHandler.handle(handlerMethod, request.params, lease);
                // Hub results are rebuilt by hubBindingResponse. Delivery also requires the
                // WebView URL to equal the URL at submission and the handler to confirm the lease
                // for this revision and owner scope.
                if (isHubStorageMethod(request.method)) {
                    JSONObject bound = hubBindingResponse(request.id, result);
                    long leaseRevision = bound.getLong("accountRevision");
                    String leaseScope = bound.getString("ownerScope");
                    reply(replyProxy, expectedGeneration, bound, () -> {
                        WebView webView = webViewRef.get();
                        return webView != null && postedUrl.equals(webView.getUrl())
                                && currentHandler.hubStorageBindingLeaseCurrent(
                                        leaseRevision, leaseScope);
                    });
                    return;
                }
                // Without a ticket, the result falls through to snapshot sanitizing. A missing
                // expiresAt throws JSONException, which becomes INVALID_SNAPSHOT.
                if ("h5Ticket".equals(request.method) && result.has("ticket")) {
                    reply(replyProxy, expectedGeneration, new JSONObject()
                            .put("id", request.id)
                            .put("ok", true)
                            .put("ticket", result.getString("ticket"))
                            .put("expiresAt", result.getLong("expiresAt")));
                    return;
                }
                if ("trainingKey".equals(request.method)) {
                    String trainingKey = result.getString("trainingKey");
                    // Only 64 lowercase hex characters pass. reply also delivers this response
                    // only on the training page.
                    if (!trainingKey.matches("[0-9a-f]{64}")) throw new InvalidSnapshotException();
                    reply(replyProxy, expectedGeneration, new JSONObject()
                            .put("id", request.id)
                            .put("ok", true)
                            .put("trainingKey", trainingKey));
                    return;
                }
                // Every remaining method answers with a snapshot rebuilt from validated fields
                // only.
                result = sanitizeSnapshot(result);
                // A teacher account that has not expired, with phase offline or signedIn, becomes
                // phase offline with the account; anything else becomes signedOut with a null
                // account. Example: role teacher, expiresAt in the future, phase signedIn gives
                // phase offline. A missing revision throws and becomes INVALID_SNAPSHOT. The
                // result has no persistence key, so reply delivers it only on the analysis page.
                if ("analysisScope".equals(request.method)) {
                    JSONObject account = result.optJSONObject("account");
                    boolean teacher = account != null
                            && "teacher".equals(account.optString("role"))
                            && account.getLong("expiresAt") > System.currentTimeMillis()
                            && String.valueOf(result.optString("phase"))
                            .matches("offline|signedIn");
                    result = new JSONObject()
                            .put("phase", teacher ? "offline" : "signedOut")
                            .put("account", teacher ? account : JSONObject.NULL)
                            .put("revision", result.getLong("revision"));
                }
            } else {
                // Haptic requests never reach the handler; the consumer runs on the UI thread.
                String kind = request.params == null ? null
                        : request.params.optString("kind", null);
                Consumer<String> consumer = hapticConsumer;
                // Without a consumer the reply is still ok true; exceptions from the consumer are
                // swallowed on the UI thread.
                if (consumer != null && kind != null) {
                    WebView webViewForUi = webViewRef.get();
                    Runnable play = () -> {
                        try {
                            consumer.accept(kind);
                        } catch (RuntimeException ignored) {
                        }
                    };
                    if (testUiExecutor != null) {
                        testUiExecutor.execute(play);
                    } else if (webViewForUi != null) {
                        webViewForUi.post(play);
                    }
                }
                try {
                    reply(replyProxy, expectedGeneration, new JSONObject()
                            .put("id", request.id)
                            .put("ok", true)
                            .put("kind", kind == null ? JSONObject.NULL : kind));
                } catch (JSONException ignored) {
                }
                return;
            }
            // Sent only for methods not answered earlier.
            reply(replyProxy, expectedGeneration, new JSONObject()
                    .put("id", request.id)
                    .put("ok", true)
                    .put("snapshot", result));
        } catch (InvalidSnapshotException ignored) {
            // Snapshot and JSON failures become HUB_STORAGE_UNAVAILABLE for hub methods and
            // INVALID_SNAPSHOT otherwise.
            if (isHubStorageMethod(request.method)) {
                replyHubError(replyProxy, expectedGeneration, request.id,
                        "HUB_STORAGE_UNAVAILABLE");
            } else {
                replyError(replyProxy, expectedGeneration, request.id, "INVALID_SNAPSHOT");
            }
        } catch (JSONException ignored) {
            if (isHubStorageMethod(request.method)) {
                replyHubError(replyProxy, expectedGeneration, request.id,
                        "HUB_STORAGE_UNAVAILABLE");
            } else {
                replyError(replyProxy, expectedGeneration, request.id, "INVALID_SNAPSHOT");
            }
        } catch (Exception e) {
            // A hub method keeps its exception message only if it is one of the five listed codes;
            // any other exception becomes HUB_STORAGE_UNAVAILABLE for hub methods and
            // HANDLER_ERROR otherwise.
            if (isHubStorageMethod(request.method)) {
                String hubCode = e.getMessage();
                if (!Arrays.asList("HUB_STORAGE_INVALID", "HUB_STORAGE_UNAVAILABLE",
                        "HUB_STORAGE_CONFLICT", "HUB_STORAGE_REVISION_CHANGED",
                        "HUB_STORAGE_ACCOUNT_REQUIRED").contains(hubCode)) {
                    hubCode = "HUB_STORAGE_UNAVAILABLE";
                }
                replyHubError(replyProxy, expectedGeneration, request.id, hubCode);
            } else {
                replyError(replyProxy, expectedGeneration, request.id, "HANDLER_ERROR");
            }
        } finally {
            synchronized (lock) {
                // A bump has already cleared the set, and the id could now belong to the new
                // document.
                if (isCurrent(expectedGeneration)) {
                    inFlightIds.remove(request.id);
                }
            }
        }
    }

    private static JSONArray localPrivateAddresses() throws SocketException {
        return localPrivateAddresses(NetworkInterface::getNetworkInterfaces);
    }

    /**
     * Collects the interfaces, a null enumeration giving an empty array. Collections.sort is
     * stable, so interfaces keep their order within a priority. The loop takes up to eight
     * site-local IPv4 addresses (10/8, 172.16/12, 192.168/16) from interfaces that are up and not
     * loopback, skipping any interface whose query throws.
     */
    static JSONArray localPrivateAddresses(NetworkInterfaceSource source)
            throws SocketException {
        ArrayList<NetworkInterface> interfaces = new ArrayList<>();
        Enumeration<NetworkInterface> discovered = source.list();
        while (discovered != null && discovered.hasMoreElements()) {
            interfaces.add(discovered.nextElement());
        }
        Collections.sort(interfaces, (first, second) -> Integer.compare(
                networkPriority(first.getName()), networkPriority(second.getName())));
        JSONArray addresses = new JSONArray();
        for (NetworkInterface candidate : interfaces) {
            // The limit is also checked inside the inner loop, so the array never exceeds eight
            // entries.
            if (addresses.length() >= 8) break;
            try {
                if (!candidate.isUp() || candidate.isLoopback()) continue;
                Enumeration<InetAddress> bound = candidate.getInetAddresses();
                while (bound.hasMoreElements() && addresses.length() < 8) {
                    InetAddress address = bound.nextElement();
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        addresses.put(address.getHostAddress());
                    }
                }
            } catch (SocketException ignored) {
            }
        }
        return addresses;
    }

    /**
     * Example: wlan0 and swlan0 give 0, eth0 gives 1, and rmnet0 gives 2; any name starting with
     * ap also gives 0.
     */
    private static int networkPriority(String name) {
        if (name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan")) {
            return 0;
        }
        if (name.startsWith("eth")) return 1;
        return 2;
    }

    /**
     * Lets a caller supply its own interface list instead of the system one.
     */
    interface NetworkInterfaceSource {
        Enumeration<NetworkInterface> list() throws SocketException;
    }

    /**
     * Holds a barrier counter and the armed flag. capture returns the barrier, reset bumps it and
     * disarms, and apply succeeds only if no reset happened since the capture. Example: capture
     * returns 5, reset makes it 6, and apply(true, 5) returns false.
     */
    static final class VolumeKeyArmGuard {
        private final Object lock = new Object();
        private long barrier;
        /**
         * Volatile so isArmed can read it without the lock.
         */
        private volatile boolean armed;

        long capture() {
            synchronized (lock) {
                return barrier;
            }
        }

        boolean apply(boolean requestedArmed, long capturedBarrier) {
            synchronized (lock) {
                if (barrier != capturedBarrier) return false;
                armed = requestedArmed;
                return true;
            }
        }

        void reset() {
            synchronized (lock) {
                barrier++;
                armed = false;
            }
        }

        boolean isArmed() {
            return armed;
        }
    }

    /**
     * Reads with a streaming JsonReader so duplicate names and token types can be checked. The top
     * level must be one object with only a numeric id, a string method and an optional params
     * object, followed by the end of input. A missing id or method throws JSONException, which
     * onPostMessage also answers with INVALID_REQUEST.
     */
    private static Request parseRequest(String data)
            throws InvalidMessageException, JSONException {
        JSONObject root;
        try (JsonReader reader = new JsonReader(new StringReader(data))) {
            root = new JSONObject();
            reader.beginObject();
            Set<String> names = new HashSet<>();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Example: an object with id given twice is rejected.
                if (!names.add(name)) throw new InvalidMessageException();
                JsonToken token = reader.peek();
                if ("id".equals(name) && token == JsonToken.NUMBER) {
                    // Read as a double, so 1.5 passes here and parseSafeId rejects it.
                    root.put(name, reader.nextDouble());
                } else if ("method".equals(name) && token == JsonToken.STRING) {
                    root.put(name, reader.nextString());
                } else if ("params".equals(name)) {
                    root.put(name, readParamsObject(reader, 0));
                } else {
                    throw new InvalidMessageException();
                }
            }
            reader.endObject();
            // Trailing content after the object is rejected; reader errors become
            // InvalidMessageException.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new InvalidMessageException();
        } catch (IOException | IllegalStateException ignored) {
            throw new InvalidMessageException();
        }
        long id = parseSafeId(root.get("id"));
        String method = root.getString("method");
        if (!METHODS.contains(method)) throw new InvalidMessageException();
        boolean hasParams = root.has("params");
        // Params must be present for password, trainingKey, volumeKeyArm, haptic and the two hub
        // methods, and absent for all others; status with an empty params object is rejected.
        if (hasParams != ("password".equals(method) || "trainingKey".equals(method)
                || "volumeKeyArm".equals(method) || "haptic".equals(method)
                || isHubStorageMethod(method))) {
            throw new InvalidMessageException();
        }
        JSONObject params = root.optJSONObject("params");
        if (isHubStorageMethod(method)) {
            try {
                HubStorageBindingStore.validateBridgeParams(method, params);
            } catch (HubStorageBindingStore.BindingException ignored) {
                throw new InvalidMessageException();
            }
        } else if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                Object value = params.opt(keys.next());
                if (!(value instanceof String)) throw new InvalidMessageException();
            }
        }
        // The return value is not used here.
        if ("password".equals(method)) PasswordAccountProtocol.body(params);
        if ("trainingKey".equals(method)) {
            try {
                TrainingKeyStore.validate(params);
            } catch (Exception ignored) {
                throw new InvalidMessageException();
            }
        }
        // Exactly one param, armed, as the string true or false.
        if ("volumeKeyArm".equals(method)
                && (params == null || params.length() != 1
                || !params.optString("armed").matches("true|false"))) {
            throw new InvalidMessageException();
        }
        // Exactly one param, kind, which HapticPatterns must recognise.
        if ("haptic".equals(method)
                && (params == null || params.length() != 1
                || !HapticPatterns.isKnownKind(params.optString("kind")))) {
            throw new InvalidMessageException();
        }
        return new Request(id, method, params);
    }

    /**
     * Depth 0 is the params object itself, so four object levels are accepted and a fifth is
     * rejected. Values may be strings, objects, null, or non-negative integers of at most 16
     * digits; booleans, arrays, negatives, decimals and exponents are rejected.
     */
    private static JSONObject readParamsObject(JsonReader reader, int depth)
            throws IOException, JSONException, InvalidMessageException {
        if (depth > 3) throw new InvalidMessageException();
        JSONObject result = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            // A duplicate key within one object is rejected.
            if (result.has(key)) throw new InvalidMessageException();
            JsonToken token = reader.peek();
            if (token == JsonToken.STRING) {
                result.put(key, reader.nextString());
            } else if (token == JsonToken.BEGIN_OBJECT) {
                result.put(key, readParamsObject(reader, depth + 1));
            } else if (token == JsonToken.NULL) {
                reader.nextNull();
                result.put(key, JSONObject.NULL);
            } else if (token == JsonToken.NUMBER) {
                // For a NUMBER token nextString returns the literal text, so 007, 1.0 and 1e3 all
                // fail the pattern, while 16 nines still fit in a long.
                String digits = reader.nextString();
                if (!digits.matches("0|[1-9][0-9]{0,15}")) {
                    throw new InvalidMessageException();
                }
                result.put(key, Long.parseLong(digits));
            } else {
                throw new InvalidMessageException();
            }
        }
        reader.endObject();
        return result;
    }

    private static boolean isHubStorageMethod(String method) {
        return "hubStorageBindingRead".equals(method)
                || "hubStorageBindingCommit".equals(method);
    }

    /**
     * Checks that both revisions are in 0 to 2^53 - 1, that the digest is null or 64 lowercase hex
     * characters, that a non-null digest comes with a non-null binding, and that an object binding
     * names the same ownerScope. Any failure, and any missing key, ends as
     * HUB_STORAGE_UNAVAILABLE.
     */
    static JSONObject hubBindingResponse(long id, JSONObject result) throws Exception {
        Object binding = HubStorageBindingStore.sanitizeBridgeBinding(result.get("binding"));
        long accountRevision = result.getLong("accountRevision");
        long selectionRevision = result.getLong("selectionRevision");
        Object digest = result.get("selectedTokenDigest");
        String ownerScope = result.getString("ownerScope");
        if (accountRevision < 0 || accountRevision > MAX_SAFE_INTEGER
                || selectionRevision < 0 || selectionRevision > MAX_SAFE_INTEGER
                || (digest != JSONObject.NULL
                && (!(digest instanceof String)
                || !((String) digest).matches("[0-9a-f]{64}")))
                || (digest != JSONObject.NULL && binding == JSONObject.NULL)
                || binding instanceof JSONObject
                && !ownerScope.equals(((JSONObject) binding).optString("ownerScope"))) {
            throw new InvalidSnapshotException();
        }
        return new JSONObject()
                .put("id", id)
                .put("ok", true)
                .put("binding", binding)
                .put("ownerScope", ownerScope)
                .put("accountRevision", accountRevision)
                .put("selectionRevision", selectionRevision)
                .put("selectedTokenDigest", digest);
    }

    /**
     * Any method other than a hub read passes. A hub read needs params, and computerIdentity is
     * allowed only on connection.html.
     */
    static boolean isHubReadAllowedOnPage(String path, String method, JSONObject params) {
        if (!"hubStorageBindingRead".equals(method)) return true;
        return params != null && (!params.has("computerIdentity")
                || "/pe/m/connection.html".equals(path));
    }

    /**
     * Rules apply in order and the first match decides. Example: member.html with h5Ticket reaches
     * the child-page rule and passes, while class.html with logout fails there; the analysis page
     * allows only analysisScope.
     */
    static boolean isMethodAllowedOnPage(String pagePath, String method) {
        if (pagePath == null) return false;
        if ("/pe/m/analysis.html".equals(pagePath)) return "analysisScope".equals(method);
        if (!ALLOWED_PATHS.contains(pagePath)) return false;
        if ("hubStorageBindingCommit".equals(method)) {
            return "/pe/m/connection.html".equals(pagePath);
        }
        if ("hubStorageBindingRead".equals(method)) {
            return pagePath.startsWith("/pe/m/") && !"/pe/m/account.html".equals(pagePath);
        }
        if ("getLocalNetworkAddresses".equals(method)) {
            return pagePath.startsWith("/pe/m/") && !"/pe/m/account.html".equals(pagePath);
        }
        if ("volumeKeyArm".equals(method)) return VOLUME_KEY_PATHS.contains(pagePath);
        if ("haptic".equals(method)) return VOLUME_KEY_PATHS.contains(pagePath);
        if (CHILD_STATUS_PATHS.contains(pagePath)) {
            if ("h5Ticket".equals(method)) return H5_TICKET_PATHS.contains(pagePath);
            return "status".equals(method);
        }
        if ("analysisScope".equals(method)) return false;
        if ("navigationStatus".equals(method)) {
            return "/pe/m/index.html".equals(pagePath);
        }
        if ("password".equals(method)) return "/pe/m/account.html".equals(pagePath);
        if (TEAM_PATHS.contains(pagePath)) return TRAINING_METHODS.contains(method);
        return PE_PAGE_METHODS.contains(method);
    }

    /**
     * The query grammar is checked before the method rules.
     */
    static boolean isMethodAllowedOnPage(String pagePath, String query, String method) {
        if (!isPageQueryAllowed(pagePath, query)) return false;
        if (!isMethodAllowedOnPage(pagePath, method)) return false;
        // With a query, the team page may only ask for the status.
        return !"/pe/m/team.html".equals(pagePath)
                || query == null || "status".equals(method);
    }

    /**
     * Per-page query grammar; a null query is always allowed.
     */
    static boolean isPageQueryAllowed(String pagePath, String query) {
        if (query == null) return true;
        // The analysis page allows a single c parameter. The prefix satisfies the required task
        // key so the percent-encoding checks still apply.
        if ("/pe/m/analysis.html".equals(pagePath)) {
            return query.matches("c=[^&#\\r\\n]{0,768}")
                    && isTaskQueryAllowed("task=ok&" + query, "c");
        }
        if ("/pe/m/team.html".equals(pagePath)) {
            // The team page requires task, and allows team and date.
            return isTaskQueryAllowed(query, "team", "date");
        }
        if ("/pe/m/index.html".equals(pagePath)) {
            // Alternatives: a known tab with optional c, cid and t, or c with optional cid and t,
            // or t alone. Example: tab=home&c=abc passes. This branch does no percent-decoding
            // check.
            return query.length() <= 768 && query.matches(
                    "(?:tab=(?:workbench|home|register|class|classroom|training|records|"
                            + "tools|me)(?:&c=[^&#\\r\\n]{0,384})?"
                            + "(?:&cid=[^&#\\r\\n]{1,384})?(?:&t=[a-fA-F0-9]{32})?"
                            + "|c=[^&#\\r\\n]{0,384}(?:&cid=[^&#\\r\\n]{1,384})?"
                            + "(?:&t=[a-fA-F0-9]{32})?"
                            + "|t=[a-fA-F0-9]{32})");
        }
        // The c, cid and t grammar is checked by regex, and percent-encoding by
        // isTaskQueryAllowed.
        if ("/pe/m/class-tools.html".equals(pagePath)) {
            return query.length() <= 768
                    && query.matches("c=[^&#\\r\\n]{0,384}(?:&cid=[^&#\\r\\n]{1,384})?"
                    + "(?:&t=[a-fA-F0-9]{32})?")
                    && isTaskQueryAllowed("task=ok&" + query, "c", "cid", "t");
        }
        if (CHILD_STATUS_PATHS.contains(pagePath)) {
            // Only the length, '#' and line breaks are bounded here.
            return query.length() <= 2048
                    && query.indexOf('#') < 0
                    && query.indexOf('\r') < 0
                    && query.indexOf('\n') < 0;
        }
        if (FITNESS_PATH.equals(pagePath)) {
            // Five alternatives: a task query with c and cid, a lone t, c with optional cid and t,
            // a known p with optional c, cid and t, or the batch form. Example: p=run_50m_s&c=abc
            // passes.
            return isTaskQueryAllowed(query, "c", "cid")
                    || query.matches("t=[a-fA-F0-9]{32}")
                    || (query.length() <= 768 && query.matches(
                    "c=[^&#\\r\\n]{0,384}(?:&cid=[^&#\\r\\n]{1,384})?"
                            + "(?:&t=[a-fA-F0-9]{32})?"))
                    || (query.length() <= 768 && query.matches(
                    "p=(?:run_50m_s|run_800m_ms|run_1000m_ms|shuttle_run_50x8_ms|rope_skip_1min|"
                            + "situps_1min|standing_long_jump_cm|sit_and_reach_cm)"
                            + "(?:&c=[^&#\\r\\n]{0,384})?(?:&cid=[^&#\\r\\n]{1,384})?"
                            + "(?:&t=[a-fA-F0-9]{32})?"))
                    || isFitnessBatchQueryAllowed(query);
        }
        // Any other page with a query is rejected, such as account.html?x=1.
        return false;
    }

    /**
     * Fitness batch query: a direct-entry prefix followed by a trailing {@code &b=} group.
     */
    private static boolean isFitnessBatchQueryAllowed(String query) {
        // The query is split at the last &b=. Example: c=abc&b=x.y gives group x.y and prefix
        // c=abc, both checked by regex before the full task-query check.
        if (query.length() > 768) return false;
        int b = query.lastIndexOf("&b=");
        if (b < 0) return false;
        String group = query.substring(b + 3);
        String direct = query.substring(0, b);
        if (!group.matches("[A-Za-z0-9._*+%-]{1,384}")) return false;
        if (!direct.matches("(?:p=(?:run_50m_s|run_800m_ms|run_1000m_ms|shuttle_run_50x8_ms|"
                + "rope_skip_1min|situps_1min|standing_long_jump_cm|sit_and_reach_cm)&)?"
                + "c=[^&#\\r\\n]{0,384}(?:&cid=[^&#\\r\\n]{1,384})?"
                + "(?:&t=[a-fA-F0-9]{32})?")) {
            return false;
        }
        return isTaskQueryAllowed("task=ok&" + query, "p", "c", "cid", "t", "b");
    }

    /**
     * Query of {@code key=value} pairs with only the given keys plus a required, non-empty
     * {@code task}: no duplicate key, no control character or '#', and strict percent-encoded UTF-8.
     */
    static boolean isTaskQueryAllowed(String query, String... queryKeys) {
        // Split with limit -1 keeps empty trailing pieces, so a=1& fails because its last piece
        // has no equals sign.
        if (query == null || query.isEmpty() || query.length() > 2048) return false;
        Set<String> admitted = new HashSet<>(Arrays.asList(queryKeys));
        admitted.add("task");
        Set<String> seen = new HashSet<>();
        for (String pair : query.split("&", -1)) {
            int equals = pair.indexOf('=');
            // Rejects a pair with no equals sign or an empty key, such as task or =x.
            if (equals < 1) return false;
            String key = pair.substring(0, equals);
            String value = pair.substring(equals + 1);
            // A key must be admitted and unseen; only task must have a non-empty value.
            if (!admitted.contains(key) || !seen.add(key)
                    || "task".equals(key) && value.isEmpty()) {
                return false;
            }
            try {
                int index = 0;
                while (index < value.length()) {
                    // Raw control characters and '#' fail; other raw non-ASCII characters pass.
                    if (value.charAt(index) != '%') {
                        if (Character.isISOControl(value.charAt(index))
                                || value.charAt(index) == '#') return false;
                        index++;
                        continue;
                    }
                    ByteArrayOutputStream decoded = new ByteArrayOutputStream();
                    // Consecutive escapes are decoded as one byte run so a multi-byte character
                    // split across escapes decodes: %C3%A9 gives é.
                    while (index < value.length() && value.charAt(index) == '%') {
                        // Two characters must follow the '%', so a trailing %4 fails.
                        if (index + 2 >= value.length()) return false;
                        char high = value.charAt(index + 1);
                        char low = value.charAt(index + 2);
                        // Character.digit also accepts non-ASCII digits, so they are excluded
                        // first.
                        if (high > 0x7f || low > 0x7f
                                || Character.digit(high, 16) < 0
                                || Character.digit(low, 16) < 0) return false;
                        decoded.write(Character.digit(high, 16) << 4
                                | Character.digit(low, 16));
                        index += 3;
                    }
                    // A strict decoder throws on malformed bytes such as a lone %FF, which returns
                    // false.
                    String text = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(decoded.toByteArray())).toString();
                    // A decoded control character fails, such as %0A.
                    for (int i = 0; i < text.length(); i++) {
                        if (Character.isISOControl(text.charAt(i))) return false;
                    }
                }
            } catch (CharacterCodingException ignored) {
                return false;
            }
        }
        return seen.contains("task");
    }

    static boolean isAnalysisPage(String rawUrl) {
        if (rawUrl == null) return false;
        Uri url = Uri.parse(rawUrl);
        return "https".equals(url.getScheme())
                && "localhost".equals(url.getHost())
                && url.getPort() == -1
                && url.getUserInfo() == null
                && url.getFragment() == null
                && "/pe/m/analysis.html".equals(url.getPath())
                && isPageQueryAllowed(url.getPath(), url.getEncodedQuery());
    }

    /**
     * params is null for methods that take none.
     */
    static final class Request {
        final long id;
        final String method;
        final JSONObject params;

        Request(long id, String method, JSONObject params) {
            this.id = id;
            this.method = method;
            this.params = params;
        }
    }

    private void dispatchError(
            JavaScriptReplyProxy replyProxy,
            long expectedGeneration,
            Long id,
            String errorCode) {
        replyError(replyProxy, expectedGeneration, id, errorCode);
    }

    /**
     * The id is left out when null, as for failures before parsing.
     */
    private void replyError(
            JavaScriptReplyProxy replyProxy, long expectedGeneration, Long id, String errorCode) {
        try {
            JSONObject response = new JSONObject()
                    .put("ok", false)
                    .put("errorCode", errorCode);
            if (id != null) response.put("id", id);
            reply(replyProxy, expectedGeneration, response);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Hub errors use the key code rather than errorCode.
     */
    private void replyHubError(
            JavaScriptReplyProxy replyProxy, long expectedGeneration, Long id, String code) {
        try {
            reply(replyProxy, expectedGeneration, new JSONObject()
                    .put("id", id).put("ok", false).put("code", code));
        } catch (JSONException ignored) {
        }
    }

    private void reply(
            JavaScriptReplyProxy replyProxy, long expectedGeneration, JSONObject response) {
        reply(replyProxy, expectedGeneration, response, () -> true);
    }

    /**
     * Serializes now and delivers on the UI thread. stillCurrent runs first, outside the lock,
     * then the generation is checked. Two page filters follow: a snapshot without persistence
     * (from the shown code, only the analysisScope reduction) goes only to the analysis page, and
     * a trainingKey response goes only to the training page.
     */
    private void reply(
            JavaScriptReplyProxy replyProxy, long expectedGeneration, JSONObject response,
            BooleanSupplier stillCurrent) {
        WebView webView = webViewRef.get();
        if (webView == null) return;
        String body = response.toString();
        Runnable deliver = () -> {
            if (!stillCurrent.getAsBoolean()) return;
            synchronized (lock) {
                if (!isCurrent(expectedGeneration)) return;
                if (response.optJSONObject("snapshot") != null
                        && !response.optJSONObject("snapshot").has("persistence")
                        && !isAnalysisPage(webView.getUrl())) {
                    return;
                }
                if (response.has("trainingKey")
                        && (!isAllowedPage(webView.getUrl())
                        || !TRAINING_PATH.equals(Uri.parse(webView.getUrl()).getPath()))) {
                    return;
                }
                // Posted while holding the lock, so the document cannot change between the check
                // and the post.
                replyProxy.postMessage(body);
            }
        };
        if (testUiExecutor != null) {
            testUiExecutor.execute(deliver);
        } else {
            webView.post(deliver);
        }
    }

    /**
     * Reads fields guarded by the lock; every caller here holds it.
     */
    private boolean isCurrent(long expectedGeneration) {
        return !destroyed && installed && generation == expectedGeneration;
    }

    static boolean isExactOrigin(Uri source) {
        return source != null
                && "https".equals(source.getScheme())
                && "localhost".equals(source.getHost())
                && source.getPort() == -1
                && source.getUserInfo() == null
                && (source.getPath() == null || source.getPath().isEmpty())
                && source.getQuery() == null
                && source.getFragment() == null;
    }

    /**
     * Apart from the analysis page, the fragment is not checked here, so the training page with a
     * stopwatch fragment passes.
     */
    private static boolean isAllowedPage(String rawUrl) {
        if (rawUrl == null) return false;
        if (isAnalysisPage(rawUrl)) return true;
        Uri url = Uri.parse(rawUrl);
        return "https".equals(url.getScheme())
                && "localhost".equals(url.getHost())
                && url.getPort() == -1
                && url.getUserInfo() == null
                && ALLOWED_PATHS.contains(url.getPath())
                && isPageQueryAllowed(url.getPath(), url.getEncodedQuery());
    }

    /**
     * Example: /training/index.html#/packages/stopwatch/index?x=1 passes, while the same page
     * without a fragment fails; the other volume-key pages need only an allowed URL.
     */
    public static boolean isVolumeKeyPageUrl(String rawUrl) {
        if (!isAllowedPage(rawUrl)) return false;
        Uri url = Uri.parse(rawUrl);
        if (!VOLUME_KEY_PATHS.contains(url.getPath())) return false;
        if (!TRAINING_PATH.equals(url.getPath())) return true;
        return isStopwatchRoute(url.getFragment());
    }

    /** Fragment grammar of the stopwatch route on the training page. */
    static boolean isStopwatchRoute(String fragment) {
        // The match is exact or ends at '?', so /packages/stopwatch/indexes fails.
        return fragment != null
                && (fragment.equals("/packages/stopwatch/index")
                || fragment.startsWith("/packages/stopwatch/index?"));
    }

    /**
     * From parseRequest the value is always a Double: 3.0 gives 3, while 3.5, -1 and 2^53 are
     * rejected.
     */
    private static long parseSafeId(Object value) throws InvalidMessageException {
        if (!(value instanceof Number)) throw new InvalidMessageException();
        Number number = (Number) value;
        double asDouble = number.doubleValue();
        long asLong = number.longValue();
        if (!Double.isFinite(asDouble)
                || asDouble != asLong
                || asLong < 0
                || asLong > MAX_SAFE_INTEGER) {
            throw new InvalidMessageException();
        }
        return asLong;
    }

    /**
     * Builds a new object from validated fields only. phase, account, persistence, revokePending
     * and errorCode are required, revision is optional, and code with expiresAt appear exactly
     * when the phase is linking. An auth object is optional and rebuilt from the fields that pass
     * its checks.
     */
    private static JSONObject sanitizeSnapshot(JSONObject source)
            throws InvalidSnapshotException, JSONException {
        if (source == null) throw new InvalidSnapshotException();
        rejectUnknownKeys(source, ROOT_SNAPSHOT_KEYS);
        for (String required : Arrays.asList(
                "phase", "account", "persistence", "revokePending", "errorCode")) {
            if (!source.has(required)) throw new InvalidSnapshotException();
        }
        JSONObject result = new JSONObject();
        String phase = requiredEnum(source, "phase", PHASES);
        result.put("phase", phase);
        if (source.has("revision")) copyRequiredSafeLong(source, result, "revision");
        Object account = source.opt("account");
        // A JSON null account comes back from opt as JSONObject.NULL.
        if (account == null || account == JSONObject.NULL) {
            result.put("account", JSONObject.NULL);
        } else {
            result.put("account", sanitizeAccount(source.getJSONObject("account")));
        }
        result.put("persistence", requiredEnum(source, "persistence", PERSISTENCE_VALUES));
        Object revokePending = source.opt("revokePending");
        if (!(revokePending instanceof Boolean)) throw new InvalidSnapshotException();
        result.put("revokePending", revokePending);
        Object errorCode = source.opt("errorCode");
        if (errorCode == null || errorCode == JSONObject.NULL) {
            result.put("errorCode", JSONObject.NULL);
        } else if (errorCode instanceof String && ERROR_CODES.contains(errorCode)) {
            result.put("errorCode", errorCode);
        } else {
            throw new InvalidSnapshotException();
        }

        boolean hasLink = source.has("code") || source.has("expiresAt");
        // Example: phase linking with code ABC234 and expiresAt is kept, while phase signedIn with
        // a code, or linking with only a code, is rejected.
        if (hasLink != "linking".equals(phase) || (hasLink && (!source.has("code") || !source.has("expiresAt")))) {
            throw new InvalidSnapshotException();
        }
        if (hasLink) {
            Object code = source.opt("code");
            if (!(code instanceof String) || !LINK_CODE.matcher((String) code).matches()) {
                throw new InvalidSnapshotException();
            }
            result.put("code", code);
            copyRequiredSafeLong(source, result, "expiresAt");
        }

        if (!source.has("auth")) return result;
        JSONObject raw = source.getJSONObject("auth");
        rejectUnknownKeys(raw, new HashSet<>(Arrays.asList(
                "role", "action", "outcome", "code", "expiresAt",
                "retryAfterSeconds", "challengeId", "schools", "name")));
        // Validates role and action; the return value is not used.
        PasswordAccountProtocol.body(new JSONObject()
                .put("role", raw.getString("role"))
                .put("action", raw.getString("action")));
        String outcome = raw.getString("outcome");
        if (!outcome.matches("success|error")) throw new InvalidSnapshotException();
        // A success outcome takes its fields from PasswordAccountProtocol.result; an error outcome
        // keeps only role and action.
        JSONObject auth = "success".equals(outcome)
                ? PasswordAccountProtocol.result(
                raw.getString("role"), raw.getString("action"), raw)
                : new JSONObject().put("role", raw.getString("role"))
                .put("action", raw.getString("action"));
        auth.put("outcome", outcome);
        if (raw.has("code")) {
            String code = raw.getString("code");
            // The code must be 1 to 64 uppercase letters or underscores.
            if (!code.matches("[A-Z_]{1,64}")) throw new InvalidSnapshotException();
            auth.put("code", code);
        }
        result.put("auth", auth);
        return result;
    }

    private static JSONObject sanitizeAccount(JSONObject source)
            throws InvalidSnapshotException, JSONException {
        rejectUnknownKeys(source, ACCOUNT_KEYS);
        JSONObject result = new JSONObject();
        copyRequiredOpaqueId(source, result, "accountId");
        copyRequiredOpaqueId(source, result, "workspaceId");
        // Only teacher or parent; a missing role gives an empty string and fails.
        if (!source.optString("role", "").matches("teacher|parent")) {
            throw new InvalidSnapshotException();
        }
        result.put("role", source.getString("role"));
        copyRequiredSafeLong(source, result, "expiresAt");
        return result;
    }

    private static String requiredEnum(JSONObject source, String key, Set<String> allowed)
            throws InvalidSnapshotException {
        Object value = source.opt(key);
        if (!(value instanceof String) || !allowed.contains(value)) {
            throw new InvalidSnapshotException();
        }
        return (String) value;
    }

    private static void rejectUnknownKeys(JSONObject source, Set<String> allowed)
            throws InvalidSnapshotException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            if (!allowed.contains(keys.next())) throw new InvalidSnapshotException();
        }
    }

    private static void copyRequiredOpaqueId(
            JSONObject source, JSONObject target, String key)
            throws InvalidSnapshotException, JSONException {
        Object value = source.opt(key);
        if (!(value instanceof String) || !OPAQUE_ID.matcher((String) value).matches()) {
            throw new InvalidSnapshotException();
        }
        target.put(key, value);
    }

    /**
     * Accepts any Number that is a finite whole value in 0 to 2^53 - 1, and stores it as a long:
     * 1.5 and -1 are rejected.
     */
    private static void copyRequiredSafeLong(JSONObject source, JSONObject target, String key)
            throws InvalidSnapshotException, JSONException {
        Object value = source.opt(key);
        if (!(value instanceof Number)) throw new InvalidSnapshotException();
        Number number = (Number) value;
        long asLong = number.longValue();
        double asDouble = number.doubleValue();
        if (!Double.isFinite(asDouble)
                || asDouble != asLong
                || asLong < 0
                || asLong > MAX_SAFE_INTEGER) {
            throw new InvalidSnapshotException();
        }
        target.put(key, asLong);
    }

    /**
     * Becomes INVALID_REQUEST.
     */
    private static final class InvalidMessageException extends Exception {
    }

    /**
     * Becomes INVALID_SNAPSHOT, or HUB_STORAGE_UNAVAILABLE for hub methods.
     */
    private static final class InvalidSnapshotException extends Exception {
    }
}
