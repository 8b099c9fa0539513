/*
 * Serves the analysis page's history reads over the peAnalysisHistory message object: the list of
 * approved computers (devices), a computer's queued records (queueRead) and a computer's analysis
 * snapshot (any other method). A message is {"id": n, "method": m, "params": {...}}; each read runs
 * on the worker as an Operation from the Handler, and its document reaches the page only through
 * Operation.deliver, which checks the account lease right before the reply is posted. A new
 * document, a pause or destroy closes every running operation and drops their replies.
 */
package top.weldeza.xiangshao.account;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class AnalysisHistoryMessageBridge {
    public static final String OBJECT_NAME = "peAnalysisHistory";
    private static final Set<String> ALLOWED_ORIGINS = Collections.singleton(AccountMessageBridge.EXPECTED_ORIGIN);
    private static final int MAX_MESSAGE_LENGTH = 4096;

    public interface Handler {
        Operation analysisOperation(String method, JSONObject params);
    }

    /** One read: run gives the document, deliver hands it on under the lease, close ends it. */
    public interface Operation extends AutoCloseable {
        JSONObject run() throws Exception;

        void deliver(JSONObject document, TransferAccess.Action action) throws Exception;

        @Override
        void close();
    }

    private final Object lock = new Object();
    private final WeakReference<WebView> webViewRef;
    private final Handler handler;
    private final Executor worker;
    private final Set<Operation> running = new HashSet<>();
    private long generation;
    private boolean installed;
    private boolean paused;
    private boolean destroyed;

    public AnalysisHistoryMessageBridge(WebView webView, Handler handler, Executor worker) {
        this.webViewRef = new WeakReference<>(webView);
        this.handler = handler;
        this.worker = worker;
    }

    public boolean install() {
        synchronized (lock) {
            if (destroyed || installed) return installed;
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false;
            WebView webView = webViewRef.get();
            if (webView == null) return false;
            WebViewCompat.addWebMessageListener(webView, OBJECT_NAME, ALLOWED_ORIGINS, this::onPostMessage);
            installed = true;
            return true;
        }
    }

    public void resume() {
        synchronized (lock) {
            paused = false;
        }
    }

    public void pause() {
        synchronized (lock) {
            paused = true;
            generation++;
        }
        closeRunning();
    }

    public void documentChanged() {
        synchronized (lock) {
            generation++;
        }
        closeRunning();
    }

    public void destroy() {
        WebView webView;
        boolean hadListener;
        synchronized (lock) {
            if (destroyed) return;
            destroyed = true;
            generation++;
            webView = webViewRef.get();
            hadListener = installed && webView != null;
            installed = false;
        }
        closeRunning();
        if (hadListener) WebViewCompat.removeWebMessageListener(webView, OBJECT_NAME);
    }

    private void closeRunning() {
        Operation[] operations;
        synchronized (lock) {
            operations = running.toArray(new Operation[0]);
            running.clear();
        }
        for (Operation operation : operations) operation.close();
    }

    private void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                               boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        long expected;
        synchronized (lock) {
            if (destroyed || paused) return;
            expected = generation;
        }
        if (!isMainFrame || !AccountMessageBridge.isExactOrigin(sourceOrigin)
                || !AccountMessageBridge.isAnalysisPage(view.getUrl())) {
            reply(replyProxy, expected, error(null, "PAGE_REJECTED"));
            return;
        }
        long id;
        String method;
        JSONObject params;
        try {
            String raw = message.getType() == WebMessageCompat.TYPE_STRING ? message.getData() : null;
            if (raw == null || raw.length() > MAX_MESSAGE_LENGTH) throw new JSONException("length");
            JSONObject root = new JSONObject(raw);
            id = root.getLong("id");
            method = root.getString("method");
            params = root.optJSONObject("params");
            if (params == null) params = new JSONObject();
        } catch (JSONException invalid) {
            reply(replyProxy, expected, error(null, "INVALID_REQUEST"));
            return;
        }
        Operation operation = handler.analysisOperation(method, params);
        synchronized (lock) {
            if (generation != expected || destroyed) return;
            running.add(operation);
        }
        try {
            worker.execute(() -> {
                try {
                    JSONObject document = operation.run();
                    operation.deliver(document, () -> reply(replyProxy, expected,
                            new JSONObject().put("id", id).put("ok", true).put("result", document)));
                } catch (Exception failure) {
                    String code = String.valueOf(failure.getMessage());
                    reply(replyProxy, expected, error(id, code.matches("[A-Z_]{1,64}") ? code : "HANDLER_ERROR"));
                } finally {
                    finish(operation);
                }
            });
        } catch (RejectedExecutionException busy) {
            finish(operation);
            reply(replyProxy, expected, error(id, "BRIDGE_BUSY"));
        }
    }

    private void finish(Operation operation) {
        synchronized (lock) {
            running.remove(operation);
        }
        operation.close();
    }

    private static JSONObject error(Long id, String code) {
        try {
            JSONObject response = new JSONObject().put("ok", false).put("errorCode", code);
            if (id != null) response.put("id", id);
            return response;
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Posted on the UI thread, and only while the document that asked is still current. */
    private void reply(JavaScriptReplyProxy replyProxy, long expected, JSONObject response) {
        WebView webView = webViewRef.get();
        if (webView == null) return;
        String body = response.toString();
        webView.post(() -> {
            synchronized (lock) {
                if (destroyed || generation != expected) return;
                replyProxy.postMessage(body);
            }
        });
    }
}
