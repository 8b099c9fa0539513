package top.weldeza.xiangshao;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import device.AndroidKeyStoreStandIn;
import server.AccountServer;

/** Starts the app against the account server stand-in and plays the page's side of the bridges. */
public final class AppHarness {
    public static final AccountServer SERVER;
    static {
        try {
            SERVER = new AccountServer(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("xiangshao.origin", SERVER.origin());
        System.setProperty("xiangshao.grantKey", SERVER.grantKey());
        java.security.Security.addProvider(new AndroidKeyStoreStandIn());
    }

    private AppHarness() { }

    /** A fresh MainActivity; the process-wide runtimes are dropped, as a new process would have none. */
    public static MainActivity start() throws Exception {
        for (String name : new String[] {"top.weldeza.xiangshao.account.AccountRuntime",
                "top.weldeza.xiangshao.commerce.CommerceRuntime"}) {
            java.lang.reflect.Field instance = Class.forName(name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AndroidKeyStoreStandIn.forgetKeys();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts message to the bridge from the page at path and waits for the bridge's answer. */
    public static JSONObject call(MainActivity activity, String bridge, String path, String message)
            throws Exception {
        WebView webView = activity.getBridge().getWebView();
        if (!("https://localhost" + path).equals(webView.getUrl())) {
            webView.loadUrl("https://localhost" + path);
            shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://localhost" + path, null);
        }
        AtomicReference<String> reply = new AtomicReference<>();
        WebViewCompat.postFromPage(webView, bridge, message, Uri.parse("https://localhost"), true, reply::set);
        until(10, () -> reply.get() != null);
        return new JSONObject(reply.get());
    }

    /** The page at path calls plugin.method with data; returns the answer, or {"error": ...} for a rejection. */
    public static JSONObject plugin(MainActivity activity, String path, String plugin, String method, JSObject data)
            throws Exception {
        activity.getBridge().getWebView().loadUrl("https://localhost" + path);
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        activity.getBridge().callPluginMethod(plugin, method, data, (call, result, error) -> {
            JSObject rejected = new JSObject();
            rejected.put("error", error);
            answer.set(error == null ? result : rejected);
        });
        until(20, () -> answer.get() != null);
        return answer.get();
    }

    /** Runs the main looper, as the app's own thread would, until condition holds or seconds pass. */
    public static void until(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < seconds * 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
