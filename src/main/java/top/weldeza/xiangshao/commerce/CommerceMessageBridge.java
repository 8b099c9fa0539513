package top.weldeza.xiangshao.commerce;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class CommerceMessageBridge {
    /**
     * Callback the bridge runs on a worker thread; the supplier stays true only while the
     * requesting document is still current, and cancel is called whenever the document changes or
     * the bridge is destroyed.
     */
    public interface Handler {
        JSONObject handle(String method, JSONObject params, BooleanSupplier current)
                throws Exception;

        void cancel();
    }

    public static final String OBJECT_NAME = "peCommerceNative";
    private static final String ORIGIN = "https://localhost";
    private static final String PAGE = "/pe/commerce.html";
    /**
     * Parsed message; params is non-null only for "run", as enforced at the end of parse.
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

    private final Object lock = new Object();
    private final WeakReference<WebView> view;
    private final Handler handler;
    private final Executor worker;
    private final android.os.Handler ui = new android.os.Handler(Looper.getMainLooper());
    private AlertDialog agreementDialog;
    /**
     * Generation that opened agreementDialog; this and agreementDialog are only touched on the
     * main thread.
     */
    private long agreementGeneration;
    /**
     * Incremented on every document change and on destroy; requests capture it so work for an
     * older document can be detected and dropped.
     */
    private long generation;
    private boolean installed;
    private boolean destroyed;
    private boolean trustedDocument;
    /**
     * Ids of requests accepted for the current generation, capped at four, so a duplicate id is
     * refused while its first copy runs.
     */
    private final Set<Long> pending = new HashSet<>();

    public CommerceMessageBridge(WebView view, Handler handler, Executor worker) {
        this.view = new WeakReference<>(view); this.handler = handler; this.worker = worker;
    }

    /**
     * Returns false if destroyed, if the view is already collected, or if the listener feature is
     * missing; a second call after success returns true without re-registering.
     */
    public boolean install() {
        synchronized (lock) {
            if (destroyed || installed) return installed;
            WebView current = view.get();
            if (current == null
                    || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                return false;
            }
            WebViewCompat.addWebMessageListener(current, OBJECT_NAME, Collections.singleton(ORIGIN),
                    this::receive);
            installed = true;
            return true;
        }
    }

    /**
     * Call on every navigation. The page is trusted only when url is exactly the commerce page
     * with no port, query or fragment.
     */
    public void documentChanged(String url) {
        synchronized (lock) {
            generation++;
            pending.clear();
            trustedDocument = page(url);
        }
        // Cancelling outside the lock keeps handler code from running while the bridge lock is
        // held.
        handler.cancel();
        dismissStaleAgreement();
    }

    public void destroy() {
        synchronized (lock) {
            destroyed = true; installed = false; generation++; pending.clear();
            WebView current = view.get();
            if (current != null && WebViewFeature.isFeatureSupported(
                    WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.removeWebMessageListener(current, OBJECT_NAME);
            }
        }
        handler.cancel();
        dismissStaleAgreement();
    }

    /**
     * Runs on the main thread because the dialog fields are only used there. It closes the dialog
     * once its generation is no longer current.
     */
    private void dismissStaleAgreement() {
        ui.post(() -> {
            if (agreementDialog != null && !current(agreementGeneration)) agreementDialog.dismiss();
        });
    }

    private boolean current(long expected) {
        synchronized (lock) { return installed && !destroyed && expected == generation; }
    }

    private static boolean origin(Uri uri) {
        return uri != null && "https".equals(uri.getScheme()) && "localhost".equals(uri.getHost())
                && uri.getPort() == -1 && uri.getUserInfo() == null
                && (uri.getPath() == null || uri.getPath().isEmpty()) && uri.getQuery() == null
                && uri.getFragment() == null;
    }

    private static boolean page(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        return "https".equals(uri.getScheme()) && "localhost".equals(uri.getHost())
                && uri.getPort() == -1 && uri.getUserInfo() == null
                && PAGE.equals(uri.getPath()) && uri.getQuery() == null
                && uri.getFragment() == null;
    }

    /**
     * Rejections are sent in a fixed order: page checks give PAGE_REJECTED without an id, parse
     * failure gives INPUT_INVALID, and a full or duplicate pending set gives COMMERCE_BUSY with
     * the id.
     */
    private void receive(WebView source, WebMessageCompat message, Uri sourceUri,
            boolean mainFrame, JavaScriptReplyProxy proxy) {
        final Request request;
        final long observed; synchronized (lock) { observed = generation; }
        if (!current(observed)) return;
        final boolean trusted; synchronized (lock) { trusted = trustedDocument; }
        if (!trusted || !mainFrame || !origin(sourceUri) || !page(source.getUrl())) {
            reply(proxy, observed, null, null, "PAGE_REJECTED"); return;
        }
        try {
            request = parse(message.getData());
        } catch (Exception e) {
            reply(proxy, observed, null, null, "INPUT_INVALID");
            return;
        }
        synchronized (lock) {
            // Rechecked under the lock because a document change may have happened while parsing.
            // This stops an id from entering a pending set cleared for a newer document.
            if (!current(observed)) return;
            // A fifth concurrent request, or a repeated id such as two messages with id 7, gets
            // COMMERCE_BUSY instead of running.
            if (pending.size() >= 4 || !pending.add(request.id)) {
                reply(proxy, observed, request.id, null, "COMMERCE_BUSY"); return;
            }
        }
        try {
            worker.execute(() -> process(request, proxy, observed));
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // The task never ran, so its id is released here; otherwise the slot would stay taken
            // until the next document change.
            synchronized (lock) { pending.remove(request.id); }
            reply(proxy, observed, request.id, null, "COMMERCE_BUSY");
        }
    }

    private void process(Request request, JavaScriptReplyProxy proxy, long observed) {
        try {
            if (!current(observed)) return;
            if ("agreements".equals(request.method)) {
                WebView current = view.get();
                if (current == null) { /* the web view has been released */ }
                else {
                    java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
                    // The asset is read in full off the main thread, capped at 65536 bytes; a
                    // larger file throws and ends as COMMERCE_UNAVAILABLE.
                    try (java.io.InputStream input = current.getContext()
                            .getAssets().open("public/pe/commerce-agreements.html")) {
                        byte[] buffer = new byte[4096]; int read;
                        while ((read = input.read(buffer)) != -1) {
                            if (output.size() + read > 65536) {
                                throw new IllegalStateException("AGREEMENTS_TOO_LARGE");
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                    String html = output.toString(StandardCharsets.UTF_8.name());
                    ui.post(() -> {
                        // The document may have changed between the worker read and this
                        // main-thread run, so the generation and page are checked again.
                        if (!current(observed) || !page(current.getUrl())) return;
                        // Only one agreement dialog at a time; a repeat request just gets an empty
                        // success.
                        if (agreementDialog != null) {
                            reply(proxy, observed, request.id, new JSONObject(), null); return;
                        }
                        WebView detail = new WebView(current.getContext());
                        // The detail view shows static HTML only: no scripts, no file access and
                        // no network loads.
                        detail.getSettings().setJavaScriptEnabled(false);
                        detail.getSettings().setAllowFileAccess(false);
                        detail.getSettings().setBlockNetworkLoads(true);
                        detail.loadDataWithBaseURL("https://localhost/pe/commerce-agreements.html",
                                html, "text/html", "UTF-8", null);
                        AlertDialog dialog = new AlertDialog.Builder(current.getContext())
                                .setTitle("用户服务协议与隐私政策")
                                .setView(detail)
                                .setPositiveButton("关闭", null)
                                .create();
                        agreementDialog = dialog;
                        agreementGeneration = observed;
                        // Destroys the detail WebView on dismiss and clears the field only if no
                        // newer dialog has replaced it.
                        dialog.setOnDismissListener(closed -> {
                            detail.destroy();
                            if (agreementDialog == dialog) agreementDialog = null;
                        });
                        dialog.show();
                        reply(proxy, observed, request.id, new JSONObject(), null);
                    });
                }
                return;
            }
            JSONObject result = handler.handle(request.method, request.params,
                    () -> current(observed));
            // Only the public snapshot of the handler result is returned to the page.
            reply(proxy, observed, request.id, CommerceSession.publicSnapshot(result), null);
        } catch (Exception e) {
            reply(proxy, observed, request.id, null, "COMMERCE_UNAVAILABLE");
        } finally {
            // The id is released only while its generation is current; otherwise documentChanged
            // or destroy has already cleared the set.
            synchronized (lock) {
                if (current(observed)) pending.remove(request.id);
            }
        }
    }

    /**
     * Builds {"ok":true,"id":n,"snapshot":...} on success or {"ok":false,"id":n,"errorCode":code}
     * on failure; id is omitted when unknown. Posting happens on the main thread and only if the
     * same document is still shown.
     */
    private void reply(JavaScriptReplyProxy proxy, long observed, Long id,
            JSONObject snapshot, String code) {
        WebView current = view.get(); if (current == null) return;
        try {
            JSONObject envelope = new JSONObject().put("ok", code == null);
            if (id != null) envelope.put("id", id);
            if (code == null) envelope.put("snapshot", snapshot);
            else envelope.put("errorCode", code);
            String textMessage = envelope.toString();
            ui.post(() -> {
                if (current(observed) && page(current.getUrl())) {
                    proxy.postMessage(textMessage);
                }
            });
        } catch (Exception ignored) { }
    }

    /**
     * Strict parser: at most 12288 UTF-8 bytes, one top-level object, no repeated member names,
     * and no members except id, method and params.
     */
    static Request parse(String message) throws Exception {
        if (message == null
                || message.getBytes(StandardCharsets.UTF_8).length > 12_288) {
            throw new IllegalArgumentException();
        }
        long id = -1; String method = null; JSONObject params = null;
        Set<String> memberNames = new HashSet<>();
        try (JsonReader reader = new JsonReader(new StringReader(message))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (!memberNames.add(name)) throw new IllegalArgumentException();
                if ("id".equals(name) && reader.peek() == JsonToken.NUMBER) {
                    double value = reader.nextDouble();
                    id = (long) value;
                    // id must be a whole, non-negative number no larger than 2^53-1, the largest
                    // integer JavaScript numbers hold exactly; 3 passes, 3.5 fails because value
                    // != id.
                    if (!Double.isFinite(value) || value != id || id < 0
                            || id > 9_007_199_254_740_991L) {
                        throw new IllegalArgumentException();
                    }
                } else if ("method".equals(name) && reader.peek() == JsonToken.STRING) {
                    method = reader.nextString();
                } else if ("params".equals(name)) {
                    params = new JSONObject(); reader.beginObject();
                    while (reader.hasNext()) {
                        String param = reader.nextName();
                        // Every params value must be a string and keys must not repeat; {"a":1} is
                        // rejected.
                        if (params.has(param) || reader.peek() != JsonToken.STRING) {
                            throw new IllegalArgumentException();
                        }
                        params.put(param, reader.nextString());
                    }
                    reader.endObject();
                } else throw new IllegalArgumentException();
            }
            reader.endObject();
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IllegalArgumentException();
        }
        // A missing id stays -1 and fails here. "run" needs params and the other two methods must
        // not have them, e.g. {"id":1,"method":"status"} passes and {"id":1,"method":"run"} fails.
        if (id < 0 || (!"status".equals(method) && !"run".equals(method)
                && !"agreements".equals(method)) || ("run".equals(method) != (params != null))) {
            throw new IllegalArgumentException();
        }
        return new Request(id, method, params);
    }

}
