/*
 * Consumes only the first key-down of volume up or volume down. This happens only when all three
 * caller flags are true and no blocking probe result was recorded in the last second. Probe
 * results arrive as strings, are trimmed and unquoted, and are stored with their time in volatile
 * fields that shouldConsumeKeyDown reads. onArmed and reset both clear them.
 */
package top.weldeza.xiangshao.account;

import android.view.KeyEvent;

/**
 * Decides whether a volume key-down may be consumed, using a short-lived
 * cache of the last probe result.
 */
public final class VolumeKeyDispatcher {
    /**
     * A result that starts with this prefix blocks consumption while cached, whatever follows it.
     */
    public static final String PROBE_BLOCKED_PREFIX = "blocked:";

    public static final String PROBE_NO_HANDLER = "no-handler";

    public static final String PROBE_HANDLED = "handled";

    public static final String PROBE_ERROR = "error";

    public static final String PROBE_START_FAILED = "start-failed";

    private static final long CACHE_TTL_MS = 1000L;

    private volatile String lastProbeResult;

    private volatile long lastProbeAtMs;

    public boolean shouldConsumeKeyDown(int keyCode, int repeatCount,
            boolean xiangshaoEnabled, boolean webViewReady, boolean protocolGateOpen,
            long nowMs) {
        if (!isVolumeKeyCode(keyCode)) return false;
        // Auto-repeat events while the key is held down are never consumed.
        if (repeatCount > 0) return false;
        if (!xiangshaoEnabled) return false;
        if (!webViewReady) return false;
        if (!protocolGateOpen) return false;
        if (isCachedBlocked(nowMs)) return false;
        return true;
    }

    public void onProbeResult(String result) {
        onProbeResultAt(result, System.currentTimeMillis());
    }

    public void onProbeResultAt(String result, long nowMs) {
        if (result == null) return;
        // Example: a padded, quoted "handled" becomes handled. Only one pair of quotes is removed,
        // and no trim follows the removal.
        String normalized = result.trim();
        // Tolerate a pre-JSON-encoded caller by stripping matched outer quotes once.
        if (normalized.length() >= 2
                && normalized.charAt(0) == '"'
                && normalized.charAt(normalized.length() - 1) == '"') {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        lastProbeResult = normalized;
        lastProbeAtMs = nowMs;
    }

    /**
     * Clears the cached probe result so the next decision does not reuse it.
     */
    public void onArmed() {
        lastProbeResult = null;
        lastProbeAtMs = 0L;
    }

    public void reset() {
        lastProbeResult = null;
        lastProbeAtMs = 0L;
    }

    public String cachedProbeResult() {
        return lastProbeResult;
    }

    private boolean isCachedBlocked(long nowMs) {
        String result = lastProbeResult;
        if (result == null) return false;
        // Entries older than 1000 ms are ignored: a result recorded at 5000 still blocks at 6000
        // but not at 6001.
        if (nowMs - lastProbeAtMs > CACHE_TTL_MS) return false;
        // handled, and any result not listed here, never blocks.
        return result.startsWith(PROBE_BLOCKED_PREFIX)
                || PROBE_NO_HANDLER.equals(result)
                || PROBE_ERROR.equals(result)
                || PROBE_START_FAILED.equals(result);
    }

    private static boolean isVolumeKeyCode(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }
}
