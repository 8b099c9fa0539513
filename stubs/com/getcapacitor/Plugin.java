/*
 * Stand-in for Capacitor's Plugin base: a native object that the bridge makes, loads and calls,
 * with activity-result and permission requests routed back to a named method.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
    protected Bridge bridge;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    protected Bundle saveInstanceState() {
        return null;
    }

    protected void restoreState(Bundle state) {
    }

    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }

    String[] permissionsFor(String alias) {
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        if (annotation != null) {
            for (Permission permission : annotation.permissions()) {
                if (permission.alias().equals(alias)) return permission.strings();
            }
        }
        return new String[0];
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionsFor(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Any permission not yet granted gives PROMPT, whereas Capacitor's Plugin can also
                // answer DENIED or PROMPT_WITH_RATIONALE after the user has refused.
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissionsFor(alias), call, callbackName);
    }
}
