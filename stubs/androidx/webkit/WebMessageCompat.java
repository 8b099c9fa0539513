/* Stand-in for androidx.webkit's WebMessageCompat: a string message. */
package androidx.webkit;

public class WebMessageCompat {
    public static final int TYPE_STRING = 0;

    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    /**
     * Always the string type; library messages can also carry array buffers.
     */
    public int getType() {
        return TYPE_STRING;
    }

    public String getData() {
        return data;
    }
}
