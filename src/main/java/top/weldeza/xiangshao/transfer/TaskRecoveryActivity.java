/*
 * Lets the user pick a locally saved task snapshot and send its roster manifest to a desktop,
 * where it still needs manual checking. onCreate builds the page in code, then queues initialize
 * on a single-thread worker; initialize resolves access, registers a revocation callback and loads
 * the snapshots, then adds one button per task. Tapping a row calls select, which shows the
 * roster; offer copies the selection and, on the worker, finds a desktop, does a handshake and
 * sends the manifest. The volatile flags busy, invalid and destroyed gate every UI update posted
 * back from the worker, and lifecycleLock guards handing off the registration.
 */
package top.weldeza.xiangshao.transfer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import top.weldeza.xiangshao.account.AccountRuntime;
import top.weldeza.xiangshao.account.TransferAccess;

public final class TaskRecoveryActivity extends Activity {
    private AccountRuntime runtime;
    /**
     * A single thread runs the load and each send one at a time, in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Guards registration between the worker, which stores it, and the UI thread, which closes it,
     * so a registration obtained after teardown is never left stored.
     */
    private final Object lifecycleLock = new Object();
    private EditText endpoint;
    private TextView status;
    private LinearLayout list;
    private TextView roster;
    /**
     * Starts as an empty array so later reads never see null before the load finishes or after
     * invalidate.
     */
    private JSONArray snapshots = new JSONArray();
    private JSONObject selected;
    /**
     * The worker thread and the UI thread both read these flags: busy while a send runs, invalid
     * once authorization or loading fails, destroyed after onDestroy.
     */
    private volatile boolean busy;
    private volatile boolean destroyed;
    private volatile boolean invalid;
    private TransferAccess access;
    /**
     * Returned by beginRequest and released only through closeRegistration.
     */
    private AutoCloseable registration;
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setTitle("找回电脑缺失的任务");
        runtime = AccountRuntime.forApplication(getApplicationContext());
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int dp16 = TransferUi.dp(this, 16.0F); root.setPadding(dp16, dp16, dp16, dp16);
        scroll.setBackgroundColor(TransferUi.PAGE_BG); root.setBackgroundColor(TransferUi.PAGE_BG);
        TextView title = new TextView(this); title.setText("找回电脑缺失的任务"); TransferUi.title(title, this); root.addView(title);
        TextView note = new TextView(this); note.setText("请先在电脑点“开启任务恢复连接”。这里仅发送本机加密保存的原任务名单和规则，电脑收到后仍需老师人工核对确认。原记录、批次和回执不会改变。地址不会保存。"); TransferUi.note(note, this); root.addView(note);
        endpoint = new EditText(this); endpoint.setHint("留空自动查找，或填写电脑地址"); endpoint.setSingleLine(true); endpoint.setTag("recovery-endpoint"); TransferUi.field(endpoint, this); root.addView(endpoint);
        status = new TextView(this); status.setTag("recovery-status"); TransferUi.note(status, this); root.addView(status);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setTag("recovery-tasks"); root.addView(list);
        roster = new TextView(this); roster.setTag("recovery-roster"); TransferUi.note(roster, this); root.addView(roster);
        Button send = new Button(this); send.setText("发送此任务供电脑核对"); send.setTag("recovery-send"); TransferUi.primaryButton(send, this); root.addView(send);
        Button back = new Button(this); back.setText("返回"); back.setOnClickListener(v -> finish()); root.addView(back);
        send.setOnClickListener(v -> offer());
        // Send stays off until select accepts a task.
        scroll.addView(root); setContentView(scroll); send.setEnabled(false);
        // Without the approval request id the page is invalidated at once and no worker task is
        // queued.
        String requestId = getIntent() == null ? null : getIntent().getStringExtra("approvalRequestId");
        if (requestId == null) {
            invalidate("设备授权已失效，请返回我的设备重新确认。");
            return;
        }
        worker.execute(() -> initialize(requestId));
    }

    /** Resolves the transfer access and loads the saved task snapshots away from the UI thread. */
    private void initialize(String requestId) {
        try {
            TransferAccess resolvedAccess = runtime.transferAccessForRequest(requestId);
            // The callback may fire later from another thread, so invalidate is posted to the UI
            // thread.
            AutoCloseable ready = resolvedAccess.beginRequest(() -> runOnUiThread(
                    () -> invalidate("设备授权已失效，任务恢复已取消。")));
            synchronized (lifecycleLock) {
                // If teardown already ran, closeRegistration found nothing to close, so the fresh
                // registration must be closed here or it would stay open.
                if (destroyed || invalid) {
                    try { ready.close(); } catch (Exception ignored) {}
                    return;
                }
                access = resolvedAccess;
                registration = ready;
            }
            JSONArray loaded = TransferOutbox.open(
                    getApplicationContext(), resolvedAccess).savedTaskSnapshots();
            runOnUiThread(() -> {
                // Checked again because invalidation can happen while snapshots are loading.
                if (invalid || destroyed) return;
                snapshots = loaded;
                status.setText(loaded.length() == 0
                        ? "没有可恢复的原任务快照。请先在手机获取过电脑名单，并确认其中包含规则包。"
                        : "请选择要交给电脑核对的原任务。");
                for (int index = 0; index < snapshots.length(); index++) {
                    // A malformed entry is skipped, but the index still advances, so each tag and
                    // selectedIndex match the entry's position in snapshots.
                    try {
                        JSONObject task = snapshots.getJSONObject(index).getJSONObject("task");
                        Button item = new Button(this);
                        item.setTag("recovery-task-" + index);
                        String taskIdentity = task.getString("classSessionId");
                        // Only the last 8 characters are shown, so a 20-character id shows
                        // characters 13 to 20.
                        if (taskIdentity.length() > 8) {
                            taskIdentity = taskIdentity.substring(taskIdentity.length() - 8);
                        }
                        item.setText("任务 " + taskIdentity + " · "
                                + snapshots.getJSONObject(index).getJSONObject("manifest")
                                .getJSONArray("roster").length() + "人");
                        final int selectedIndex = index;
                        item.setOnClickListener(clicked -> {
                            // Taps are ignored while a send is running or after invalidation.
                            if (busy || invalid) return;
                            select(selectedIndex);
                        });
                        list.addView(item);
                    } catch (Exception ignored) {}
                }
            });
        } catch (Exception checkFailed) {
            runOnUiThread(() -> invalidate("本机任务快照读取失败，原记录仍保留。"));
        }
    }

    private void select(int index) {
        try {
            selected = snapshots.getJSONObject(index);
            JSONObject manifest = selected.getJSONObject("manifest");
            JSONArray names = manifest.getJSONArray("roster");
            // A manifest carrying either analysis-context key is refused: the selection is cleared
            // and send stays disabled.
            if (manifest.has("analysisContextRef") || manifest.has("analysisContext")) {
                selected = null;
                roster.setText("");
                setSendEnabled(false);
                status.setText("这份任务绑定了体测批次，当前版本尚不支持将它恢复到电脑。原任务和成绩仍保留，请勿按普通任务重新导入。");
                return;
            }
            StringBuilder labels = new StringBuilder("供电脑核对的名单（" + names.length() + "人）：");
            for (int i = 0; i < names.length(); i++) labels.append("\n")
                    .append(names.getJSONObject(i).getString("name"));
            roster.setText(labels.toString());
            // Send is enabled only if the page is still authorized and no send is running.
            setSendEnabled(!invalid && !busy);
            status.setText("已选择原任务，发送后等待电脑人工核对。");
        } catch (Exception invalidSnapshot) {
            // A missing key or a roster entry without a name ends up here, and like a refused
            // manifest it clears the selection.
            selected = null; roster.setText(""); setSendEnabled(false);
            status.setText("任务快照无效，不能发送。");
        }
    }

    private void offer() {
        if (selected == null || access == null || invalid || busy) return;
        // Kept in a local because invalidate can null the field while the worker is running.
        TransferAccess currentAccess = access;
        JSONObject localSelection;
        // The string round trip gives the worker its own copy, unaffected by later select calls.
        try { localSelection = new JSONObject(selected.toString()); }
        catch (Exception invalidSelection) { status.setText("任务快照无效，不能发送。"); return; }
        // An empty field means discovery; a typed address that fails to parse stops the send
        // before busy is set.
        String manual = endpoint.getText().toString().trim();
        String explicitEndpoint;
        try { explicitEndpoint = manual.isEmpty() ? null : TransferEndpoint.parse(manual); }
        catch (Exception invalidEndpoint) { status.setText("地址不正确。"); return; }
        // busy is set before queuing, so repeated taps return early at the guard above.
        busy = true; setSendEnabled(false); status.setText("正在发送，等待电脑核对…");
        worker.execute(() -> {
            try {
                List<String> candidates = explicitEndpoint == null
                        ? TransferDiscovery.find(currentAccess)
                        : Collections.singletonList(explicitEndpoint);
                StudentTransferClient client = null;
                StudentTransferClient.Session session = null;
                for (String candidate : candidates) {
                    // Access is checked before each candidate; if check throws, the loop ends in
                    // the outer catch.
                    currentAccess.check();
                    try {
                        StudentTransferClient next = new StudentTransferClient(
                                runtime.transferIdentity(), currentAccess, candidate);
                        session = next.handshake();
                        client = next;
                        break;
                    } catch (Exception candidateFailed) {
                        currentAccess.check();
                        // An explicit address fails straight away, while discovered candidates are
                        // tried in turn until the first handshake succeeds.
                        if (explicitEndpoint != null) throw candidateFailed;
                    }
                }
                // Reached when discovery returned nothing or every handshake failed.
                if (client == null || session == null) throw new Exception("TRANSFER_DESKTOP_NOT_FOUND");
                client.offerTaskRecovery(session, localSelection.getJSONObject("manifest"));
                currentAccess.check();
                runOnUiThread(() -> {
                    if (!destroyed && !invalid) status.setText(
                            "已发送，等待电脑核对确认；原记录、批次和回执未改变。");
                });
            } catch (Exception failed) {
                try {
                    // A passing check means an ordinary failure the user can retry; a throwing
                    // check means authorization was lost, so the page is invalidated.
                    currentAccess.check();
                    runOnUiThread(() -> { if (!destroyed && !invalid)
                            status.setText("任务恢复发送失败，原记录和本机快照仍保留，请重试。"); });
                } catch (Exception stale) {
                    runOnUiThread(() -> invalidate("设备授权已失效，任务恢复已取消。"));
                }
            } finally {
                // Always cleared, and send is re-enabled only if a task is still selected.
                busy = false;
                runOnUiThread(() -> { if (!destroyed && !invalid) setSendEnabled(selected != null); });
            }
        });
    }

    private void setSendEnabled(boolean enabled) {
        // No field holds the send button, so it is found by its tag.
        View sendView = findViewById(android.R.id.content).findViewWithTag("recovery-send");
        if (sendView != null) {
            sendView.setEnabled(enabled);
        }
        // Task rows stay clickable only while idle and still authorized.
        if (list != null) {
            for (int itemIndex = 0; itemIndex < list.getChildCount(); itemIndex++) {
                // Rows follow the flags rather than the argument, so a select call never
                // re-enables them during a send.
                list.getChildAt(itemIndex).setEnabled(!busy && !invalid && !destroyed);
            }
        }
    }

    /** Drops the snapshots, selection and access, disables the page and releases the registration. */
    private void invalidate(String message) {
        invalid = true;
        selected = null;
        snapshots = new JSONArray();
        // With access null, offer returns early even if a stale selection survives.
        access = null;
        setSendEnabled(false);
        if (status != null) status.setText(message);
        if (list != null) list.removeAllViews();
        if (roster != null) roster.setText("");
        if (endpoint != null) endpoint.setEnabled(false);
        closeRegistration();
    }

    private void closeRegistration() {
        synchronized (lifecycleLock) {
            if (registration != null) {
                // Close errors are ignored, and nulling the field makes later calls do nothing.
                try { registration.close(); } catch (Exception ignored) {}
            }
            registration = null;
        }
    }

    /**
     * Roster names and task rows are hidden while paused, and are shown again on resume only if
     * the page is still valid.
     */
    @Override protected void onPause() { if (roster != null) roster.setVisibility(android.view.View.INVISIBLE); if (list != null) list.setVisibility(android.view.View.INVISIBLE); super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (!invalid && roster != null) roster.setVisibility(android.view.View.VISIBLE); if (!invalid && list != null) list.setVisibility(android.view.View.VISIBLE); }
    @Override protected void onDestroy() {
        // The flags are set first so any UI updates the worker has already posted skip their work.
        destroyed = true; invalid = true;
        // Release the access registration before stopping the worker.
        closeRegistration();
        // shutdownNow interrupts a running load or send and drops queued ones.
        worker.shutdownNow(); super.onDestroy();
    }
}
