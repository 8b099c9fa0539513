package top.weldeza.xiangshao.commerce;

import android.net.Uri;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Exposes public entitlement data to the trusted local member, index and analysis pages. */
public final class CommerceEntitlementMessageBridge {
    private static final String ORIGIN = "https://localhost";
    private static final String MEMBER_PAGE = "/pe/m/member.html";
    private static final String ANALYSIS_PAGE = "/pe/m/analysis.html";
    private static final String INDEX_PAGE = "/pe/m/index.html";
    public static final String OBJECT_NAME = "peCommerceEntitlementNative";

    /**
     * refreshEntitlement receives a supplier that reads true only while the requesting document is
     * still current, so a long refresh can check whether its result is still wanted.
     */
    public interface Handler {
        JSONObject readEntitlement();
        JSONObject refreshEntitlement(BooleanSupplier current);
        void subscribe(Observer observer);
        void unsubscribe(Observer observer);
    }

    public interface Observer { void changed(JSONObject entitlement); }

    /**
     * Guards generation, pending, the four flags and subscriber. Handler unsubscribe calls are
     * made after the lock is released.
     */
    private final Object lock = new Object();
    private final WeakReference<WebView> view;
    private final Handler handler;
    private final Executor worker;
    private final android.os.Handler ui = new android.os.Handler(Looper.getMainLooper());
    /**
     * Request ids in flight for the current generation. There are at most four at once, and an id
     * already here is refused.
     */
    private final Set<Long> pending = new HashSet<>();
    private long generation;
    private boolean installed, destroyed, trusted, subscribed;
    private JavaScriptReplyProxy subscriber;
    /**
     * One Observer instance, kept so that subscribe and unsubscribe always get the same object. A
     * fresh method reference each time would be a distinct instance.
     */
    private final Observer observer = this::event;

    public CommerceEntitlementMessageBridge(WebView view, Handler handler, Executor worker) {
        this.view = new WeakReference<>(view);
        this.handler = handler;
        this.worker = worker;
    }

    /**
     * Can be called again safely: it returns true once installed, and always returns false after
     * destroy. It also returns false when the view is gone or the WebView lacks message listener
     * support.
     */
    public boolean install() {
        synchronized (lock) {
            if (destroyed) return false;
            if (installed) return true;
            WebView current = view.get();
            if (current == null || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false;
            WebViewCompat.addWebMessageListener(current, OBJECT_NAME, Collections.singleton(ORIGIN), this::receive);
            installed = true;
            return true;
        }
    }

    public void documentChanged(String url) {
        boolean unsubscribe;
        synchronized (lock) {
            // Bumping the generation makes current() false for every earlier request and every
            // queued reply or event.
            generation++;
            pending.clear();
            // This is the only place that sets trusted, so messages are refused until a page URL
            // that passes page() has been reported.
            trusted = page(url);
            unsubscribe = subscribed;
            subscribed = false;
            subscriber = null;
        }
        if (unsubscribe) handler.unsubscribe(observer);
    }

    public void destroy() {
        boolean unsubscribe;
        synchronized (lock) {
            destroyed = true;
            installed = false;
            generation++;
            pending.clear();
            unsubscribe = subscribed;
            subscribed = false;
            subscriber = null;
            WebView current = view.get();
            // The listener is removed only when it could have been added, which avoids calling the
            // API on WebViews without the feature.
            if (current != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
                WebViewCompat.removeWebMessageListener(current, OBJECT_NAME);
        }
        if (unsubscribe) handler.unsubscribe(observer);
    }

    private void receive(WebView webView, WebMessageCompat message, Uri source, boolean main,
            JavaScriptReplyProxy proxy) {
        long source_generation;
        synchronized (lock) { source_generation = generation; }
        // A stale, uninstalled or destroyed bridge drops the message without a reply.
        if (!current(source_generation)) return;
        Long id = null;
        // The message has not been parsed yet, so a page rejection carries no id.
        if (!trusted(source_generation) || !main || !origin(source) || !page(webView.getUrl())) {
            reply(proxy, source_generation, id, null, "PAGE_REJECTED");
            return;
        }
        final Request request;
        // Any parse failure is answered with INPUT_INVALID and no id.
        try { request = parse(message.getData()); id = request.id; }
        catch (Exception exception) { reply(proxy, source_generation, null, null, "INPUT_INVALID"); return; }
        synchronized (lock) {
            if (!current(source_generation)) return;
            // Example: with ids 1 to 4 in flight, id 5 gets ENTITLEMENT_BUSY, and so does a resent
            // id 2.
            if (pending.size() >= 4 || !pending.add(request.id)) {
                reply(proxy, source_generation, id, null, "ENTITLEMENT_BUSY"); return; }
        }
        try { worker.execute(() -> process(request, proxy, source_generation)); }
        catch (RejectedExecutionException exception) {
            // The id is freed so that the page can retry it later.
            synchronized (lock) { pending.remove(request.id); }
            reply(proxy, source_generation, id, null, "ENTITLEMENT_BUSY");
        }
    }

    private void process(Request request, JavaScriptReplyProxy proxy, long source_generation) {
        try {
            if (!current(source_generation)) return;
            // Only refresh calls refreshEntitlement. read, subscribe and unsubscribe all read the
            // entitlement, so every successful reply carries it.
            JSONObject value = "refresh".equals(request.method)
                    ? handler.refreshEntitlement(() -> current(source_generation))
                    : handler.readEntitlement();
            // The document may have changed during the handler call, so its result is discarded in
            // that case.
            if (!current(source_generation)) return;
            if ("subscribe".equals(request.method)) {
                synchronized (lock) {
                    if (!current(source_generation)) return;
                    subscriber = proxy;
                    // The reply target is replaced on each subscribe, but handler.subscribe is
                    // called only on the first.
                    if (!subscribed) { subscribed = true; handler.subscribe(observer); }
                }
            } else if ("unsubscribe".equals(request.method)) {
                boolean unsubscribe;
                synchronized (lock) {
                    if (!current(source_generation)) return;
                    unsubscribe = subscribed; subscribed = false; subscriber = null;
                }
                if (unsubscribe) handler.unsubscribe(observer);
            }
            // validate may throw, and that turns the reply into ENTITLEMENT_UNAVAILABLE.
            reply(proxy, source_generation, request.id, validate(value), null);
        } catch (Exception exception) {
            reply(proxy, source_generation, request.id, null, "ENTITLEMENT_UNAVAILABLE");
        } finally {
            // The id is removed only while current: after a document change the set was already
            // cleared and may hold the same id for the new page.
            synchronized (lock) { if (current(source_generation)) pending.remove(request.id); }
        }
    }

    /**
     * Observer callback. It snapshots the subscriber and generation under the lock and sends
     * outside it.
     */
    private void event(JSONObject value) {
        final JavaScriptReplyProxy recipient;
        final long source_generation;
        synchronized (lock) {
            if (!subscribed) return;
            source_generation = generation;
            recipient = subscriber;
        }
        if (recipient == null) return;
        try {
            JSONObject payload = new JSONObject().put("event", "entitlement")
                    .put("entitlement", validate(value));
            String encoded = payload.toString();
            // Delivery checks again on the main thread, so a document change between snapshot and
            // post suppresses the event.
            ui.post(() -> { if (current(source_generation) && pageUrl()) recipient.postMessage(encoded); });
        } catch (Exception ignored) {}
    }

    /**
     * Payloads look like {"ok":true,"id":7,"entitlement":{...}} or
     * {"ok":false,"errorCode":"PAGE_REJECTED"}, and the id is left out when null. Failures are
     * swallowed, so reply never throws to its caller.
     */
    private void reply(JavaScriptReplyProxy proxy, long source_generation, Long id, JSONObject value,
            String code) {
        try {
            JSONObject payload = new JSONObject().put("ok", code == null);
            if (id != null) payload.put("id", id);
            if (code == null) payload.put("entitlement", value); else payload.put("errorCode", code);
            String encoded = payload.toString();
            ui.post(() -> { if (current(source_generation) && pageUrl()) proxy.postMessage(encoded); });
        } catch (Exception ignored) {}
    }

    private boolean current(long source_generation) {
        synchronized (lock) { return installed && !destroyed && generation == source_generation; }
    }

    private boolean trusted(long source_generation) {
        synchronized (lock) { return current(source_generation) && trusted; }
    }

    /**
     * Confirms the WebView still shows an accepted page at delivery time.
     */
    private boolean pageUrl() {
        WebView current = view.get();
        return current != null && page(current.getUrl());
    }

    static boolean page(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        if (!"https".equals(uri.getScheme()) || !"localhost".equals(uri.getHost()) || uri.getPort() != -1
                || uri.getUserInfo() != null || uri.getFragment() != null) return false;
        String query = uri.getEncodedQuery();
        if (MEMBER_PAGE.equals(uri.getPath()) || INDEX_PAGE.equals(uri.getPath())) return query == null;
        if (ANALYSIS_PAGE.equals(uri.getPath())) {
            // The regex rules out "&", so "?c=x&d=y" fails. substring(2) drops "c=" before the
            // control-character check.
            return query == null || (query.matches("c=[^&#\\r\\n]{0,768}") && classFilter(query.substring(2)));
        }
        return false;
    }

    /**
     * Rejects control characters, both raw and percent-encoded. Runs of consecutive escapes are
     * decoded together as UTF-8, so "%C3%A9" passes as one character. "%0A" fails as a control
     * character, and a lone "%C3" fails as malformed input.
     */
    private static boolean classFilter(String value) {
        try {
            for (int i = 0; i < value.length();) {
                if (value.charAt(i) != '%') {
                    if (Character.isISOControl(value.charAt(i))) return false;
                    i++;
                    continue;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                while (i < value.length() && value.charAt(i) == '%') {
                    // Each "%" needs two hex digits after it, so "%4" at the end fails.
                    if (i + 2 >= value.length()) return false;
                    int high = Character.digit(value.charAt(i + 1), 16);
                    int low = Character.digit(value.charAt(i + 2), 16);
                    if (high < 0 || low < 0) return false;
                    bytes.write((high << 4) | low); i += 3;
                }
                String decoded = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
                for (int j = 0; j < decoded.length(); j++) if (Character.isISOControl(decoded.charAt(j))) return false;
            }
            return true;
        } catch (CharacterCodingException exception) { return false; }
    }

    /**
     * The sender must be the bare origin, with no path, query, fragment, port or user info.
     */
    private static boolean origin(Uri uri) {
        return uri != null && "https".equals(uri.getScheme()) && "localhost".equals(uri.getHost())
                && uri.getPort() == -1 && uri.getUserInfo() == null
                && (uri.getPath() == null || uri.getPath().isEmpty())
                && uri.getQuery() == null && uri.getFragment() == null;
    }

    /**
     * Accepts at most 1024 UTF-8 bytes holding exactly the keys id, method and params, each once.
     * Example: {"id":3,"method":"read","params":{}} yields Request(3, "read"). A string id,
     * unknown key, non-empty params or missing key throws.
     */
    static Request parse(String value) throws Exception {
        if (value == null || value.getBytes(StandardCharsets.UTF_8).length > 1024)
            throw new IllegalArgumentException();
        Set<String> names = new HashSet<>();
        long id = -1;
        String method = null;
        boolean params = false;
        try (JsonReader reader = new JsonReader(new StringReader(value))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (!names.add(name)) throw new IllegalArgumentException();
                if ("id".equals(name) && reader.peek() == JsonToken.NUMBER) {
                    double raw = reader.nextDouble();
                    // This accepts only whole numbers from 0 to 2^53−1, the largest range a double
                    // holds exactly. So 1.5 and -1 are refused.
                    if (!Double.isFinite(raw) || raw != Math.rint(raw)
                            || raw < 0 || raw > 9_007_199_254_740_991d) throw new IllegalArgumentException();
                    id = (long) raw;
                } else if ("method".equals(name) && reader.peek() == JsonToken.STRING) {
                    method = reader.nextString();
                } else if ("params".equals(name)) {
                    params = true;
                    reader.beginObject();
                    if (reader.hasNext()) throw new IllegalArgumentException();
                    reader.endObject();
                } else throw new IllegalArgumentException();
            }
            reader.endObject();
            // Trailing content after the object is refused.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IllegalArgumentException();
        }
        if (id < 0 || !params || method == null || !method.matches("read|refresh|subscribe|unsubscribe"))
            throw new IllegalArgumentException();
        return new Request(id, method);
    }

    /**
     * Every entitlement sent out, in replies and events alike, passes through here. A thrown
     * exception becomes ENTITLEMENT_UNAVAILABLE or a dropped event.
     */
    static JSONObject validate(JSONObject raw) throws Exception {
        return CommerceSession.publicEntitlement(raw);
    }

    static final class Request {
        final long id;
        final String method;
        Request(long id, String method) { this.id = id; this.method = method; }
    }
}
