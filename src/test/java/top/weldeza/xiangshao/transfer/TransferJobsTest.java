/*
 * Exercises the phone side of record transfer under Robolectric against DesktopPeer, an in-test
 * computer built with the server's grant key. Most tests start from approvedComputerWithTask: a
 * teacher signs in, the computer is approved through the server and DeviceApprovalActivity, and
 * its roster is fetched in the transfer centre. Screens are then opened with the approval request
 * id, driven by view tags and the texts they show, and checked through TransferOutbox. The fields
 * app, desktop, requestId and accountId are shared by the helpers. Because approve replaces
 * requestId, later screens and outbox reads target the newest computer unless a test sets it back.
 */
package top.weldeza.xiangshao.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.weldeza.xiangshao.account.AccountJobsTest.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.DesktopPeer;
import top.weldeza.xiangshao.AppHarness;
import top.weldeza.xiangshao.MainActivity;
import top.weldeza.xiangshao.account.AccountJobsTest;
import top.weldeza.xiangshao.account.AccountRuntime;
import top.weldeza.xiangshao.account.DeviceApprovalActivity;
import top.weldeza.xiangshao.account.TrainingKeyMigration;
import top.weldeza.xiangshao.account.TransferAccess;

@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {
    private MainActivity app;
    private DesktopPeer desktop;
    /**
     * The approval request that open passes to each screen and that outbox and pendingRecords
     * read; approve overwrites it.
     */
    private String requestId;

    private String accountId;

    /** A teacher signed in, a computer approved with a grant, and that computer's roster fetched in the centre. */
    private void approvedComputerWithTask() throws Exception {
        // Sign-in must come first, because approve needs accountId and the signed-in phone.
        app = AppHarness.start();
        accountId = AccountJobsTest.signIn(app, "teacher");
        desktop = new DesktopPeer(AppHarness.SERVER.grantKey());
        requestId = approve(desktop, "session-1");
    }

    /**
     * The teacher opens a task of two students on computer and the phone confirms it; in the
     * transfer centre the phone then gets that roster from the computer. Returns the request id.
     */
    private String approve(DesktopPeer computer, String classSessionId) throws Exception {
        // The task has two students, so the roster fetch below reports two.
        computer.setTask(new JSONObject().put("classSessionId", classSessionId).put("ruleRef", "rule-1")
                .put("roster", new JSONArray()
                        .put(new JSONObject().put("localStudentId", "s1").put("name", "甲"))
                        .put(new JSONObject().put("localStudentId", "s2").put("name", "乙"))));
        // The server opens a request for this computer against the teacher's phone, and a fresh
        // approval screen confirms it for the account.
        String id = AppHarness.SERVER.openApprovalRequest(computer.descriptor(), AccountJobsTest.phoneOf(app));
        AccountJobsTest.confirm(Robolectric.buildActivity(DeviceApprovalActivity.class).setup().get()
                .findViewById(android.R.id.content), accountId, id);
        // Set before centre, because open passes requestId to the transfer centre.
        requestId = id;
        centre(computer.endpoint(), "获取当前电脑名单", "已获取当前电脑名单（2 名学生）。");
        return id;
    }

    /** In the transfer centre, types address, taps the button labelled action and waits for shown; returns the centre. */
    private View centre(String address, String action, String shown) throws Exception {
        View centre = open(TransferCenterActivity.class);
        android.widget.TextView queue = centre.findViewWithTag("center-queue");
        // Waits until the queue line is shown, so the centre has finished loading before the
        // address is typed.
        AppHarness.until(10, () -> queue.length() > 0);
        ((EditText) centre.findViewWithTag("center-endpoint")).setText(address);
        // waitFor finds the view showing the given text; after the click, the next wait is for the
        // outcome text.
        waitFor(centre, action).performClick();
        waitFor(centre, shown);
        return centre;
    }

    /** The computer's outbox, through an access taken as the program takes it, off the main thread. */
    private TransferOutbox outbox() throws Exception {
        // Opens the outbox for the current requestId with a fresh access taken through access.
        return TransferOutbox.open(app, access(requestId));
    }

    private View open(Class<? extends Activity> screen) {
        // Every transfer screen is keyed by this approval request id extra.
        Intent intent = new Intent(app, screen).putExtra("approvalRequestId", requestId);
        return Robolectric.buildActivity(screen, intent).setup().get().findViewById(android.R.id.content);
    }

    /**
     * Fails unless exactly one pending batch exists, then returns that batch's records.
     */
    private JSONArray pendingRecords() throws Exception {
        List<TransferOutbox.PendingBatch> pending = outbox().pending();
        assertEquals(1, pending.size());
        return pending.get(0).records;
    }

    @Test
    public void centreShowsTheQueueAsRecordsAreEnteredAndSendsThemForThisSendsReceipts() throws Exception {
        approvedComputerWithTask();
        // Built through a controller rather than open, so the test can stop and restart the same
        // centre.
        ActivityController<TransferCenterActivity> controller = Robolectric.buildActivity(TransferCenterActivity.class,
                new Intent(app, TransferCenterActivity.class).putExtra("approvalRequestId", requestId)).setup();
        View centre = controller.get().findViewById(android.R.id.content);
        waitFor(centre, "本机队列：待发送 0 条，已送达 0 条。");
        ((EditText) centre.findViewWithTag("center-endpoint")).setText(desktop.endpoint());
        // The centre is stopped while records are queued on another screen; restarting it must
        // refresh the counts to two pending.
        controller.pause().stop();
        queueAttendance();
        controller.restart().start().resume();
        waitFor(centre, "本机队列：待发送 2 条，已送达 0 条。");
        waitFor(centre, "发送当前任务记录").performClick();
        // The computer acknowledges both records, and the counts move from pending to delivered.
        waitFor(centre, "已发送当前任务记录，电脑已回执 2 条。");
        waitFor(centre, "本机队列：待发送 0 条，已送达 2 条。");
        controller.pause().stop();
        // A second round with one place record raises the delivered total to 2 + 1 = 3.
        queuePlace();
        controller.restart().start().resume();
        waitFor(centre, "本机队列：待发送 1 条，已送达 2 条。");
        waitFor(centre, "发送当前任务记录").performClick();
        waitFor(centre, "已发送当前任务记录，电脑已回执 1 条。");
        waitFor(centre, "本机队列：待发送 0 条，已送达 3 条。");
        // The computer and the outbox's business receipts both count all three records.
        assertEquals(3, desktop.records().size());
        assertEquals(3, outbox().businessReceipts().length());
    }

    @Test
    public void centreSaysWhenTheComputerHasNoTaskRefusesOrCannotBeReachedAndKeepsTheRecords() throws Exception {
        approvedComputerWithTask();
        // Two records are queued before any failure, so the test can show each failed send leaves
        // them pending.
        queueAttendance();
        // With no task on the computer, fetching the roster gives the no-task message.
        desktop.setTask(null);
        View centre = centre(desktop.endpoint(), "获取当前电脑名单", "电脑还没有打开任务。请先在电脑上打开当前任务，再获取名单。");
        ((EditText) centre.findViewWithTag("center-endpoint")).setText("not an address");
        waitFor(centre, "发送当前任务记录").performClick();
        waitFor(centre, "地址不正确。");
        // A second peer with the same grant key, but never approved, refuses the phone;
        // try-with-resources closes it afterwards.
        try (DesktopPeer stranger = new DesktopPeer(AppHarness.SERVER.grantKey())) {
            ((EditText) centre.findViewWithTag("center-endpoint")).setText(stranger.endpoint());
            waitFor(centre, "发送当前任务记录").performClick();
            waitFor(centre, "电脑拒绝了本机连接，请在电脑上核对设备授权后重试。本机记录已保留。");
        }
        // Keeps the address, then closes the computer so nothing answers there.
        String gone = desktop.endpoint();
        desktop.close();
        ((EditText) centre.findViewWithTag("center-endpoint")).setText(gone);
        waitFor(centre, "发送当前任务记录").performClick();
        waitFor(centre, "连不上这台电脑。请确认电脑已打开接收、与手机在同一网络，且地址正确。本机记录已保留。");
        waitFor(centre, "本机队列：待发送 2 条，已送达 0 条。");
        // After all three failures, both records are still in the one pending batch.
        assertEquals(2, pendingRecords().length());
    }

    @Test
    public void transferCentreOpensEachScreenForTheComputer() throws Exception {
        approvedComputerWithTask();
        View centre = open(TransferCenterActivity.class);
        // Each label must start an activity carrying the same request id; getNextStartedActivity
        // takes the intents in the order they were started.
        for (String label : new String[] {"体测成绩录入", "训练考勤", "赛事名次", "携带其他电脑的记录", "找回电脑缺失的任务"}) {
            waitFor(centre, label).performClick();
            Intent started = shadowOf(app.getApplication()).getNextStartedActivity();
            assertEquals(requestId, started.getStringExtra("approvalRequestId"));
        }
    }

    @Test
    public void trainingAttendanceQueuesOneRecordPerStudent() throws Exception {
        approvedComputerWithTask();
        View screen = open(TrainingAttendanceTransferActivity.class);
        waitFor(screen, "未改动的学生按到场记录。");
        ((android.widget.Spinner) screen.findViewWithTag("status-s2")).setSelection(2);
        waitFor(screen, "记入待发送").performClick();
        waitFor(screen, "已记入待发送（2 名学生）。已在本机加密保存。");
        JSONArray records = pendingRecords();
        assertEquals("training_attendance_status", records.getJSONObject(0).getString("item"));
        assertEquals(1, records.getJSONObject(0).getInt("value"));
        assertEquals(3, records.getJSONObject(1).getInt("value"));
    }

    @Test
    public void matchPlacementQueuesTheTypedPlace() throws Exception {
        approvedComputerWithTask();
        queuePlace();
        // The one queued record is row0's student, s1, with the typed place 3.
        JSONObject record = pendingRecords().getJSONObject(0);
        assertEquals("s1", record.getString("localStudentId"));
        assertEquals(3, record.getInt("value"));
    }

    @Test
    public void unsentPlaceIsRestoredWhenTheScreenOpensAgain() throws Exception {
        approvedComputerWithTask();
        leaveUnsentPlace();
        // Opening the screen again after the saved-and-destroyed one restores the typed 7 in row1.
        View again = open(MatchPlacementTransferActivity.class);
        waitFor(again, "已恢复未保存的名次输入 1 项（来自旋转或系统回收前，记录时刻一并保留）。");
        assertEquals("7", ((EditText) again.findViewWithTag("row1").findViewWithTag("place")).getText().toString());
    }

    /** On the task recovery screen: the phone offers its saved task to the computer at its address. */
    private void offerTaskToDesktop() throws Exception {
        View screen = open(TaskRecoveryActivity.class);
        waitFor(screen, "请选择要交给电脑核对的原任务。");
        ((EditText) screen.findViewWithTag("recovery-endpoint")).setText(desktop.endpoint());
        // Picks the first saved task and sends it to the computer at the typed address.
        screen.findViewWithTag("recovery-task-0").performClick();
        screen.findViewWithTag("recovery-send").performClick();
        waitFor(screen, "已发送，等待电脑核对确认；原记录、批次和回执未改变。");
    }

    @Test
    public void taskRecoveryOffersTheSavedTaskToTheComputer() throws Exception {
        approvedComputerWithTask();
        // Gives the computer a new task with one student and fetches it, so the phone now holds a
        // second task.
        desktop.setTask(new JSONObject().put("classSessionId", "session-2").put("ruleRef", "rule-1")
                .put("roster", new JSONArray().put(new JSONObject().put("localStudentId", "s3"))));
        centre(desktop.endpoint(), "获取当前电脑名单", "已获取当前电脑名单（1 名学生）。");
        View screen = open(TaskRecoveryActivity.class);
        waitFor(screen, "请选择要交给电脑核对的原任务。");
        // Choosing the second listed task shows the invalid-snapshot message and disables send.
        screen.findViewWithTag("recovery-task-0").performClick();
        screen.findViewWithTag("recovery-task-1").performClick();
        waitFor(screen, "任务快照无效，不能发送。");
        assertFalse(screen.findViewWithTag("recovery-send").isEnabled());
        offerTaskToDesktop();
        // The computer received the first task, from session-1, not the newly fetched one.
        assertEquals("session-1", desktop.offeredTasks().get(0).getString("classSessionId"));
    }

    /** Brings the network back, as MainActivity does, and waits until the computer holds count records. */
    private JSONObject sendPending(int count) throws Exception {
        // Turning the transfer network on is what starts sending the pending records.
        AccountRuntime.forApplication(app).setTransferNetwork(true);
        // Polls up to 1000 times at 10 ms each, about 10 seconds, for the computer to hold count
        // records.
        for (int i = 0; i < 1000 && desktop.records().size() < count; i++) Thread.sleep(10);
        assertEquals(count, desktop.records().size());
        // Receipts come back as an object keyed by record id; it stays empty until the outbox can
        // be read again.
        JSONObject receipts = new JSONObject();
        // The resume run renews the grant's session, which ends accesses taken before it.
        for (int i = 0; i < 1000 && receipts.length() < count; i++) {
            try { receipts = outbox().businessReceipts(); } catch (Exception renewed) { Thread.sleep(10); }
        }
        return receipts;
    }

    /** Queues place 3 for the first student on the match placement screen. */
    private void queuePlace() throws Exception {
        View screen = open(MatchPlacementTransferActivity.class);
        waitFor(screen, "只给取得名次的学生填 1—999 的名次；未填名的学生不会记录。");
        // place waits until the save button is enabled before returning the field, so the draft
        // has been read before anything is typed.
        place(screen, "row0").setText("3");
        waitFor(screen, "记入待发送名次").performClick();
        waitFor(screen, "已记入待发送（1 名学生名次）。已在本机加密保存，已提交的输入已清空。");
    }

    /** On the match placement screen, types 7 as row1's place and leaves it as a rotation does: state saved, screen destroyed. */
    private void leaveUnsentPlace() throws Exception {
        ActivityController<MatchPlacementTransferActivity> first = Robolectric.buildActivity(MatchPlacementTransferActivity.class,
                new Intent(app, MatchPlacementTransferActivity.class).putExtra("approvalRequestId", requestId)).setup();
        View screen = first.get().findViewById(android.R.id.content);
        waitFor(screen, "只给取得名次的学生填 1—999 的名次；未填名的学生不会记录。");
        place(screen, "row1").setText("7");
        // Saving instance state and then destroying the screen, as a rotation does, leaves the
        // typed 7 as an unsent draft.
        first.pause().saveInstanceState(new android.os.Bundle()).stop().destroy();
    }

    /** The place field of row on the match placement screen, once its draft is read and entry opens. */
    private static EditText place(View screen, String row) throws Exception {
        View save = waitFor(screen, "记入待发送名次");
        // Entry opens only once the save button is enabled; the row's place field is then found by
        // tag.
        AppHarness.until(10, save::isEnabled);
        return screen.findViewWithTag(row).findViewWithTag("place");
    }

    /** Queues the whole roster as 到场 on the training attendance screen. */
    private void queueAttendance() throws Exception {
        View screen = open(TrainingAttendanceTransferActivity.class);
        // Nothing is changed on the screen, so every student keeps the default status.
        waitFor(screen, "记入待发送").performClick();
        waitFor(screen, "已记入待发送（2 名学生）。已在本机加密保存。");
    }

    @Test
    public void pendingRecordsGoToTheComputerWhenTheNetworkComesBack() throws Exception {
        approvedComputerWithTask();
        queueAttendance();
        // Both queued records arrive, and both get receipts.
        assertEquals(2, sendPending(2).length());
    }

    @Test
    public void measuredResultIsSentThenCorrectedFromHistory() throws Exception {
        approvedComputerWithTask();
        View entry = open(MeasuredEntryTransferActivity.class);
        waitFor(entry, "按学生录入成绩：默认 50米/体前屈/跳绳/肺活量，可点「添加项目」。毫秒项目填整数毫秒。个人最好提示仅参考本机待发送记录。");
        ((EditText) entry.findViewWithTag("row0").findViewWithTag("run_50m_s")).setText("8.5");
        waitFor(entry, "记入待发送成绩").performClick();
        waitFor(entry, "已记入待发送（1 条成绩）。已在本机加密保存，本次输入已清空。");
        // The key of the single receipt is the id of the sent record.
        String recordId = sendPending(1).keys().next();
        waitFor(entry, "查看已发送成绩 / 更正").performClick();
        // The history button starts an activity, and its intent is replayed here to build that
        // screen.
        Intent history = shadowOf(app.getApplication()).getNextStartedActivity();
        View screen = Robolectric.buildActivity(MeasuredHistoryActivity.class, history).setup().get()
                .findViewById(android.R.id.content);
        waitFor(screen, "查看当前任务的发送和入账结果。已送达不等于已入账；返回“名单与记录”可刷新。更正保留原记录，仍需发送并由电脑确认。");
        // The row tag includes the record id, so the sent record is chosen directly.
        screen.findViewWithTag("history-record-" + recordId).performClick();
        ((EditText) screen.findViewWithTag("history-correction-value")).setText("8.1");
        waitFor(screen, "保存这条更正到待发送").performClick();
        waitFor(screen, "更正已记入待发送，原记录保留；仍需发送并由电脑确认。");
        JSONObject correction = pendingRecords().getJSONObject(0);
        // The correction is a new pending record that points back at the sent one through
        // revisionOf. The original was already sent, so the correction is the only pending record.
        assertEquals(recordId, correction.getString("revisionOf"));
        assertEquals(8.1, correction.getDouble("value"), 0);
    }

    @Test
    public void relayCarriesARecordOfOneComputerToAnother() throws Exception {
        approvedComputerWithTask();
        queueAttendance();
        // Keeps the first computer's request id, because approve below switches requestId to the
        // second computer.
        String first = requestId;
        approve(new DesktopPeer(AppHarness.SERVER.grantKey()), "session-2");
        View relay = open(TransferRelayActivity.class);
        waitFor(relay, "请选择来源电脑、记录和当前名单学生，并逐项确认。");
        ((android.widget.Spinner) relay.findViewWithTag("relay-source")).setSelection(1);
        // Idling the main looper lets the record and student lists fill for the chosen source
        // before they are set.
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.Spinner) relay.findViewWithTag("relay-record")).setSelection(1);
        ((android.widget.Spinner) relay.findViewWithTag("relay-student")).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.CheckBox) relay.findViewWithTag("relay-confirm-mapping")).setChecked(true);
        ((android.widget.CheckBox) relay.findViewWithTag("relay-confirm-task")).setChecked(true);
        // Both confirmations are ticked first; submit then reports its outcome in the status text.
        relay.findViewWithTag("relay-submit").performClick();
        android.widget.TextView status = relay.findViewWithTag("relay-status");
        AppHarness.until(10, () -> status.getText().toString().startsWith("已携带到当前电脑待发送队列。"));
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("已携带到当前电脑待发送队列。"));
        // The carried record is now pending for the second computer, mapped to s2.
        JSONObject carried = pendingRecords().getJSONObject(0);
        assertEquals("s2", carried.getString("localStudentId"));
        assertEquals("training_attendance_status", carried.getString("item"));
        // Back on the first computer, both original records are still pending, so carrying left
        // them in place.
        requestId = first;
        assertEquals(2, pendingRecords().length());
    }

    @Test
    public void migrationCarriesQueuedRecordsAndTheTaskIntoAnotherStore() throws Exception {
        approvedComputerWithTask();
        leaveUnsentPlace();
        queueAttendance();
        // Collects the export stores from the outbox and the draft store. The first transfer
        // draft's members field is a 64-character lowercase hex string rather than readable data.
        JSONObject draft = MigrationExport.collect(outbox(), TransferDraftStore.open(app, access(requestId)), new JSONObject(),
                new JSONObject()).stores.getJSONObject("transfer").getJSONArray("drafts").getJSONObject(0);
        assertTrue(draft.get("members").toString().matches("[0-9a-f]{64}"));
        TrainingKeyMigration.Vault keys = TrainingKeyMigration.applicationVault(app);
        String scope = TrainingKeyMigration.scopeId(accountId, "school-1");
        // The vault accepts a key for a new scope, then refuses a different key for that same
        // scope.
        assertTrue(TrainingKeyMigration.mergeVault(keys, new JSONObject().put("keys", new JSONObject().put(scope, "a".repeat(64)))).ok());
        assertFalse(TrainingKeyMigration.mergeVault(keys, new JSONObject().put("keys", new JSONObject().put(scope, "b".repeat(64)))).ok());
        char[] password = "migration-pass".toCharArray();
        // Exports the queue to a password-protected file, which is then imported into the outbox
        // of a newly approved second computer.
        byte[] file = MigrationExport.file(outbox(), null, new JSONObject(), new JSONObject()
                .put("workspaceId", "school-1"), null, password);
        approve(new DesktopPeer(AppHarness.SERVER.grantKey()), "session-2");
        MigrationImport.apply(outbox(), null, MigrationBackup.open(file, password));
        JSONArray restored = pendingRecords();
        assertEquals(2, restored.length());
        // Both records and the original task, session-1, come across.
        assertEquals("session-1", outbox().pending().get(0).task.getString("classSessionId"));
        try {
            // Opening with the wrong password throws MigrationException with MIGRATION_PASSPHRASE;
            // the AssertionError below would not be caught by that catch.
            MigrationBackup.open(file, "wrong-pass".toCharArray());
            throw new AssertionError("opened with a wrong password");
        } catch (MigrationBackup.MigrationException expected) {
            assertEquals("MIGRATION_PASSPHRASE", expected.getMessage());
        }
    }

    @Test
    public void analysisPageReadsTheComputersTheirQueuesAndSnapshots() throws Exception {
        approvedComputerWithTask();
        queueAttendance();
        // Two snapshots are stored on the computer, and the test reads only the first one by key.
        desktop.setSnapshot("entrance-1", new JSONObject().put("classSessionId", "session-1").put("scores", new JSONArray()));
        desktop.setSnapshot("entrance-2", new JSONObject().put("classSessionId", "session-2").put("scores", new JSONArray()));
        String page = "/pe/m/analysis.html";
        JSONObject devices = AppHarness.call(app, "peAnalysisHistory", page, "{\"id\":1,\"method\":\"devices\"}");
        // The analysis bridge lists approved computers, the first being this test's request.
        assertEquals(requestId, devices.getJSONObject("result").getJSONArray("devices").getJSONObject(0).getString("requestId"));
        JSONObject queue = AppHarness.call(app, "peAnalysisHistory", page,
                "{\"id\":2,\"method\":\"queueRead\",\"params\":{\"requestId\":\"" + requestId + "\"}}");
        // queueRead returns the pending batches for the request; the one batch holds both
        // attendance records.
        assertEquals(2, queue.getJSONObject("result").getJSONArray("pending").getJSONObject(0).getJSONArray("records").length());
        // The snapshot call names the request, the computer's address and the entrance key, and
        // gets that snapshot back.
        JSONObject snapshot = AppHarness.call(app, "peAnalysisHistory", page, "{\"id\":3,\"method\":\"snapshot\","
                + "\"params\":{\"requestId\":\"" + requestId + "\",\"address\":\"" + desktop.endpoint()
                + "\",\"entranceSnapshotKey\":\"entrance-1\"}}");
        assertEquals("session-1", snapshot.getJSONObject("result").getString("classSessionId"));
    }

    @Test
    public void relayReplaysTheSameCarryAndRefusesCollisionsAndSharedTargets() throws Exception {
        approvedComputerWithTask();
        queueAttendance();
        String first = requestId;
        approve(new DesktopPeer(AppHarness.SERVER.grantKey()), "session-2");
        // Uses the outbox API directly, with the first computer as source and the second as
        // target.
        TransferAccess sourceAccess = access(first);
        TransferOutbox source = TransferOutbox.open(app, sourceAccess);
        TransferOutbox.PendingBatch batch = source.pending().get(0);
        String s1 = batch.records.getJSONObject(0).getString("recordId");
        String s2 = batch.records.getJSONObject(1).getString("recordId");
        TransferAccess targetAccess = access(requestId);
        TransferOutbox target = TransferOutbox.open(app, targetAccess);
        // One manifest read from the target before any carry is reused by every call below.
        JSONObject manifest = target.manifest();
        // Two source records mapped to the same target student, s1, are refused together with
        // OUTBOX_RELAY_MAPPING_REQUIRED.
        assertEquals("OUTBOX_RELAY_MAPPING_REQUIRED", relayError(() -> target.relayManyFrom(source, sourceAccess, targetAccess,
                java.util.Arrays.asList(new TransferOutbox.RelaySelection(batch.batchId, s1, "s1"),
                        new TransferOutbox.RelaySelection(batch.batchId, s2, "s1")), null, manifest, false, false)));
        TransferOutbox.RelayResult carried = target.relayFrom(source, sourceAccess, targetAccess, batch.batchId, s1, "s2",
                manifest, false, false);
        // Repeating the identical carry is reported as a replay with the same record id, not as a
        // second copy.
        TransferOutbox.RelayResult again = target.relayFrom(source, sourceAccess, targetAccess, batch.batchId, s1, "s2",
                manifest, false, false);
        assertTrue(again.replay);
        assertEquals(carried.recordId, again.recordId);
        // Carrying the same source record to a different student, s1, collides with the earlier
        // carry to s2.
        assertEquals("OUTBOX_RELAY_COLLISION", relayError(() -> target.relayFrom(source, sourceAccess, targetAccess,
                batch.batchId, s1, "s1", manifest, false, false)));
        // Only the first carry is pending on the target.
        assertEquals(1, target.pending().get(0).records.length());
    }

    private TransferAccess access(String id) throws Exception {
        // Runs transferAccessForRequest on a new single-thread executor and blocks on get, so the
        // access is taken off the calling thread.
        return Executors.newSingleThreadExecutor().submit(() ->
                AccountRuntime.forApplication(app).transferAccessForRequest(id)).get();
    }

    /**
     * Returns null when the call succeeds and the exception's message when it fails, so error
     * codes can be compared with assertEquals.
     */
    private static String relayError(java.util.concurrent.Callable<?> relay) {
        try {
            relay.call();
            return null;
        } catch (Exception refused) {
            return refused.getMessage();
        }
    }
}
