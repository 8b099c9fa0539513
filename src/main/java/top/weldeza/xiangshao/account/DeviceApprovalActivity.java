/*
 * Android screen that lists computers asking to connect to this phone and lets the user approve,
 * reject or revoke them. refreshRequests gathers requests from four coordinator lists, merges them
 * by approval request id, adds each one's status JSON and optional outbox queue counts, then posts
 * the result to the main thread, where showRows rebuilds the list. The fields active, busy and
 * generation are shared by all background jobs: only one job runs at a time, and results that
 * arrive after a pause or a newer start are dropped. While any request is pending or
 * targetApproved, the poll runnable reloads the list every 4 seconds, and a rate-limit deadline
 * can push that reload later.
 */
package top.weldeza.xiangshao.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import top.weldeza.xiangshao.transfer.TransferCenterActivity;
import top.weldeza.xiangshao.transfer.TransferOutbox;

public final class DeviceApprovalActivity extends Activity {
    static final boolean NATIVE_TRANSFER_ENTRY_ENABLED = false;
    /**
     * All view updates and poll scheduling go through this main-looper handler, so background
     * lambdas never touch views directly.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so that removeCallbacks(poll) can cancel a scheduled reload before new
     * work starts or the screen pauses.
     */
    private final Runnable poll = this::refreshRequests;
    private AccountRuntime runtime;
    private LinearLayout rows;
    private TextView message;
    private TextView ownDevice;
    private Button refresh;
    /**
     * The approve or revoke dialog that is open, if any, so onPause can dismiss it.
     */
    private AlertDialog confirmation;
    /**
     * True only between onResume and onPause; background results and new work are ignored while it
     * is false.
     */
    private boolean active;
    /**
     * Set while a load, response or revoke is in flight; it blocks starting a second job and keeps
     * the refresh button disabled.
     */
    private boolean busy;
    /**
     * Bumped on every resume and pause; each job records the value it started with, and current()
     * rejects its result once the value has moved on.
     */
    private long generation;
    /**
     * Deadline on the SystemClock.elapsedRealtime clock before which polling must not hit the
     * coordinator; 0 means no limit, and a successful load resets it.
     */
    private long rateLimitedUntilElapsed;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setTitle("我的设备");
        runtime = AccountRuntime.forApplication(getApplicationContext());
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels; for example, a density of 2.0 gives 40 px of padding.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.addView(label("我的设备", 25));
        ownDevice = label("本机设备准备中…", 16);
        root.addView(ownDevice);
        root.addView(label(
                "核对电脑发来的连接请求。首次确认后，本机会保存授权；这里只确认设备，不发送学生资料。",
                16));
        message = label("正在检查设备状态…", 17);
        // A polite live region makes screen readers announce each status message that replaces the
        // previous one.
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(message);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        root.addView(rows);
        refresh = new Button(this);
        refresh.setText("刷新设备请求");
        refresh.setOnClickListener(v -> refreshRequests());
        root.addView(refresh);
        Button back = new Button(this);
        back.setText("返回教师账号");
        back.setOnClickListener(v -> finish());
        root.addView(back);
        scroll.addView(root);
        setContentView(scroll);
    }

    /**
     * Builds a plain text row; the 10 vertical padding is in raw pixels, not dp.
     */
    private TextView label(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setPadding(0, 10, 0, 10);
        return view;
    }

    @Override protected void onResume() {
        super.onResume();
        active = true;
        // A job started before the pause posts results that current() now rejects, so finishWork
        // never runs for it; resetting busy here keeps that orphaned job from blocking the new
        // refresh.
        generation++;
        busy = false;
        refreshRequests();
    }

    @Override protected void onPause() {
        active = false;
        generation++;
        // active is cleared first, so nothing triggered while the dialog is dismissed can start
        // new work, and any scheduled poll is dropped.
        ui.removeCallbacks(poll);
        if (confirmation != null) {
            confirmation.dismiss();
            confirmation = null;
        }
        super.onPause();
    }

    private void refreshRequests() {
        // Allows only one job in flight; a manual tap or a poll during a job does nothing.
        if (!active || busy) return;
        // Example: limited until 10000 ms, now 7000 ms, so wait is 3000 and the poll is
        // rescheduled 3 s out without marking the screen busy.
        long wait = rateLimitedUntilElapsed - SystemClock.elapsedRealtime();
        if (wait > 0) {
            ui.removeCallbacks(poll);
            ui.postDelayed(poll, wait);
            return;
        }
        // Captured before going off-thread; every UI post below checks it through current().
        long startedGeneration = generation;
        busy = true;
        refresh.setEnabled(false);
        ui.removeCallbacks(poll);
        try {
            // The coordinator calls, outbox reads and status queries all run on the runtime
            // executor, off the main thread.
            runtime.executor().execute(() -> {
                TargetDeviceApprovalCoordinator coordinator;
                String displayId;
                try {
                    coordinator = runtime.deviceApproval();
                    // A null coordinator means device approval is not available; the screen still
                    // tries to show this phone's display id and does not poll.
                    if (coordinator == null) {
                        String display = null;
                        try { display = runtime.deviceDisplayId(); }
                        catch (Exception ignored) { }
                        String finalDisplay = display;
                        ui.post(() -> {
                            if (!current(startedGeneration)) return;
                            ownDevice.setText(finalDisplay == null ? "请先关联教师账号"
                                    : "本机设备 " + finalDisplay);
                            message.setText("设备确认暂未开放，教师账号仍可正常使用。");
                            rows.removeAllViews(); finishWork(false);
                        });
                        return;
                    }
                    displayId = runtime.deviceDisplayId();
                } catch (Exception exception) {
                    // Failure to get the coordinator or the display id gives only the generic
                    // failure message, with no local records.
                    Log.w("DeviceApproval", "load failed: " + TargetDeviceApprovalCoordinator.diagnosticCode(exception));
                    showFailure(startedGeneration);
                    return;
                }
                try {
                    // Keyed by approval request id, so an id that appears in several lists keeps
                    // its first position, but the object from the last list wins. Example: an id
                    // that is both pending and verified is listed where the pending entry was,
                    // holding the verified request.
                    Map<String, TargetDeviceApprovalCoordinator.ApprovalRequest> unique =
                            new LinkedHashMap<>();
                    for (TargetDeviceApprovalCoordinator.ApprovalRequest request
                            : coordinator.listPending()) unique.put(request.approvalRequestId, request);
                    for (TargetDeviceApprovalCoordinator.ApprovalRequest request
                            : coordinator.listRememberedRequests())
                        unique.put(request.approvalRequestId, request);
                    for (TargetDeviceApprovalCoordinator.ApprovalRequest request
                            : coordinator.listVerifiedRequests())
                        unique.put(request.approvalRequestId, request);
                    for (TargetDeviceApprovalCoordinator.ApprovalRequest request
                            : coordinator.listRecoverableRequests()) unique.put(request.approvalRequestId, request);
                    final List<Row> displayRows = new ArrayList<>();
                    for (TargetDeviceApprovalCoordinator.ApprovalRequest request
                            : unique.values()) {
                        // Status is a JSON object per request; a failing call here jumps to the
                        // catch below, which falls back to locally saved records.
                        displayRows.add(new Row(request, coordinator.status(request.approvalRequestId)));
                    }
                    // Any row still pending or targetApproved turns on the 4-second poll so the
                    // screen follows the other side's progress.
                    boolean waiting = false;
                    for (Row row : displayRows) {
                        String remoteStatus = row.status.optString("status");
                        waiting |= "pending".equals(remoteStatus)
                                || "targetApproved".equals(remoteStatus);
                    }
                    // For each request, holds {pending, delivered, recheck} record counts from
                    // that request's own outbox. Example: delivered batches of 3 and 2 records,
                    // with the second flagged needsRecheck, give delivered 3 and recheck 2.
                    final Map<String, int[]> transferCounts = new LinkedHashMap<>();
                    for (TargetDeviceApprovalCoordinator.ApprovalRequest request
                            : unique.values()) {
                        try {
                            TransferAccess access = coordinator.transferAccessForRequest(
                                    request.approvalRequestId);
                            TransferOutbox outbox = TransferOutbox.open(
                                    getApplicationContext(), access);
                            transferCounts.put(request.approvalRequestId, outbox.counts());
                        } catch (Exception ignored) {
                            // Queue counts are optional; the device panel stays usable without them.
                        }
                    }
                    final boolean shouldPoll = waiting;
                    ui.post(() -> {
                        if (!current(startedGeneration)) return;
                        ownDevice.setText("本机设备 " + displayId);
                        // A full successful load clears any earlier rate-limit deadline.
                        rateLimitedUntilElapsed = 0;
                        showRows(displayRows, transferCounts);
                        finishWork(shouldPoll);
                    });
                } catch (Exception exception) {
                    try {
                        Log.w("DeviceApproval", "request list failed: " + TargetDeviceApprovalCoordinator.diagnosticCode(exception));
                        // Computed before the local reads so that a rate-limited server answer
                        // still sets a retry delay.
                        long backoff = backoffMs(exception);
                        // Collect local evidence before publishing any UI.
                        final java.util.ArrayList<TargetDeviceApprovalCoordinator.ApprovalRequest> local =
                                new java.util.ArrayList<>(coordinator.listVerifiedRequests());
                        local.addAll(coordinator.listRecoverableRequests());
                        String membershipFailure = membershipFailure(exception);
                        // Membership errors take priority over rate limiting and never schedule an
                        // automatic retry.
                        if (membershipFailure != null) {
                            showMembershipFailure(startedGeneration, membershipFailure, local, displayId);
                            return;
                        }
                        // Rate limiting shows local records and retries after the backoff;
                        // otherwise local records are shown if any exist, else the generic
                        // failure.
                        if (backoff > 0) showRateLimited(startedGeneration, backoff, local, displayId);
                        else if (local.isEmpty()) showFailure(startedGeneration);
                        else showSavedDevices(startedGeneration, local, displayId);
                    } catch (Exception failure) {
                        Log.w("DeviceApproval", "load failed: " + TargetDeviceApprovalCoordinator.diagnosticCode(failure));
                        showFailure(startedGeneration);
                    }
                }
            });
        } catch (RuntimeException exception) {
            // The executor can reject the task; busy was already set, and showFailure clears it
            // through finishWork.
            Log.w("DeviceApproval", "start failed: " + TargetDeviceApprovalCoordinator.diagnosticCode(exception));
            showFailure(startedGeneration);
        }
    }

    /**
     * A posted result still applies only if the screen is active, no resume or pause happened
     * since the job started, and the activity is not finishing.
     */
    private boolean current(long revision) {
        return active && revision == generation && !isFinishing();
    }

    /**
     * Returns 0 unless the error is a CoordinatorException with code APPROVAL_RATE_LIMITED. A
     * retry-after of 0 or less gives 8000; other values are clamped to 4000 to 600000, so 1500
     * becomes 4000, 30000 stays 30000 and 900000 becomes 600000.
     */
    private static long backoffMs(Exception exception) {
        if (!(exception instanceof TargetDeviceApprovalCoordinator.CoordinatorException)
                || !"APPROVAL_RATE_LIMITED".equals(exception.getMessage())) return 0;
        long retryAfter = ((TargetDeviceApprovalCoordinator.CoordinatorException) exception).getRetryAfterMs();
        return retryAfter <= 0 ? 8000 : Math.max(4000, Math.min(retryAfter, 600000));
    }

    /**
     * Returns the code only for the two membership codes, and null for anything else, including
     * errors that are not CoordinatorExceptions.
     */
    private static String membershipFailure(Exception exception) {
        if (!(exception instanceof TargetDeviceApprovalCoordinator.CoordinatorException)) {
            return null;
        }
        String code = exception.getMessage();
        return "APPROVAL_MEMBERSHIP_REQUIRED".equals(code)
                || "APPROVAL_MEMBERSHIP_UNAVAILABLE".equals(code) ? code : null;
    }

    /**
     * true schedules the next poll 4000 ms out; false schedules none.
     */
    private void finishWork(boolean shouldPoll) {
        finishWork(shouldPoll ? 4000 : 0);
    }

    /**
     * Every UI-side end of a job goes through here so the busy flag and the button state stay in
     * step; no poll is scheduled once the screen is inactive.
     */
    private void finishWork(long pollDelayMs) {
        busy = false;
        refresh.setEnabled(true);
        if (pollDelayMs > 0 && active) {
            ui.postDelayed(poll, pollDelayMs);
        }
    }

    /**
     * Safe to call from the background thread because all view work is posted to the main thread.
     */
    private void showFailure(long startedGeneration) {
        ui.post(() -> {
            if (!current(startedGeneration)) return;
            message.setText("暂时无法核对设备请求，请检查账号和网络后刷新。");
            rows.removeAllViews(); finishWork(false);
        });
    }

    /**
     * The rows parameter hides the field, so the view container is reached through this.rows. The
     * deadline is set at display time, and the poll is scheduled for the same backoff, so when it
     * fires the wait check finds nothing left to wait for.
     */
    private void showRateLimited(long startedGeneration, long backoff,
            java.util.List<TargetDeviceApprovalCoordinator.ApprovalRequest> rows, String displayId) {
        ui.post(() -> {
            if (!current(startedGeneration)) return;
            rateLimitedUntilElapsed = SystemClock.elapsedRealtime() + backoff;
            // displayId is null when called from respond, and then the device label is left as it
            // was.
            if (displayId != null) ownDevice.setText("本机设备 " + displayId);
            message.setText("请求过于频繁，稍后自动重试，无需手动刷新。");
            this.rows.removeAllViews();
            for (TargetDeviceApprovalCoordinator.ApprovalRequest request : rows) {
                this.rows.addView(label("电脑 " + request.displayId, 19));
                this.rows.addView(label(
                        "本机保留设备记录；过期授权须联网核对后才能传输。", 16));
            }
            finishWork(backoff);
        });
    }

    /**
     * Lists locally saved devices under a membership message; no poll is scheduled, so the user
     * must refresh by hand.
     */
    private void showMembershipFailure(
            long startedGeneration, String code,
            java.util.List<TargetDeviceApprovalCoordinator.ApprovalRequest> rows,
            String displayId) {
        ui.post(() -> {
            if (!current(startedGeneration)) return;
            if (displayId != null) ownDevice.setText("本机设备 " + displayId);
            message.setText(membershipMessage(code));
            this.rows.removeAllViews();
            for (TargetDeviceApprovalCoordinator.ApprovalRequest request
                    : rows) {
                this.rows.addView(label("电脑 " + request.displayId, 19));
                this.rows.addView(label(
                        "本机已保存此设备的授权记录。", 16));
            }
            finishWork(false);
        });
    }

    /** The queue counts {pending, delivered, recheck} of one computer as the user reads them. */
    public static String queueLine(int[] c) {
        return "本机队列：待发送 " + c[0] + " 条，已送达 " + c[1] + " 条"
                + (c.length > 2 && c[2] > 0 ? "，电脑恢复后待核对 " + c[2] + " 条" : "") + "。";
    }

    /**
     * APPROVAL_MEMBERSHIP_REQUIRED gets the needs-membership text; any other code, including
     * APPROVAL_MEMBERSHIP_UNAVAILABLE, gets the cannot-verify-now text.
     */
    static String membershipMessage(String code) {
        return "APPROVAL_MEMBERSHIP_REQUIRED".equals(code)
                ? "连接新电脑需要同一教师账号已开通有效会员。已有设备授权和本机数据不会被清除。"
                : "会员状态暂时无法核对，请稍后刷新。已有设备授权和本机数据不会被清除。";
    }

    /**
     * Fallback when the live status fails but verified or recoverable records exist locally; it
     * does not poll again.
     */
    private void showSavedDevices(long startedGeneration,
            java.util.List<TargetDeviceApprovalCoordinator.ApprovalRequest> rows, String displayId) {
        ui.post(() -> {
            if (!current(startedGeneration)) return;
            ownDevice.setText("本机设备 " + displayId);
            message.setText("暂时无法获取最新状态，以下为本机保存的设备记录。联网后请刷新核对。");
            this.rows.removeAllViews();
            for (TargetDeviceApprovalCoordinator.ApprovalRequest request : rows) {
                this.rows.addView(label("电脑 " + request.displayId, 19));
                this.rows.addView(label(
                        "本机保留设备记录；过期授权须联网核对后才能传输。", 16));
            }
            finishWork(false);
        });
    }

    /**
     * Passing null counts leaves out the queue line on every row.
     */
    private void showRows(java.util.List<Row> values) {
        showRows(values, null);
    }

    /**
     * Runs on the main thread and rebuilds every row from scratch. Each row has the computer id, a
     * queue line only if counts were loaded for that id, and then actions chosen by its status.
     */
    private void showRows(java.util.List<Row> values,
            Map<String, int[]> transferCounts) {
        rows.removeAllViews();
        message.setText(values.isEmpty()
                ? "还没有连接请求。可在电脑「教师账号 → 我的设备」中选择本机，也可在手机「连接电脑」页扫码配对。"
                : "请核对电脑上的设备编号。");
        for (Row row : values) {
            rows.addView(label("电脑 " + row.request.displayId, 19));
            if (transferCounts != null
                    && transferCounts.containsKey(row.request.approvalRequestId)) {
                int[] c = transferCounts.get(row.request.approvalRequestId);
                rows.addView(label(queueLine(c) + "每台电脑的记录相互独立。", 14));
            }
            String status = row.status.optString("status");
            // A pending request can be approved after a confirmation dialog, or rejected at once
            // without one.
            if ("pending".equals(status)) {
                rows.addView(label("这台电脑正在请求与你的手机建立连接。", 16));
                Button approve = new Button(this);
                approve.setText("确认这台电脑");
                approve.setOnClickListener(v -> {
                    // The poll is stopped so the list is not rebuilt under the open dialog;
                    // cancelling or dismissing with the back key calls refreshRequests, which
                    // restarts polling.
                    if (busy || !active) return;
                    ui.removeCallbacks(poll);
                    confirmation = new AlertDialog.Builder(this)
                            .setTitle("确认电脑 " + row.request.displayId)
                            .setMessage("允许这台电脑与你的手机建立连接？请仅确认你正在使用的电脑。")
                            .setNegativeButton("取消", (dialog, which) -> {
                                confirmation = null; refreshRequests();
                            })
                            .setPositiveButton("确认设备", (dialog, which) -> {
                                confirmation = null;
                                respond(row.request.approvalRequestId, "approve");
                            })
                            .setOnCancelListener(dialog -> {
                                confirmation = null; refreshRequests();
                            })
                            .show();
                });
                rows.addView(approve);
                Button reject = new Button(this);
                reject.setText("拒绝此次请求");
                reject.setOnClickListener(v -> respond(row.request.approvalRequestId, "reject"));
                rows.addView(reject);
            } else {
                // Each status maps to its own text. approved without connected=true, or any status
                // not listed here, falls through to the not-yet-verified text.
                String statusLabel = "targetApproved".equals(status)
                        ? "本机已确认，等待电脑完成核对。"
                        : "approved".equals(status) && row.status.optBoolean("connected", false)
                        ? "设备身份已确认。学生资料是否收到，请查看业务记录。"
                        : "rejected".equals(status)
                        ? "已拒绝此次请求，不会自动重新确认。"
                        : "expired".equals(status)
                        ? "授权已到期。请在原电脑续租后刷新；若原授权记录已清除，请重新确认设备。"
                        : "授权尚未核对完成，请刷新。";
                rows.addView(label(statusLabel, 16));
                // Revoke is offered only for approved rows that report connected=true.
                if ("approved".equals(status)
                        && row.status.optBoolean("connected", false)) {
                    Button revoke = new Button(this);
                    revoke.setText("撤销这台电脑");
                    revoke.setOnClickListener(v -> {
                        if (busy || !active) return;
                        ui.removeCallbacks(poll);
                        confirmation = new AlertDialog.Builder(this)
                                .setTitle("撤销电脑 " + row.request.displayId)
                                .setMessage("撤销后这台电脑的授权立即失效，需要时须重新确认。其他已确认设备不受影响。")
                                .setNegativeButton("取消", (dialog, which) -> {
                                    confirmation = null; refreshRequests();
                                })
                                .setPositiveButton("撤销设备", (dialog, which) -> {
                                    confirmation = null;
                                    performRevoke(row.request.approvalRequestId);
                                })
                                .setOnCancelListener(dialog -> {
                                    confirmation = null; refreshRequests();
                                })
                                .show();
                    });
                    rows.addView(revoke);
                    if (NATIVE_TRANSFER_ENTRY_ENABLED) {
                        Button transfer = new Button(this);
                        transfer.setText("与这台电脑传输记录");
                        transfer.setOnClickListener(v -> openTransferCenter(row, v));
                        rows.addView(transfer);
                    }
                }
            }
        }
    }

    /**
     * Opens the transfer screen for one computer, naming it by approval request id in the
     * "approvalRequestId" extra.
     */
    private void openTransferCenter(
            Row row, View view) {
        startActivity(new Intent(this, TransferCenterActivity.class)
                .putExtra("approvalRequestId", row.request.approvalRequestId));
    }

    /**
     * Looks up the source device id of the approval among the verified requests, where the last
     * match wins, and revokes by that id. If no verified request matches, the thrown error shows
     * the generic failure. On success the list stays empty until the poll fires 4 s later.
     */
    private void performRevoke(String approvalRequestId) {
        if (!active || busy) return;
        long startedGeneration = generation;
        busy = true; refresh.setEnabled(false); ui.removeCallbacks(poll);
        message.setText("正在撤销这台电脑…");
        rows.removeAllViews();
        try {
            runtime.executor().execute(() -> {
                try {
                    TargetDeviceApprovalCoordinator coordinator = runtime.deviceApproval();
                    if (coordinator == null) throw new IllegalStateException();
                    String sourceDeviceId = null;
                    for (TargetDeviceApprovalCoordinator.ApprovalRequest request
                            : coordinator.listVerifiedRequests()) {
                        if (request.approvalRequestId.equals(approvalRequestId)) {
                            sourceDeviceId = request.sourceDeviceId;
                        }
                    }
                    if (sourceDeviceId == null) {
                        throw new IllegalStateException("APPROVAL_NOT_PENDING");
                    }
                    coordinator.revoke(sourceDeviceId);
                    ui.post(() -> {
                        if (!current(startedGeneration)) return;
                        busy = false; refresh.setEnabled(true);
                        message.setText("已撤销这台电脑。其他已确认设备不受影响。");
                        ui.postDelayed(poll, 4000);
                    });
                } catch (Exception exception) { showFailure(startedGeneration); }
            });
        } catch (RuntimeException exception) { showFailure(startedGeneration); }
    }

    /**
     * decision is passed to the coordinator as given; this screen sends "approve" or "reject".
     * After an approve, busy is already false, so the immediate refreshRequests goes through; a
     * reject waits 4 s for the next poll. Failures show the rate-limit or membership message with
     * no local rows, or else the generic failure.
     */
    private void respond(String approvalRequestId, String decision) {
        if (!active || busy) return;
        long startedGeneration = generation;
        busy = true;
        refresh.setEnabled(false);
        ui.removeCallbacks(poll);
        message.setText("正在保存你的选择…");
        rows.removeAllViews();
        try {
            runtime.executor().execute(() -> {
                try {
                    TargetDeviceApprovalCoordinator coordinator = runtime.deviceApproval();
                    if (coordinator == null) throw new IllegalStateException();
                    coordinator.respond(approvalRequestId, decision);
                    ui.post(() -> {
                        if (!current(startedGeneration)) return;
                        busy = false; refresh.setEnabled(true);
                        if ("reject".equals(decision)) {
                            message.setText("已拒绝此次请求，不会自动重新确认。");
                            ui.postDelayed(poll, 4000);
                        } else refreshRequests();
                    });
                } catch (Exception exception) {
                    long backoff = backoffMs(exception);
                    if (backoff > 0) {
                        showRateLimited(startedGeneration, backoff,
                                java.util.Collections.<TargetDeviceApprovalCoordinator.ApprovalRequest>emptyList(),
                                null);
                    } else {
                        String membershipFailure = membershipFailure(exception);
                        if (membershipFailure != null) {
                            showMembershipFailure(
                                    startedGeneration, membershipFailure,
                                    java.util.Collections
                                            .<TargetDeviceApprovalCoordinator
                                                     .ApprovalRequest>emptyList(),
                                    null);
                        } else {
                            showFailure(startedGeneration);
                        }
                    }
                }
            });
        } catch (RuntimeException exception) { showFailure(startedGeneration); }
    }

    /**
     * Pairs a request with the status JSON read during the same load; both are fixed for the life
     * of the rendered row and its button handlers.
     */
    private static final class Row {
        final TargetDeviceApprovalCoordinator.ApprovalRequest request;
        final JSONObject status;
        Row(TargetDeviceApprovalCoordinator.ApprovalRequest request, JSONObject status) {
            this.request = request; this.status = status;
        }
    }
}
