/*
 * Connects a web page to the JPush SDK for opt-in push notifications tied to a signed-in parent
 * account. `enable` checks the SDK key and the page's consent flag, then verifies the account off
 * the main thread. It then asks for notification permission where needed, stores consent and an
 * account scope in the "app_push" preferences, starts the SDK and polls for a registration id.
 * `disable` and `stop` clear that state. A static generation counter, bumped by every `stop` under
 * the class lock, lets queued callbacks see that their request was cancelled; on `load`, stored
 * consent triggers a silent re-check.
 */
package top.weldeza.xiangshao;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushCollectControl;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import top.weldeza.xiangshao.account.AccountRuntime;

@CapacitorPlugin(
    name = "AppPush",
    permissions = @Permission(
        alias = "notifications",
        strings = { Manifest.permission.POST_NOTIFICATIONS }
    )
)
public class AppPushPlugin extends Plugin {
    private static final String NOT_CONFIGURED = "NOT_CONFIGURED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";
    // Incremented on every stop so pending asynchronous work can detect that it is stale.
    private static volatile long generation;
    // Main-looper handler that carries account results back and runs the registration polls;
    // `handleOnDestroy` clears everything queued on it.
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The `enable` call still in progress, kept so `handleOnDestroy` can reject it and `stop` push
    // if the page goes away mid-request.
    private PluginCall pendingCall;
    private volatile boolean destroyed;

    // Clears `pendingCall` only when it is this same call, so rejecting an unrelated call leaves
    // the tracked `enable` in place.
    private void rejectCall(PluginCall call, String message) {
        if (pendingCall == call) {
            pendingCall = null;
        }
        call.reject(message);
    }

    private void rejectCall(PluginCall call, String message, String code) {
        if (pendingCall == call) {
            pendingCall = null;
        }
        call.reject(message, code);
    }

    // Reads the stored consent flag, false when never written; `afterPermission` sets it and
    // `stop` resets it.
    private static boolean consent(Context context) {
        return context.getSharedPreferences("app_push", Context.MODE_PRIVATE)
                .getBoolean("consent", false);
    }

    private static boolean configured(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA
            );
            Bundle metaData = info.metaData;
            String key = metaData.getString("JPUSH_APPKEY", "");
            // Accepts only a value of exactly 24 hex digits that is not 24 zeros. A missing
            // metadata bundle throws inside the try and, like any other failure, yields false.
            return key.matches("[a-fA-F0-9]{24}") && !key.matches("0{24}");
        } catch (Exception error) {
            return false;
        }
    }

    boolean trusted(PluginCall call) {
        // The WebView URL is read on the main thread, which `runTrustedCall` guarantees. A null
        // URL becomes the text "null", which has no https scheme and so fails the check.
        Uri uri = Uri.parse(String.valueOf(getBridge().getWebView().getUrl()));
        if (
            "https".equals(uri.getScheme()) &&
                "localhost".equals(uri.getHost()) &&
                String.valueOf(uri.getPath()).startsWith("/training/")
        ) {
            return true;
        }
        // Any other page origin or path is rejected here, and the caller gets false and must stop.
        rejectCall(call, "\u8bf7\u4ece\u54cd\u54e8APP\u6d88\u606f\u9875\u64cd\u4f5c");
        return false;
    }

    // Every page-facing method goes through here, so the destroyed check and the URL check always
    // run on the main looper before the action.
    private void runTrustedCall(PluginCall call, Runnable action) {
        Runnable invokeAction = () -> {
            if (destroyed) {
                rejectCall(
                        call,
                        "\u9875\u9762\u5df2\u5173\u95ed\uff0c\u8bf7\u91cd\u65b0\u5f00\u542f\u901a\u77e5"
                );
                return;
            }
            if (trusted(call)) {
                action.run();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invokeAction.run();
        } else {
            // Calls from a background thread are moved to the main thread first, because the
            // WebView URL check must run there.
            getBridge().executeOnMainThread(invokeAction);
        }
    }

    // Turns off the SDK's data-collection switches and extra features before `init` and
    // `resumePush`, so the SDK starts with them already set. `resumePush` reverses an earlier
    // `stopPush` from `stop`.
    private static void initialize(Context context) {
        JPushInterface.setDebugMode(false);
        JPushInterface.setCollectControl(context, new JPushCollectControl.Builder()
                .imei(false)
                .imsi(false)
                .mac(false)
                .ssid(false)
                .bssid(false)
                .cell(false)
                .wifi(false)
                .build());
        JPushInterface.setGeofenceEnable(context, false);
        JPushInterface.setSmartPushEnable(context, false);
        JPushInterface.setDataInsightsEnable(context, false);
        // Notification channels exist only from API 26. Creating the same id again on later runs
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(
                    "training_updates",
                    "\u8bad\u7ec3\u6d88\u606f",
                    NotificationManager.IMPORTANCE_DEFAULT
            ));
        }
        JPushInterface.init(context);
        JPushInterface.resumePush(context);
    }

    // Returns a JSON array text of account id and workspace id, or "" when push must not be on.
    // Example: phase "signedIn", role "parent", expiresAt in the future, ids "a1" and "w1" give
    // `["a1","w1"]`. A missing expiresAt reads as 0, which counts as expired.
    static String scopeOf(JSONObject status) {
        JSONObject account = status.optJSONObject("account");
        if (
            !"signedIn".equals(status.optString("phase")) ||
            account == null ||
            !"parent".equals(account.optString("role")) ||
            account.optLong("expiresAt") <= System.currentTimeMillis()
        ) {
            return "";
        }
        String accountId = account.optString("accountId");
        String workspaceId = account.optString("workspaceId");
        if (accountId.isEmpty() || workspaceId.isEmpty()) {
            return "";
        }
        return new JSONArray().put(accountId).put(workspaceId).toString();
    }

    @Override
    public void load() {
        // Only a device that opted in earlier is re-checked at startup, with no call, so nothing
        // is reported back to the page.
        if (consent(getContext()) && configured(getContext())) {
            verifyAccount(null);
        }
    }

    // With a call, this continues `enable` toward the permission step. With null, coming from
    // `load`, it re-initializes only if the stored scope still matches. The local `generation`
    // hides the static field, so the field is named in full.
    private void verifyAccount(PluginCall call) {
        final long generation = AppPushPlugin.generation;
        try {
            AccountRuntime accountRuntime = AccountRuntime.forApplication(getContext());
            // The status lookup runs on the account runtime's executor. Any exception becomes an
            // empty scope and is handled as not signed in.
            accountRuntime.executor().execute(() -> {
                String scope;
                try {
                    scope = scopeOf(
                            accountRuntime.handle("status", null)
                    );
                } catch (Exception error) {
                    scope = "";
                }
                final String accountScope = scope;
                // Results return to the main looper; if the page was destroyed, `handleOnDestroy`
                // has already rejected the pending call, so the result is dropped.
                handler.post(() -> {
                    if (destroyed) {
                        return;
                    }
                    // A `stop` ran after this request began, so its result is stale and must not
                    // turn push back on.
                    if (generation != AppPushPlugin.generation) {
                        if (call != null) {
                            rejectCall(
                                    call,
                                    "\u8d26\u53f7\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u5f00\u542f\u901a\u77e5"
                            );
                        }
                        return;
                    }
                    if (accountScope.isEmpty()) {
                        stop(getContext());
                        if (call != null) {
                            rejectCall(
                                    call,
                                    "\u8bf7\u5148\u767b\u5f55\u6709\u6548\u7684\u5bb6\u957f\u8d26\u53f7"
                            );
                        }
                        return;
                    }
                    if (call != null) {
                        // The generation and scope ride in the call data because `afterPermission`
                        // may receive the call only after the system permission dialog.
                        call.getData().put("requestGeneration", generation);
                        call.getData().put("accountScope", accountScope);
                        // From API 33, posting notifications needs a runtime permission.
                        // `requestPermissionForAlias` resumes in `afterPermission` by method name.
                        if (
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            getPermissionState("notifications") != PermissionState.GRANTED
                        ) {
                            requestPermissionForAlias("notifications", call, "afterPermission");
                            return;
                        }
                        afterPermission(call);
                        return;
                    }
                    // Holding the class lock, which `stop` also takes, keeps the generation check
                    // and SDK start from interleaving with a concurrent `stop`.
                    synchronized (AppPushPlugin.class) {
                        if (generation != AppPushPlugin.generation) {
                            return;
                        }
                        SharedPreferences preferences = getContext()
                                .getSharedPreferences("app_push", Context.MODE_PRIVATE);
                        // A different or missing stored scope means the account changed since
                        // consent, so push is switched off instead of resumed.
                        if (!accountScope.equals(preferences.getString("scope", ""))) {
                            stop(getContext());
                            return;
                        }
                        try {
                            initialize(getContext());
                        } catch (RuntimeException error) {
                            stop(getContext());
                        }
                    }
                });
            });
        } catch (RuntimeException error) {
            if (call != null) {
                rejectCall(
                        call,
                        "\u8d26\u53f7\u9a8c\u8bc1\u7e41\u5fd9\uff0c\u8bf7\u91cd\u8bd5"
                );
            }
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Set before anything else so lambdas already queued or running bail out instead of
        // touching the closing page.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        // Only an `enable` that was still in flight rolls push back with `stop`; finished or
        // absent requests leave stored consent alone.
        if (pendingCall != null) {
            pendingCall.reject(
                    "\u9875\u9762\u5df2\u5173\u95ed\uff0c\u8bf7\u91cd\u65b0\u5f00\u542f\u901a\u77e5"
            );
            pendingCall = null;
            stop(getContext());
        }
        super.handleOnDestroy();
    }

    @PluginMethod
    public void status(PluginCall call) {
        runTrustedCall(call, () -> {
            JSObject result = new JSObject();
            // "enabled" needs both stored consent and system-level notifications on, so either one
            // off reports false.
            result.put("configured", configured(getContext()));
            result.put(
                    "enabled",
                    consent(getContext()) &&
                    NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
            );
            result.put(
                    "registrationId",
                    consent(getContext()) && configured(getContext())
                            ? JPushInterface.getRegistrationID(getContext())
                            : ""
            );
            call.resolve(result);
        });
    }

    @PluginMethod
    public void enable(PluginCall call) {
        // Rejections with a code let the page tell the unconfigured case apart from a missing
        // consent flag.
        runTrustedCall(call, () -> {
            if (!configured(getContext())) {
                rejectCall(
                        call,
                        "\u901a\u77e5\u5e73\u53f0\u5c1a\u672a\u914d\u7f6e\uff0c\u4ecd\u53ef\u5728\u6d88\u606f\u4e2d\u5fc3\u67e5\u770b",
                        NOT_CONFIGURED
                );
                return;
            }
            if (!Boolean.TRUE.equals(call.getBoolean("consent"))) {
                rejectCall(
                        call,
                        "\u8bf7\u5148\u786e\u8ba4\u901a\u77e5\u670d\u52a1\u8bf4\u660e"
                );
                return;
            }
            // Recorded before the asynchronous account check so a destroy during any later step
            // can still reject it.
            pendingCall = call;
            verifyAccount(call);
        });
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        if (destroyed) {
            return;
        }
        // Checks the system switch rather than the permission result, so notifications the user
        // has blocked are caught on every API level.
        if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
            rejectCall(
                    call,
                    "\u7cfb\u7edf\u901a\u77e5\u6743\u9650\u672a\u5f00\u542f\uff0c"
                            + "\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5141\u8bb8\u901a\u77e5",
                    PERMISSION_DENIED
            );
            return;
        }
        // -1 is used when the value is missing; it never equals the counter, which starts at 0 and
        // only grows.
        long requestGeneration = call.getData().optLong("requestGeneration", -1L);
        synchronized (AppPushPlugin.class) {
            if (requestGeneration != AppPushPlugin.generation) {
                rejectCall(
                        call,
                        "\u8d26\u53f7\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u5f00\u542f\u901a\u77e5"
                );
                return;
            }
            // `apply` updates the in-memory preferences at once, so the consent check in
            // `waitRegistration` already sees true.
            getContext().getSharedPreferences("app_push", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("consent", true)
                    .putString("scope", call.getData().optString("accountScope"))
                    .apply();
            try {
                initialize(getContext());
            } catch (RuntimeException error) {
                stop(getContext());
                rejectCall(
                        call,
                        "\u901a\u77e5\u670d\u52a1\u521d\u59cb\u5316\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"
                );
                return;
            }
        }
        // Polling starts outside the lock; each poll checks the generation and consent again.
        waitRegistration(call, requestGeneration, 0);
    }

    // Polls every 500 ms until the SDK reports a registration id. Attempts 0 to 30 give 31 reads
    // and 30 waits, about 15 s, before push is stopped and the call rejected.
    private void waitRegistration(PluginCall call, long expectedGeneration, int attempt) {
        // False consent or a changed generation means `disable` or `stop` ran while waiting.
        if (destroyed || expectedGeneration != generation || !consent(getContext())) {
            rejectCall(
                    call,
                    "\u901a\u77e5\u5f00\u542f\u5df2\u53d6\u6d88"
            );
            return;
        }
        String registrationId = JPushInterface.getRegistrationID(getContext());
        if (registrationId != null && !registrationId.isEmpty()) {
            JSObject result = new JSObject();
            result.put("registrationId", registrationId);
            // Cleared here because this path resolves directly instead of going through
            // `rejectCall`.
            pendingCall = null;
            call.resolve(result);
            return;
        }
        if (attempt >= 30) {
            stop(getContext());
            rejectCall(
                    call,
                    "\u6682\u65f6\u672a\u53d6\u5f97\u901a\u77e5\u8bbe\u5907\u7f16\u53f7\uff0c"
                            + "\u8bf7\u8054\u7f51\u540e\u91cd\u8bd5"
            );
            return;
        }
        handler.postDelayed(
                () -> waitRegistration(call, expectedGeneration, attempt + 1),
                500
        );
    }

    @PluginMethod
    public void disable(PluginCall call) {
        runTrustedCall(call, () -> {
            stop(getContext());
            call.resolve();
        });
    }

    // Increments the generation first so queued work from any earlier request sees it is stale.
    // Then it clears consent and scope. It calls the SDK only if consent was set and the key is
    // valid, and an SDK failure is logged while the preference reset still stands.
    public static synchronized void stop(Context context) {
        generation++;
        // Read before the flag is overwritten; afterwards it would always be false.
        boolean wasEnabled = consent(context);
        context.getSharedPreferences("app_push", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("consent", false)
                .remove("scope")
                .apply();
        if (wasEnabled && configured(context)) {
            try {
                JPushInterface.stopPush(context);
                JPushInterface.clearAllNotifications(context);
            } catch (RuntimeException ignored) {
                Log.w("AppPush", "通知停用未完成，账号撤销仍继续");
            }
        }
    }
}
