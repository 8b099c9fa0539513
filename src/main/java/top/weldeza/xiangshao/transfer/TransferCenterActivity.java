package top.weldeza.xiangshao.transfer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import top.weldeza.xiangshao.account.AccountRuntime;
import top.weldeza.xiangshao.account.DeviceApprovalActivity;
import top.weldeza.xiangshao.account.TransferAccess;

/**
 * 名单与记录: the transfer screens for one approved computer, named by the "approvalRequestId"
 * extra, which each screen it opens reads again. Here the phone gets the computer's current task
 * (class session, rule and roster) into the outbox, sees its queue counts, and sends the pending
 * records to the computer at the typed address (prefilled with the one that last answered).
 */
public final class TransferCenterActivity extends Activity {
    interface Step { String run(TransferAccess access, TransferOutbox outbox, String address) throws Exception; }

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AccountRuntime runtime;
    private String requestId;
    private EditText endpoint;
    private TextView status;
    private TextView queue;
    private volatile boolean busy;
    private volatile boolean destroyed;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setTitle("名单与记录");
        runtime = AccountRuntime.forApplication(getApplicationContext());
        requestId = getIntent().getStringExtra("approvalRequestId");
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int dp16 = TransferUi.dp(this, 16.0F); root.setPadding(dp16, dp16, dp16, dp16);
        scroll.setBackgroundColor(TransferUi.PAGE_BG); root.setBackgroundColor(TransferUi.PAGE_BG);
        TextView title = new TextView(this); title.setText("名单与记录"); TransferUi.title(title, this); root.addView(title);
        if (requestId == null) {
            TextView note = new TextView(this); note.setText("设备授权已失效，请返回我的设备重新确认。");
            TransferUi.note(note, this); root.addView(note);
        } else {
            TextView note = new TextView(this); note.setText("请先在电脑打开接收，获取当前电脑名单后再录入。记录先在本机加密保存，点“发送当前任务记录”送到电脑。"); TransferUi.note(note, this); root.addView(note);
            endpoint = new EditText(this); endpoint.setHint("电脑地址，如 http://192.168.1.8:8790"); endpoint.setSingleLine(true); endpoint.setTag("center-endpoint"); TransferUi.field(endpoint, this); root.addView(endpoint);
            status = new TextView(this); status.setTag("center-status"); TransferUi.note(status, this); root.addView(status);
            queue = new TextView(this); queue.setTag("center-queue"); TransferUi.note(queue, this); root.addView(queue);
            Button roster = new Button(this); roster.setText("获取当前电脑名单"); TransferUi.primaryButton(roster, this); root.addView(roster);
            Button send = new Button(this); send.setText("发送当前任务记录"); TransferUi.ghostButton(send, this); root.addView(send);
            roster.setOnClickListener(v -> run(requestId, true, this::fetchRoster));
            send.setOnClickListener(v -> run(requestId, true, this::sendRecords));
            entry(root, "体测成绩录入", MeasuredEntryTransferActivity.class, requestId);
            entry(root, "训练考勤", TrainingAttendanceTransferActivity.class, requestId);
            entry(root, "赛事名次", MatchPlacementTransferActivity.class, requestId);
            entry(root, "携带其他电脑的记录", TransferRelayActivity.class, requestId);
            entry(root, "找回电脑缺失的任务", TaskRecoveryActivity.class, requestId);
        }
        Button back = new Button(this); back.setText("返回"); back.setOnClickListener(v -> finish());
        root.addView(back);
        scroll.addView(root); setContentView(scroll);
    }

    /** Shows the current queue counts each time the centre comes back to the front. */
    @Override
    protected void onResume() {
        super.onResume();
        if (requestId != null) run(requestId, false, (access, outbox, address) -> null);
    }

    /** A button that opens screen for the same computer. */
    private void entry(LinearLayout root, String label, Class<? extends Activity> screen, String requestId) {
        Button open = new Button(this); open.setText(label);
        open.setOnClickListener(v -> startActivity(new Intent(this, screen).putExtra("approvalRequestId", requestId)));
        root.addView(open);
    }

    /** Saves the computer's current task as this phone's roster for it. */
    private String fetchRoster(TransferAccess access, TransferOutbox outbox, String address) throws Exception {
        StudentTransferClient client = new StudentTransferClient(runtime.transferIdentity(), access, address);
        JSONObject manifest = client.currentTask(client.handshake());
        if (manifest == null) return "电脑还没有打开任务。请先在电脑上打开当前任务，再获取名单。";
        outbox.saveManifest(manifest);
        return "已获取当前电脑名单（" + manifest.getJSONArray("roster").length() + " 名学生）。";
    }

    /** Sends the pending batches to the computer at address and shows its receipts or the notice. */
    private String sendRecords(TransferAccess access, TransferOutbox outbox, String address) throws Exception {
        if (outbox.pending().isEmpty()) return "没有待发送的记录。";
        int kept = outbox.businessReceipts().length();
        String notice = TransferPendingResume.run(outbox, access, runtime.transferIdentity(),
                Collections.singletonList(address));
        return notice != null ? notice
                : "已发送当前任务记录，电脑已回执 " + (outbox.businessReceipts().length() - kept) + " 条。";
    }

    /**
     * Runs step on the worker with a fresh access to the computer and its outbox (and, when
     * withAddress, the typed address), then shows its message, the queue counts and the address.
     */
    private void run(String requestId, boolean withAddress, Step step) {
        if (busy) return;
        String typed = endpoint.getText().toString().trim();
        String address;
        try { address = withAddress ? TransferEndpoint.parse(typed) : null; }
        catch (Exception invalidEndpoint) { status.setText("地址不正确。"); return; }
        busy = true;
        if (withAddress) status.setText("正在连接电脑…");
        worker.execute(() -> {
            String message, counts = null, known = null;
            TransferAccess access = null;
            TransferOutbox outbox = null;
            try {
                access = runtime.transferAccessForRequest(requestId);
                outbox = TransferOutbox.open(getApplicationContext(), access);
                message = step.run(access, outbox, address);
                List<String> found = TransferDiscovery.find(access);
                known = found.isEmpty() ? null : found.get(0);
            } catch (Exception failed) {
                message = reason(failed, access);
            }
            if (outbox != null) {
                try {
                    counts = DeviceApprovalActivity.queueLine(outbox.counts());
                } catch (Exception lapsed) {
                    // The last counts stay shown.
                }
            }
            String shown = message, line = counts, prefill = known;
            runOnUiThread(() -> {
                busy = false;
                if (destroyed) return;
                if (shown != null) status.setText(shown);
                if (line != null) queue.setText(line);
                if (prefill != null && endpoint.getText().toString().trim().isEmpty()) endpoint.setText(prefill);
            });
        });
    }

    /** What the user reads for a failed step; a lapsed access says so before anything else. */
    private static String reason(Exception failed, TransferAccess access) {
        try {
            if (access == null) throw failed;
            access.check();
        } catch (Exception lapsed) {
            return "设备授权已失效，请返回我的设备重新确认。";
        }
        String code = String.valueOf(failed.getMessage());
        if (code.equals("TRANSFER_DESKTOP_UNREACHABLE") || code.equals("TRANSFER_DESKTOP_NOT_FOUND")) {
            return "连不上这台电脑。请确认电脑已打开接收、与手机在同一网络，且地址正确。本机记录已保留。";
        }
        if (code.startsWith("TRANSFER_DESKTOP_REFUSED")) return "电脑拒绝了本机连接，请在电脑上核对设备授权后重试。本机记录已保留。";
        return "未能完成，本机名单和记录已保留，请重试。";
    }

    @Override protected void onDestroy() { destroyed = true; worker.shutdownNow(); super.onDestroy(); }
}
