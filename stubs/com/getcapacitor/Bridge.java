/*
 * Stand-in for Capacitor's Bridge: owns the WebView, makes and loads the registered plugins,
 * tells WebView listeners when a page starts, and carries a page's plugin call to the plugin's
 * @PluginMethod and its answer back to the page. Activity results and permission answers go to
 * the plugin method named when they were asked for.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Bridge {
    private static final String PENDING_KEY = "capacitorPendingResult";

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<WebViewListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Object[]> pending = new LinkedHashMap<>();
    private int nextRequestCode = 1000;

    public static class Builder {
        private final Activity activity;
        private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
        private final List<WebViewListener> listeners = new ArrayList<>();
        private Bundle instanceState;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder addPlugin(Class<? extends Plugin> pluginClass) {
            pluginClasses.add(pluginClass);
            return this;
        }

        public Builder addWebViewListener(WebViewListener listener) {
            listeners.add(listener);
            return this;
        }

        public Builder setInstanceState(Bundle instanceState) {
            this.instanceState = instanceState;
            return this;
        }

        public Bridge create(WebView webView) {
            Bridge bridge = new Bridge(activity, webView, listeners);
            for (Class<? extends Plugin> pluginClass : pluginClasses) bridge.addPlugin(pluginClass, instanceState);
            bridge.restorePending(instanceState);
            webView.loadUrl("https://localhost/");
            return bridge;
        }
    }

    private Bridge(Activity activity, WebView webView, List<WebViewListener> listeners) {
        this.activity = activity;
        this.webView = webView;
        this.listeners.addAll(listeners);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                for (WebViewListener listener : Bridge.this.listeners) listener.onPageStarted(view);
            }
        });
    }

    private void addPlugin(Class<? extends Plugin> pluginClass, Bundle instanceState) {
        try {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
            String name = annotation != null ? annotation.name() : pluginClass.getSimpleName();
            plugin.setBridge(this);
            plugins.put(name, plugin);
            if (instanceState != null && instanceState.getBundle(name) != null) {
                plugin.restoreState(instanceState.getBundle(name));
            }
            plugin.load();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plugin " + pluginClass.getName(), e);
        }
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void executeOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void addWebViewListener(WebViewListener listener) {
        listeners.add(listener);
    }

    public void removeWebViewListener(WebViewListener listener) {
        listeners.remove(listener);
    }

    /** The page's call of plugin method methodName with data; callback gets the one answer. */
    public void callPluginMethod(String pluginName, String methodName, JSObject data, PluginCall.Callback callback) {
        PluginCall call = new PluginCall(callback, String.valueOf(System.nanoTime()), methodName, data);
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin == null ? null : findMethod(plugin, methodName, PluginCall.class);
        if (method == null || method.getAnnotation(PluginMethod.class) == null) {
            call.reject(pluginName + "." + methodName + " is not implemented on android", "UNIMPLEMENTED");
            return;
        }
        // The method runs at once on the calling thread, whereas Capacitor queues each plugin call
        // on a background handler thread of its own.
        invoke(plugin, method, call);
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        // Results come back by request code through the activity's onActivityResult, whereas
        // Capacitor registers an ActivityResultLauncher for each @ActivityCallback method when the
        // plugin loads.
        int requestCode = nextRequestCode++;
        pending.put(requestCode, new Object[] {plugin, call, callbackName});
        activity.startActivityForResult(intent, requestCode);
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int requestCode = nextRequestCode++;
        pending.put(requestCode, new Object[] {plugin, call, callbackName});
        activity.requestPermissions(permissions, requestCode);
    }

    boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] entry = pending.remove(requestCode);
        if (entry == null) return false;
        Plugin plugin = (Plugin) entry[0];
        // The callback is found by name and parameter types alone, with no check for
        // @ActivityCallback, whereas Capacitor only calls methods that carry that annotation and
        // likewise needs @PermissionCallback for permission answers.
        Method method = findMethod(plugin, (String) entry[2], PluginCall.class, ActivityResult.class);
        if (method != null) invoke(plugin, method, entry[1], new ActivityResult(resultCode, data));
        return true;
    }

    boolean onRequestPermissionsResult(int requestCode) {
        Object[] entry = pending.remove(requestCode);
        if (entry == null) return false;
        Plugin plugin = (Plugin) entry[0];
        Method method = findMethod(plugin, (String) entry[2], PluginCall.class);
        if (method != null) invoke(plugin, method, entry[1]);
        return true;
    }

    /**
     * Each plugin's own state goes under its name; a call still waiting for an activity result is
     * kept as its plugin, method and data, and comes back after recreation as a dangling call.
     */
    void saveInstanceState(Bundle outState) {
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            Bundle state = entry.getValue().saveInstanceState();
            if (state != null) outState.putBundle(entry.getKey(), state);
        }
        for (Map.Entry<Integer, Object[]> entry : pending.entrySet()) {
            Object[] value = entry.getValue();
            for (Map.Entry<String, Plugin> plugin : plugins.entrySet()) {
                if (plugin.getValue() != value[0]) continue;
                outState.putStringArray(PENDING_KEY, new String[] {
                        String.valueOf(entry.getKey()), plugin.getKey(), (String) value[2],
                        ((PluginCall) value[1]).getData().toString()});
            }
        }
    }

    private void restorePending(Bundle instanceState) {
        String[] saved = instanceState == null ? null : instanceState.getStringArray(PENDING_KEY);
        if (saved == null || plugins.get(saved[1]) == null) return;
        try {
            PluginCall call = new PluginCall((c, data, error) -> { }, PluginCall.CALLBACK_ID_DANGLING,
                    saved[2], new JSObject(saved[3]));
            pending.put(Integer.parseInt(saved[0]), new Object[] {plugins.get(saved[1]), call, saved[2]});
        } catch (org.json.JSONException ignored) {
        }
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }

    private static Method findMethod(Plugin plugin, String name, Class<?>... types) {
        for (Class<?> type = plugin.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    private static void invoke(Plugin plugin, Method method, Object... args) {
        try {
            method.invoke(plugin, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new IllegalStateException(cause);
        }
    }
}
