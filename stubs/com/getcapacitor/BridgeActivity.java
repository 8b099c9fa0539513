/*
 * Stand-in for Capacitor's BridgeActivity: shows one WebView and builds the Bridge on it with the
 * plugins registered before onCreate, handing the activity's lifecycle, results and state on.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Extends plain Activity, whereas Capacitor's BridgeActivity extends AppCompatActivity, so
 * AppCompat themes and APIs are not available here.
 */
public class BridgeActivity extends Activity {
    protected Bridge bridge;
    protected final Bridge.Builder bridgeBuilder = new Bridge.Builder(this);

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        bridgeBuilder.addPlugin(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridgeBuilder.setInstanceState(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setId(com.getcapacitor.android.R.id.webview);
        setContentView(webView);
        load();
    }

    protected void load() {
        bridge = bridgeBuilder.create((WebView) findViewById(com.getcapacitor.android.R.id.webview));
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (bridge == null || !bridge.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (bridge == null || !bridge.onRequestPermissionsResult(requestCode)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (bridge != null) bridge.saveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        if (bridge != null) bridge.onDestroy();
        super.onDestroy();
    }
}
