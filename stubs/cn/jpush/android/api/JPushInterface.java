/*
 * Stand-in for the JPush client (a push service, not rebuilt): init starts push and gives the
 * device a registration id kept in its preferences, stopPush and resumePush switch it off and on,
 * and a stopped or never started client has no registration id.
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.data.JPushCollectControl;

import java.util.UUID;

public final class JPushInterface {
    private static final String PREFERENCES = "jpush_stand_in";

    private JPushInterface() {}

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void setCollectControl(Context context, JPushCollectControl control) {
    }

    public static void setGeofenceEnable(Context context, boolean enable) {
    }

    public static void setSmartPushEnable(Context context, boolean enable) {
    }

    public static void setDataInsightsEnable(Context context, boolean enable) {
    }

    public static void init(Context context) {
        SharedPreferences preferences = preferences(context);
        if (!preferences.contains("registrationId")) {
            preferences.edit().putString("registrationId",
                    UUID.randomUUID().toString().replace("-", "").substring(0, 19)).apply();
        }
        preferences.edit().putBoolean("running", true).apply();
    }

    public static void resumePush(Context context) {
        if (preferences(context).contains("registrationId")) {
            preferences(context).edit().putBoolean("running", true).apply();
        }
    }

    public static void stopPush(Context context) {
        preferences(context).edit().putBoolean("running", false).apply();
    }

    public static void clearAllNotifications(Context context) {
        context.getSystemService(NotificationManager.class).cancelAll();
    }

    public static String getRegistrationID(Context context) {
        SharedPreferences preferences = preferences(context);
        return preferences.getBoolean("running", false) ? preferences.getString("registrationId", "") : "";
    }
}
