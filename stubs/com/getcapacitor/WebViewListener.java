/* Stand-in for Capacitor's WebView listener: told when the bridge's WebView starts a page. */
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {
    public void onPageStarted(WebView webView) {
    }
}
