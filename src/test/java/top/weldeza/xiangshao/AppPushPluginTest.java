/*
 * Checks the AppPush plugin on the training page. A signed-in parent, with the app key present and
 * notification permission granted, gets a registration id that status then reports. enable is
 * refused in turn for a missing key, missing consent, a teacher account and the wrong page. A
 * tapped-notification broadcast starts MainActivity on the messages route. Each test begins with
 * AppHarness.start, so the account runtime left by an earlier test is dropped.
 */
package top.weldeza.xiangshao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import top.weldeza.xiangshao.account.AccountJobsTest;

@RunWith(RobolectricTestRunner.class)
public class AppPushPluginTest {
    private static final String PAGE = "/training/index.html";

    /** The push service's app key, as a release build carries it in its manifest. */
    static void configurePush(MainActivity app) {
        Bundle metaData = new Bundle();
        metaData.putString("JPUSH_APPKEY", "0123456789abcdef01234567");
        // Writes the key into the application metadata Robolectric returns for this package, so
        // later metadata lookups for the app see it. Without this step enable answers
        // NOT_CONFIGURED, as the second test shows.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    static JSONObject enable(MainActivity app) throws Exception {
        // consent must be true in the call data. Without it enable is rejected with the
        // confirmation message tested below.
        JSObject consent = new JSObject();
        consent.put("consent", true);
        return AppHarness.plugin(app, PAGE, "AppPush", "enable", consent);
    }

    @Test
    public void signedInParentEnablesPushAndGetsARegistrationId() throws Exception {
        MainActivity app = AppHarness.start();
        configurePush(app);
        // Permission is granted before enable, which the success path here relies on.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AccountJobsTest.signIn(app, "parent");
        String registrationId = enable(app).getString("registrationId");
        // The id must be non-empty, and status must then report the same id with enabled true.
        assertFalse(registrationId.isEmpty());
        JSONObject status = AppHarness.plugin(app, PAGE, "AppPush", "status", new JSObject());
        assertTrue(status.getBoolean("enabled"));
        assertEquals(registrationId, status.getString("registrationId"));
    }

    @Test
    public void enableIsRejectedUnconfiguredWithoutConsentForATeacherAndOffTheTrainingPage() throws Exception {
        MainActivity app = AppHarness.start();
        // Each step supplies what the previous one lacked. The first refusal comes before any
        // sign-in; the consent message comes once the key is set. Signing in as a teacher gets the
        // parent-account message, and a page other than the training page is refused even with
        // consent.
        assertEquals("NOT_CONFIGURED", enable(app).getJSONObject("error").getString("code"));
        configurePush(app);
        JSONObject noConsent = AppHarness.plugin(app, PAGE, "AppPush", "enable", new JSObject());
        assertEquals("请先确认通知服务说明", noConsent.getJSONObject("error").getString("message"));
        AccountJobsTest.signIn(app, "teacher");
        assertEquals("请先登录有效的家长账号", enable(app).getJSONObject("error").getString("message"));
        JSObject consent = new JSObject();
        consent.put("consent", true);
        JSONObject offPage = AppHarness.plugin(app, "/pe/m/index.html", "AppPush", "enable", consent);
        assertEquals("请从响哨APP消息页操作", offPage.getJSONObject("error").getString("message"));
    }

    @Test
    public void tappedNotificationOpensTheMessagesPage() throws Exception {
        MainActivity app = AppHarness.start();
        // The intent is addressed to the app's own package and carries that package name as its
        // category.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver starts the activity through the application, so the intent is read from the
        // application's shadow, not from the activity's.
        Intent opened = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals("top.weldeza.xiangshao.OPEN_MESSAGES", opened.getAction());
        // A second MainActivity built from that intent checks that the OPEN_MESSAGES action lands
        // the web view on the notifications route of the training page.
        MainActivity messages = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertEquals("https://localhost/training/index.html#/packages/notifications/index",
                messages.getBridge().getWebView().getUrl());
    }
}
