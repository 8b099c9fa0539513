/*
 * Stand-in for Capacitor's PluginCall: the page's arguments for one plugin method, and the one
 * answer (resolve or reject) that goes back to the page through the bridge's callback.
 */
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    public static final String CALLBACK_ID_DANGLING = "-1";

    /** Receives what the page gets back: data on resolve, or an error with message and code. */
    public interface Callback {
        void answer(PluginCall call, JSObject data, JSObject error);
    }

    private final Callback callback;
    private final String callbackId;
    private final String methodName;
    private final JSObject data;

    public PluginCall(Callback callback, String callbackId, String methodName, JSObject data) {
        this.callback = callback;
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.data = data == null ? new JSObject() : data;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public JSObject getObject(String name) {
        JSONObject value = data.optJSONObject(name);
        if (value == null) return null;
        try {
            return new JSObject(value.toString());
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        callback.answer(this, result, null);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        JSObject error = new JSObject();
        error.put("message", message);
        if (code != null) error.put("code", code);
        callback.answer(this, null, error);
    }
}
