/*
 * Starts MainActivity directly under Robolectric, without AppHarness. It checks that setup
 * registers the four web message bridges, each of which must accept a message from the localhost
 * origin, and the AppFiles and AppPush plugins.
 */
package top.weldeza.xiangshao;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startInstallsBridgesAndPlugins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        for (String name : new String[] {"peAccount", "peAnalysisHistory", "peCommerceNative",
                "peCommerceEntitlementNative"}) {
            // The name is also the assertion message, so a failure names the bridge that returned
            // false.
            assertTrue(name, WebViewCompat.postFromPage(webView, name, "{}",
                    Uri.parse("https://localhost"), true, reply -> { }));
        }
        assertNotNull(activity.getBridge().getPlugin("AppFiles"));
        assertNotNull(activity.getBridge().getPlugin("AppPush"));
    }
}
