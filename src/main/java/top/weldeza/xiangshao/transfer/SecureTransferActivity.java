/*
 * Base of the transfer entry screens for one approved computer, named by the "approvalRequestId"
 * extra. Off the main thread it resolves the computer's TransferAccess, holds a request lease on
 * it, and opens its outbox and draft store; it then hands the current task manifest and the
 * pending batches (and, for screens that need them, the delivered batches and business receipts)
 * to the screen on the main thread. Records a screen saves go into the outbox as one pending
 * batch; a correction is a new record revising a delivered one. Entry controls stay disabled while
 * loading or saving. When the access lapses or the screen is destroyed, the student data is
 * cleared and entry stays closed.
 */
package top.weldeza.xiangshao.transfer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import top.weldeza.xiangshao.account.AccountRuntime;
import top.weldeza.xiangshao.account.TransferAccess;

public abstract class SecureTransferActivity extends Activity {
    interface Work { void run() throws Exception; }

    interface Loaded { void loaded(JSONObject manifest, List<TransferOutbox.PendingBatch> pending) throws Exception; }

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<View> entryControls = new ArrayList<>();
    private TransferOutbox outbox;
    private TransferDraftStore drafts;
    private AutoCloseable lease;
    private TextView message;
    private List<TransferOutbox.PendingBatch> delivered = Collections.emptyList();
    private JSONObject receipts = new JSONObject();
    private boolean entryEnabled;
    /** Set on destroy or when the access lapses; nothing posted afterwards reaches the screen. */
    private volatile boolean closed;

    /** The item of the records this screen sends, or null when it sends several. */
    protected String recordItem() { return null; }

    /** Whether loadQueue also reads the delivered batches and their business receipts. */
    protected boolean needsDeliveredHistory() { return false; }

    /** Forgets every student's data the screen holds. */
    protected abstract void clearStudentData();

    protected TransferDraftStore drafts() { return drafts; }

    protected List<TransferOutbox.PendingBatch> deliveredHistory() { return delivered; }

    protected boolean hasBusinessReceipt(String recordId) { return receipts.has(recordId); }

    protected boolean canEditEntries() { return entryEnabled; }

    protected void registerEntryControl(View control) {
        entryControls.add(control);
        control.setEnabled(entryEnabled);
    }

    protected void setEntryEnabled(boolean enabled) {
        entryEnabled = enabled && !closed;
        for (View control : entryControls) control.setEnabled(entryEnabled);
    }

    /** Runs work on the screen's worker, then then on the main thread, also when work failed. */
    protected void onWorker(Work work, Runnable then) {
        worker.execute(() -> {
            try {
                work.run();
            } catch (Exception ignored) {
            }
            ui.post(() -> { if (!closed) then.run(); });
        });
    }

    /** Loads for an entry screen, which opens entry itself once its draft is recovered. */
    protected void loadRecoveryQueue(LinearLayout rows, TextView status, Button action, Loaded loaded) {
        load(status, action, loaded, false);
    }

    /** Loads for a screen whose action is open as soon as the queue is shown. */
    protected void loadQueue(LinearLayout rows, TextView status, Button action, Loaded loaded) {
        load(status, action, loaded, true);
    }

    private void load(TextView status, Button action, Loaded loaded, boolean openAfter) {
        message = status;
        registerEntryControl(action);
        setEntryEnabled(false);
        status.setText("正在读取本机加密保存的名单与记录…");
        String requestId = getIntent().getStringExtra("approvalRequestId");
        worker.execute(() -> {
            try {
                if (requestId == null) throw new IllegalStateException("APPROVAL_REQUEST_REQUIRED");
                TransferAccess access = AccountRuntime.forApplication(this).transferAccessForRequest(requestId);
                AutoCloseable held = access.beginRequest(() -> ui.post(this::lapse));
                TransferOutbox box = TransferOutbox.open(getApplicationContext(), access);
                TransferDraftStore store = TransferDraftStore.open(getApplicationContext(), access);
                JSONObject manifest = box.manifest();
                List<TransferOutbox.PendingBatch> pending = box.pending();
                List<TransferOutbox.PendingBatch> sent = needsDeliveredHistory() ? box.delivered() : Collections.emptyList();
                JSONObject confirmed = needsDeliveredHistory() ? box.businessReceipts() : new JSONObject();
                ui.post(() -> {
                    if (closed) { closeQuietly(held); return; }
                    lease = held; outbox = box; drafts = store; delivered = sent; receipts = confirmed;
                    if (manifest == null) {
                        status.setText("本机还没有这台电脑的名单。请先在“名单与记录”获取当前电脑名单。");
                        return;
                    }
                    try {
                        loaded.loaded(manifest, pending);
                        if (openAfter) setEntryEnabled(true);
                    } catch (Exception e) {
                        status.setText("本机名单或记录暂时无法核对，请重新打开本页。");
                    }
                });
            } catch (Exception e) {
                ui.post(() -> { if (!closed) status.setText("设备授权已失效或本机记录无法读取，请返回我的设备重新确认。"); });
            }
        });
    }

    /**
     * Queues records as one pending batch. On the worker: writeDraft first keeps the draft with
     * the records' receipts, then the records are queued, then complete trims the draft; on the
     * main thread clearInputs runs and done is shown. A failure keeps the inputs.
     */
    protected void saveRecoverableRecords(JSONArray records, String done, Work writeDraft, Work clearInputs,
                                          Work complete) {
        TransferOutbox box = outbox;
        boolean[] queued = new boolean[1];
        setEntryEnabled(false);
        onWorker(() -> {
            writeDraft.run();
            box.enqueue(records);
            queued[0] = true;
            complete.run();
        }, () -> {
            if (queued[0]) {
                try {
                    clearInputs.run();
                } catch (Exception ignored) {
                }
                message.setText(done);
            } else {
                message.setText("保存失败，请重试；已填内容未丢失。");
            }
            setEntryEnabled(true);
        });
    }

    /**
     * Queues a correction of a delivered record: a new record with the same student and item, the
     * corrected value, the time of the correction and revisionOf naming the record it corrects.
     */
    protected void saveCorrection(String recordId, double value, Runnable saved) throws Exception {
        JSONObject original = null;
        for (TransferOutbox.PendingBatch batch : delivered) {
            for (int i = 0; i < batch.records.length(); i++) {
                if (recordId.equals(batch.records.getJSONObject(i).getString("recordId"))) original = batch.records.getJSONObject(i);
            }
        }
        if (original == null || !valid(original.getString("item"), value)) throw new IllegalArgumentException("CORRECTION_INVALID");
        JSONObject correction = new JSONObject(original.toString()).put("recordId", UUID.randomUUID().toString())
                .put("value", value).put("takenAt", System.currentTimeMillis()).put("revisionOf", recordId);
        TransferOutbox box = outbox;
        boolean[] queued = new boolean[1];
        setEntryEnabled(false);
        onWorker(() -> { box.enqueue(new JSONArray().put(correction)); queued[0] = true; }, () -> {
            if (queued[0]) { saved.run(); message.setText("更正已记入待发送，原记录保留；仍需发送并由电脑确认。"); }
            else message.setText("更正未保存，请核对数值和设备授权后重试。");
            setEntryEnabled(true);
        });
    }

    /** The value ranges that the entry screens check before a record is made. */
    private static boolean valid(String item, double value) {
        if ("class_points".equals(item)) return value == Math.rint(value) && value != 0 && Math.abs(value) <= 1000;
        if ("match_placement".equals(item)) return value == Math.rint(value) && value >= 1 && value <= 999;
        if ("status".equals(BusinessRecordValue.unit(item))) return value == Math.rint(value) && value >= 1 && value <= 4;
        return MeasuredEntryValue.valid(item, value);
    }

    private void lapse() {
        if (closed) return;
        closed = true;
        clearStudentData();
        for (View control : entryControls) control.setEnabled(false);
        if (message != null) message.setText("设备授权已失效，已清除本页学生资料。请返回我的设备重新确认。");
    }

    /** Work already queued, such as the draft save of onPause, still runs; nothing reaches the screen. */
    @Override
    protected void onDestroy() {
        closed = true;
        worker.shutdown();
        closeQuietly(lease);
        super.onDestroy();
    }

    private static void closeQuietly(AutoCloseable held) {
        try { if (held != null) held.close(); } catch (Exception ignored) { }
    }
}
