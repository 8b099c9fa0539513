/*
 * Releases an object with the call its type needs: close for AutoCloseable, a shutdown that waits
 * for executors, and recycle or release for several platform types. Anything else, null included,
 * gets an IllegalArgumentException. shutdownExecutor can also be called on its own.
 */
package top.weldeza.xiangshao.account;

import android.content.ContentProviderClient;
import android.content.res.TypedArray;
import android.drm.DrmManagerClient;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/** Releases a resource according to its type; unknown types are rejected. */
public final class ResourceCloser {
    private ResourceCloser() {}

    public static void close(Object resource) throws Exception {
        // AutoCloseable is tested first, so the later branches are reached only by objects whose
        // runtime type does not implement it.
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();
        } else if (resource instanceof ExecutorService) {
            shutdownExecutor((ExecutorService) resource);
        } else if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();
        } else if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) resource).release();
        } else if (resource instanceof MediaDrm) {
            ((MediaDrm) resource).release();
        } else if (resource instanceof DrmManagerClient) {
            ((DrmManagerClient) resource).release();
        } else if (resource instanceof ContentProviderClient) {
            ((ContentProviderClient) resource).release();
        } else {
            rejectUnknown(resource);
        }
    }

    public static void shutdownExecutor(ExecutorService executor) {
        // Shutdown has no effect on the common pool, so waiting for it to end could go on
        // indefinitely; it is left running instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                && executor == ForkJoinPool.commonPool()) {
            return;
        }
        if (executor.isTerminated()) return;
        executor.shutdown();
        boolean interrupted = false;
        while (true) {
            try {
                // Waits in one-day slices until the executor has terminated.
                if (executor.awaitTermination(1L, TimeUnit.DAYS)) break;
            } catch (InterruptedException interrupt) {
                // The first interrupt escalates to shutdownNow. Waiting still continues, because
                // the method returns only after termination.
                if (!interrupted) {
                    interrupted = true;
                    executor.shutdownNow();
                }
            }
        }
        // Restores the interrupt status that was swallowed above.
        if (interrupted) Thread.currentThread().interrupt();
    }

    public static void rejectUnknown(Object resource) {
        throw new IllegalArgumentException();
    }
}
