/* Stand-in for androidx.webkit's reply proxy: what native code posts back to the page's object. */
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
