/*
 * Runs a draft save once typing has paused: each schedule restarts the delay on the main thread,
 * and cancel drops a save that has not run yet.
 */
package top.weldeza.xiangshao.transfer;

import android.os.Handler;
import android.os.Looper;

final class DraftDebouncer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long delayMs;
    private final Runnable action;

    DraftDebouncer(long delayMs, Runnable action) {
        this.delayMs = delayMs;
        this.action = action;
    }

    void schedule() {
        handler.removeCallbacks(action);
        handler.postDelayed(action, delayMs);
    }

    void cancel() {
        handler.removeCallbacks(action);
    }
}
