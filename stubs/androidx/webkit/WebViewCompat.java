/*
 * Stand-in for androidx.webkit's WebViewCompat message listeners. A page's
 * `window.NAME.postMessage(text)` comes in through postFromPage, which, like the WebView, delivers
 * it only to a listener whose allowed origin rules match the page's origin; the listener's replies
 * go to the page's onmessage, here the given consumer.
 */
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    private static final class Registration {
        final Set<String> allowedOriginRules;
        final WebMessageListener listener;

        Registration(Set<String> allowedOriginRules, WebMessageListener listener) {
            this.allowedOriginRules = allowedOriginRules;
            this.listener = listener;
        }
    }

    private static final Map<WebView, Map<String, Registration>> LISTENERS = new WeakHashMap<>();

    private WebViewCompat() {}

    public static synchronized void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebMessageListener listener) {
        Map<String, Registration> byName = LISTENERS.computeIfAbsent(webView, k -> new ConcurrentHashMap<>());
        if (byName.containsKey(jsObjectName)) {
            throw new IllegalArgumentException(jsObjectName + " is already added");
        }
        byName.put(jsObjectName, new Registration(allowedOriginRules, listener));
    }

    public static synchronized void removeWebMessageListener(WebView webView, String jsObjectName) {
        Map<String, Registration> byName = LISTENERS.get(webView);
        if (byName != null) byName.remove(jsObjectName);
    }

    /** True when a listener under that name took the message; the page then has the object. */
    public static boolean postFromPage(WebView webView, String jsObjectName, String message,
            Uri sourceOrigin, boolean isMainFrame, Consumer<String> page) {
        Registration registration;
        synchronized (WebViewCompat.class) {
            Map<String, Registration> byName = LISTENERS.get(webView);
            registration = byName == null ? null : byName.get(jsObjectName);
        }
        if (registration == null || !matches(registration.allowedOriginRules, sourceOrigin)) return false;
        registration.listener.onPostMessage(webView, new WebMessageCompat(message), sourceOrigin,
                isMainFrame, new JavaScriptReplyProxy() {
                    @Override
                    public void postMessage(String reply) {
                        page.accept(reply);
                    }
                });
        return true;
    }

    private static boolean matches(Set<String> rules, Uri origin) {
        String text = origin.getScheme() + "://" + origin.getHost()
                + (origin.getPort() == -1 ? "" : ":" + origin.getPort());
        return rules.contains("*") || rules.contains(text);
    }
}
