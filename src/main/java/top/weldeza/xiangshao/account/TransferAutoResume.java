/*
 * Runs a job on an executor, at most one run at a time and only while active, online and free of
 * holds, and reruns it whenever a request arrived in the meantime. All state is guarded by this
 * object's lock. Each start bumps revision and keeps the new value as a token. cancel bumps
 * revision again and closes the running Scope, so a run reports status only if no cancel,
 * deactivation or hold came after it started. hold cancels the current run and waits for it to
 * end, and release lets a new run start.
 */
package top.weldeza.xiangshao.account;

import java.util.concurrent.Executor;

/** Runs the background transfer job while active and online, pausing while foreground holds are taken. */
final class TransferAutoResume {
    private final Executor executor;
    private final Job job;
    private final Listener listener;
    /**
     * requested marks that a run is owed. running is true from schedule until the run's completion
     * block.
     */
    private boolean active, network = true, requested, running;
    private long revision;
    private int holds;
    private Scope scope;

    interface Job { String run(Scope scope) throws Exception; }

    interface Listener { void status(long revision, String message); }

    TransferAutoResume(Executor executor, Job job, Listener listener) {
        this.executor = executor;
        this.job = job;
        this.listener = listener;
    }

    synchronized void setActive(boolean value) {
        if (active == value) return;
        active = value;
        if (value) {
            requested = true;
            schedule();
        } else {
            cancel();
        }
    }

    synchronized void setNetwork(boolean value) {
        if (network == value) return;
        network = value;
        if (value) {
            requested = true;
            schedule();
        } else {
            requested = true;
            cancel();
        }
    }

    /**
     * Unlike setNetwork, this restarts the run even when the value is unchanged. While offline,
     * the request waits for the network to return.
     */
    synchronized void networkChanged(boolean value) {
        network = value;
        requested = true;
        cancel();
        schedule();
    }

    synchronized void hold() throws InterruptedException {
        holds++;
        // A run cut short by the hold is owed again once the hold is released.
        if (running) requested = true;
        cancel();
        try {
            while (running) wait();
        } catch (InterruptedException interrupted) {
            // An interrupted hold is undone so the hold count stays balanced.
            holds--;
            schedule();
            throw interrupted;
        }
    }

    synchronized void release(boolean due) {
        if (holds <= 0) throw new IllegalStateException("AUTO_RESUME_UNBALANCED");
        holds--;
        // due asks for a run after release even if no run was cut short.
        requested |= due;
        schedule();
    }

    synchronized boolean current(long token) {
        return active && revision == token && holds == 0;
    }

    private void cancel() {
        revision++;
        if (scope != null) scope.close();
    }

    /**
     * A call made while a run is in progress only leaves requested set; the completion block calls
     * schedule again. Example: setActive(true) starts a run with token 1, and setActive(false)
     * moves revision to 2 and closes its scope. When that run ends, current(1) is false, so no
     * status is sent.
     */
    private void schedule() {
        if (!active || !network || holds != 0 || running || !requested) return;
        requested = false;
        running = true;
        Scope current = scope = new Scope();
        long token = ++revision;
        executor.execute(() -> {
            String message = "自动连接未完成，本机记录已保留。可在电脑连接中查看并重试。";
            try {
                current.check();
                // A null message from the job suppresses the status report.
                message = job.run(current);
            } catch (Exception ruleFailed) {
                // Keep the default message on failure.
            } finally {
                current.close();
            }
            synchronized (this) {
                running = false;
                scope = null;
                // The listener is called while this lock is held, and notifyAll wakes any hold
                // waiting for the run to end.
                if (message != null && current(token)) listener.status(token, message);
                notifyAll();
                schedule();
            }
        });
    }

    /**
     * Cancellation flag for one run, plus the TransferAccess attached to it, which closing the
     * scope also closes.
     */
    static final class Scope implements AutoCloseable {
        private boolean cancelled;
        private TransferAccess access;

        synchronized void check() throws Exception {
            if (cancelled) throw new Exception("AUTO_RESUME_CANCELLED");
        }

        /**
         * A candidate that arrives after cancellation is closed, and the call throws
         * AUTO_RESUME_CANCELLED, so it is never kept.
         */
        synchronized void attach(TransferAccess candidate) throws Exception {
            if (cancelled) {
                candidate.close();
                check();
            }
            access = candidate;
        }

        synchronized void detach() {
            if (access != null) access.close();
            access = null;
        }

        @Override public synchronized void close() {
            cancelled = true;
            detach();
        }
    }
}
