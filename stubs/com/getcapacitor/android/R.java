/* Stand-in for the resource ids of Capacitor's Android library: the id of the bridge's WebView. */
package com.getcapacitor.android;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int webview = 0x7f080000;
    }
}
