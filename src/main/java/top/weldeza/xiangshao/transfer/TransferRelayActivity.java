/*
 * An Android screen that copies student records held for other computers into the current
 * computer's outbox, as new pending records. The current computer is named by the
 * "approvalRequestId" intent extra. On resume, a worker thread opens the current computer's access
 * and outbox and each other verified device's outbox, and suggests target students from earlier
 * relays; the result is published on the main thread. The user picks a source device and then
 * either one record and one roster student, or a whole source task with a target per student.
 * Submission runs on the same worker and reports the outcome in the status text. Authorization
 * leases are held until the activity is destroyed or a lease expires, which wipes all loaded data.
 */
package top.weldeza.xiangshao.transfer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import top.weldeza.xiangshao.account.AccountRuntime;
import top.weldeza.xiangshao.account.TransferAccess;

/**
 * Work runs on one worker thread, and results come back through the main Handler. Each posted
 * result is dropped unless its load token still equals generation and the screen has neither been
 * destroyed nor revoked.
 */
public final class TransferRelayActivity extends Activity {
    /**
     * One thread keeps load, single carry and batch carry from overlapping; shutdownNow in
     * onDestroy interrupts whatever is running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Replaced as a whole only on the main thread, when a load result is accepted; position p in
     * sourcePicker maps to index p - 1 because position 0 is a placeholder.
     */
    private final List<SourceDevice> sources = new ArrayList<>();
    /**
     * Records of the chosen source, in the same order as recordPicker entries 1..n, so
     * recordPicker position p maps to index p - 1.
     */
    private final List<SourceRecord> visibleRecords = new ArrayList<>();
    /**
     * Leases returned by beginRequest; register and onDestroy both lock this list, so a lease is
     * either stored here or closed at once.
     */
    private final List<AutoCloseable> registrations = new ArrayList<>();
    /**
     * Indexed directly by batchTaskPicker position, because that picker has no placeholder entry.
     */
    private final List<BatchGroup> batchGroups = new ArrayList<>();
    private AccountRuntime runtime;
    private Spinner sourcePicker; private Spinner recordPicker; private Spinner studentPicker; private CheckBox mapping; private CheckBox task; private CheckBox recalculate; private CheckBox latestRoot; private TextView detail; private TextView status; private Button carry; private Spinner batchTaskPicker; private LinearLayout batchRows; private TextView batchSummary; private TextView studentLabel; private TextView targetTask; private CheckBox batchMode; private String batchTaskLabel = "";
    /**
     * generation is bumped by each load, by expiry and by destroy, so any older token fails
     * current(). busy marks a load or carry in progress, and attemptedLoad keeps onResume from
     * loading more than once.
     */
    private int batchOriginalCount; private int batchCorrectionCount; private TransferAccess targetAccess; private TransferOutbox targetOutbox; private JSONObject targetManifest; private boolean attemptedLoad; private boolean busy; private boolean active; private boolean destroyed; private boolean revoked; private int generation;

    /**
     * Builds the whole layout in code. Views get string tags, and later code reads the batch rows
     * by child position, not by tag.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); setTitle("跨电脑携带"); runtime = AccountRuntime.forApplication(getApplicationContext());
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(TransferUi.PAGE_BG); LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); int pad = TransferUi.dp(this, 16); root.setPadding(pad, pad, pad, pad); root.setBackgroundColor(TransferUi.PAGE_BG);
        TextView title = text("从另一台电脑任务携带"); TransferUi.title(title, this); root.addView(title);
        root.addView(note("只读取本机中仍有效的另一台电脑授权。来源记录可以是待发送或已送达；携带后会作为当前电脑的新记录独立发送，不复制原电脑的送达或入账状态。"), gap(8));
        root.addView(label("1. 选择来源电脑"), gap(16)); sourcePicker = spinner("relay-source"); root.addView(sourcePicker, gap(6));
        root.addView(label("2. 选择来源记录"), gap(14)); recordPicker = spinner("relay-record"); root.addView(recordPicker, gap(6));
        batchMode = check("按同一任务批量携带原始记录（更正记录请回到单条入口）", "relay-batch-mode"); batchMode.setEnabled(false); root.addView(batchMode, gap(8)); batchTaskPicker = spinner("relay-batch-task");
        batchTaskPicker.setVisibility(View.GONE); root.addView(batchTaskPicker, gap(4)); batchSummary = note("请选择来源电脑。批量模式会按来源任务分组。"); batchSummary.setTag("relay-batch-summary");
        root.addView(batchSummary, gap(4)); batchRows = new LinearLayout(this); batchRows.setOrientation(LinearLayout.VERTICAL); batchRows.setVisibility(View.GONE);
        batchRows.setTag("relay-batch-rows"); root.addView(batchRows, gap(4)); detail = note("请选择来源电脑和记录。"); detail.setTag("relay-detail"); root.addView(detail, gap(8)); studentLabel = label("3. 手选当前电脑名单中的学生");
        root.addView(studentLabel, gap(14)); studentPicker = spinner("relay-student"); root.addView(studentPicker, gap(6));
        mapping = check("我已逐项核对来源身份与当前名单，不按姓名自动匹配", "relay-confirm-mapping"); root.addView(mapping, gap(8)); targetTask = note("正在读取当前电脑任务…"); targetTask.setTag("relay-target-task"); root.addView(targetTask, gap(10));
        task = check("确认携带到上方当前电脑任务/课次", "relay-confirm-task"); root.addView(task, gap(8)); recalculate = check("若体测规则不同，确认只携带原始值，并按当前电脑规则重新评分", "relay-confirm-rule"); root.addView(recalculate, gap(6));
        latestRoot = check("若来源修订的原记录未曾携带，确认把这条最新值作为当前任务的新根记录", "relay-confirm-root"); root.addView(latestRoot, gap(6));
        carry = new Button(this); carry.setText("确认携带到当前电脑"); carry.setTag("relay-submit"); TransferUi.primaryButton(carry, this); root.addView(carry, gap(14));
        status = note("正在核对两台电脑的有效授权与本机加密记录…"); status.setTag("relay-status"); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status, gap(10)); scroll.addView(root); setContentView(scroll); carry.setEnabled(false);
        sourcePicker.setOnItemSelectedListener(new SimpleSelection() { @Override public void selected(int position) { showSource(position); } });
        recordPicker.setOnItemSelectedListener(new SimpleSelection() { @Override public void selected(int position) { showRecord(position); } });
        studentPicker.setOnItemSelectedListener(new SimpleSelection() { @Override public void selected(int position) { mapping.setChecked(false); } });
        // Switching modes clears every confirmation and swaps which controls are shown. Leaving
        // batch mode redraws the selected single record, and entering it rebuilds the per-student
        // rows.
        batchMode.setOnCheckedChangeListener((view, checked) -> { clearConfirmations(); batchRows.setVisibility(checked ? View.VISIBLE : View.GONE); batchTaskPicker.setVisibility(checked ? View.VISIBLE : View.GONE);
            recordPicker.setVisibility(checked ? View.GONE : View.VISIBLE); detail.setVisibility(checked ? View.GONE : View.VISIBLE); studentPicker.setVisibility(checked ? View.GONE : View.VISIBLE); studentLabel.setVisibility(checked ? View.GONE : View.VISIBLE);
            if (checked) { latestRoot.setVisibility(View.GONE); renderBatchOptions(); } else { showRecord(recordPicker.getSelectedItemPosition()); } });
        batchTaskPicker.setOnItemSelectedListener(new SimpleSelection() { @Override public void selected(int position) { clearConfirmations(); renderBatchOptions(); } });
        // Only this extra chooses the target authorization; load passes it to
        // transferAccessForRequest and skips the verified device that has the same id.
        carry.setOnClickListener(view -> submit()); targetRequestId = getIntent() == null ? null : getIntent().getStringExtra("approvalRequestId");
        // The pattern accepts 36 characters of lowercase hex and hyphens. A null id also stops
        // onResume from starting load, so this message stays on screen.
        if (targetRequestId == null || !targetRequestId.matches("[0-9a-f-]{36}")) status.setText("当前电脑授权已失效，请返回名单与记录重新进入。");
    }
    private String targetRequestId;

    /**
     * Loads on the first resume only. attemptedLoad is set at the start of load, so later resumes
     * never reload, even after a failure; a load that ended while paused, and so was not rendered
     * (the pickers are still empty), is rendered here.
     */
    @Override protected void onResume() { super.onResume(); active = true; findViewById(android.R.id.content).setVisibility(View.VISIBLE); if (!attemptedLoad && !busy && targetRequestId != null) load();
        else if (busy && targetManifest != null && sourcePicker.getCount() == 0) renderLoaded(); }
    /**
     * Hides the content while paused, so record data is not drawn while the activity is in the
     * background.
     */
    @Override protected void onPause() { active = false; findViewById(android.R.id.content).setVisibility(View.INVISIBLE); super.onPause(); }
    /**
     * Sets destroyed and revoked and bumps generation, so posted results and the expiry callback
     * both become no-ops. The registration lock makes sure no lease added by the worker is missed.
     */
    @Override protected void onDestroy() { destroyed = true; revoked = true; generation++; worker.shutdownNow(); clearSensitiveData();
        synchronized (registrations) { for (AutoCloseable lease : registrations) close(lease); registrations.clear(); } super.onDestroy(); }

    /**
     * The token taken here goes with the posted result; if expiry or destroy bumps generation
     * first, the result is thrown away.
     */
    private void load() { attemptedLoad = true; busy = true; int token = ++generation; worker.execute(() -> {
        try {
            // The lease's expiry callback is posted to the main thread, where expired() wipes
            // state; register closes it at once if the screen has already gone away.
            TransferAccess target = runtime.transferAccessForRequest(targetRequestId); register(target.beginRequest(() -> main.post(this::expired)));
            // Without a target manifest there is no roster or task to relay into, so loading stops
            // and the catch shows the error.
            TransferOutbox targetStore = TransferOutbox.open(getApplicationContext(), target); JSONObject targetTask = targetStore.manifest(); if (targetTask == null) throw new Exception("TARGET_MANIFEST_REQUIRED");
            List<SourceDevice> loaded = new ArrayList<>();
            for (AccountRuntime.VerifiedTransferDevice device : runtime.verifiedTransferDevices()) {
                // The current computer's own grant is also listed among verified devices and must
                // not be offered as a source.
                if (targetRequestId.equals(device.approvalRequestId)) continue;
                TransferAccess source = runtime.transferAccessForRequest(device.approvalRequestId);
                TransferOutbox store = TransferOutbox.open(getApplicationContext(), source); JSONObject sourceTask = store.manifest();
                // Pending records are added first and delivered ones after, so each device's list
                // shows all pending records before any delivered one.
                SourceDevice item = new SourceDevice(device.displayId, source, store); addRecords(item, store.pending(), false, sourceTask); addRecords(item, store.delivered(), true, sourceTask);
                // A source lease is taken only for devices that have records; devices with nothing
                // to carry are dropped.
                if (!item.records.isEmpty()) { register(source.beginRequest(() -> main.post(this::expired))); loaded.add(item); }
            }
            // Earlier relays of the same source student to this task suggest a target; conflicting mappings suggest nothing.
            JSONArray noTransform = targetStore.relaySources(); String targetDeviceId = target.grant().getJSONObject("payload").getString("sourceDeviceId"); JSONObject targetTaskValue = TransferTask.fromManifest(targetTask);
            for (SourceDevice source : loaded) {
                JSONObject sourcePayload = source.access.grant().getJSONObject("payload"); Map<String, String> suggested = new HashMap<>(); Set<String> corpus = new HashSet<>();
                // An artifact counts only if it names this source's account, workspace, phone
                // device (the source grant's targetDeviceId) and source device, as well as this
                // target device and target task.
                for (int index = 0; index < noTransform.length(); index++) { JSONObject artifact = noTransform.getJSONObject(index); if (!sourcePayload.getString("accountId").equals(artifact.optString("accountId"))
                        || !sourcePayload.getString("workspaceId").equals(artifact.optString("workspaceId")) || !sourcePayload.getString("targetDeviceId").equals(artifact.optString("phoneDeviceId"))
                        || !sourcePayload.getString("sourceDeviceId").equals(artifact.optString("sourceDeviceId"))
                        || !targetDeviceId.equals(artifact.optString("targetDeviceId")) || !sameTask(targetTaskValue, artifact.optJSONObject("targetTask"))) continue;
                    // The key joins the canonical source task and the source student id, so the
                    // same student id under another task is a different key.
                    String key = TransferReceiptPolicy.canonical(artifact.getJSONObject("sourceTask")) + "|" + artifact.getString("sourceStudentId");
                    // Keys whose artifacts name different targets go into corpus. For example,
                    // artifacts mapping K to s1 and then to s2 leave s2 in suggested, but K is in
                    // corpus and gives no suggestion.
                    String old = suggested.put(key, artifact.getString("targetStudentId")); if (old != null && !old.equals(artifact.getString("targetStudentId"))) corpus.add(key); }
                // The suggestion is written on the worker before the result is posted;
                // renderBatchOptions reads it to preselect a target.
                for (SourceRecord record : source.records) { String key = TransferReceiptPolicy.canonical(record.task) + "|" + record.record.getString("localStudentId"); if (!corpus.contains(key)) record.suggestedTargetId = suggested.get(key); } }
            // target.check() runs once more before anything is published. The post then installs
            // the target handles and the source list only if the token is still current.
            target.check(); main.post(() -> { if (!current(token)) return; targetAccess = target; targetOutbox = targetStore; targetManifest = targetTask; sources.clear(); sources.addAll(loaded); renderLoaded(); });
        } catch (Exception ignored) { main.post(() -> { if (current(token)) { busy = false; carry.setEnabled(false); status.setText("无法读取有效的两台电脑授权或当前任务，请返回“我的设备”重新确认，并先获取当前电脑名单。"); } }); } }); }

    /**
     * Turns each batch record into a SourceRecord with a delivered flag. A display name is
     * attached only when the batch task matches the source manifest's task, because only that
     * manifest's roster can resolve the id.
     */
    private void addRecords(SourceDevice source, List<TransferOutbox.PendingBatch> batches, boolean delivered, JSONObject rawSourceTask) throws Exception {
        JSONObject sourceTaskValue = rawSourceTask == null ? null : TransferTask.fromManifest(rawSourceTask); Map<String, String> sourceNames = new HashMap<>();
        if (rawSourceTask != null) { JSONArray sourceRoster = rawSourceTask.getJSONArray("roster"); for (int index = 0; index < sourceRoster.length(); index++) { JSONObject student = sourceRoster.getJSONObject(index); sourceNames.put(student.getString("localStudentId"), student.getString("name")); } }
        for (TransferOutbox.PendingBatch batch : batches) for (int index = 0; index < batch.records.length(); index++) { JSONObject record = batch.records.getJSONObject(index);
            // If the tasks differ, or either task is missing, name stays null and the label falls
            // back to the raw source id.
            String name = sourceTaskValue != null && batch.task != null && TransferTask.same(batch.task, sourceTaskValue) ? sourceNames.get(record.optString("localStudentId")) : null;
            source.records.add(new SourceRecord(source, batch.batchId, batch.task, record, delivered, name, batch.needsRecheck)); } }

    /**
     * Does nothing while paused or revoked. Source and student pickers both start with a
     * placeholder, so their real entries sit at position index + 1.
     */
    private void renderLoaded() { if (!active || destroyed || revoked) return; busy = false; List<String> devices = new ArrayList<>(); devices.add("请选择来源电脑");
        for (SourceDevice source : sources) devices.add("电脑 " + source.displayId + "（" + source.records.size() + " 条）"); sourcePicker.setAdapter(adapter(devices));
        List<String> students = new ArrayList<>(); students.add("请选择当前名单学生（不会自动匹配）"); JSONArray roster = targetManifest.optJSONArray("roster");
        // Student entries follow roster order exactly; submit relies on this when it reads
        // roster[position - 1].
        for (int index = 0; index < roster.length(); index++) students.add(roster.optJSONObject(index).optString("name") + " · " + roster.optJSONObject(index).optString("localStudentId")); studentPicker.setAdapter(adapter(students));
        // Carrying and batch mode are enabled only when at least one source device has records.
        targetTask.setText("当前电脑任务/课次：" + targetManifest.optString("classSessionId") + "\n规则：" + targetManifest.optString("ruleRef")); carry.setEnabled(!sources.isEmpty()); batchMode.setEnabled(!sources.isEmpty());
        status.setText(sources.isEmpty() ? "没有可携带的另一台电脑记录。需要两台电脑授权都有效。" : "请选择来源电脑、记录和当前名单学生，并逐项确认。"); }

    /**
     * Choosing a source clears all four confirmations. Position 0 or an out-of-range position
     * leaves visibleRecords empty, which also leaves the batch groups empty.
     */
    private void showSource(int sourcePosition) { mapping.setChecked(false); task.setChecked(false); recalculate.setChecked(false); latestRoot.setChecked(false); visibleRecords.clear(); List<String> records = new ArrayList<>(); records.add("请选择来源记录");
        if (sourcePosition > 0 && sourcePosition <= sources.size()) { visibleRecords.addAll(sources.get(sourcePosition - 1).records); for (SourceRecord record : visibleRecords) records.add(record.label()); }
        // Batch groups hold only original records that have a task; any record with revisionOf is
        // left for the single-record path.
        recordPicker.setAdapter(adapter(records)); batchGroups.clear(); for (SourceRecord source : visibleRecords) { if (source.task == null || source.record.has("revisionOf")) continue;
            // Tasks are grouped by a linear search with sameTask, so groups keep the order in
            // which their first record appears.
            BatchGroup group = null; for (BatchGroup item : batchGroups) if (sameTask(item.task, source.task)) { group = item; break; }
            if (group == null) { group = new BatchGroup(source.task); batchGroups.add(group); } group.records.add(source); } List<String> tasks = new ArrayList<>();
        for (BatchGroup group : batchGroups) tasks.add("任务 " + group.task.optString("classSessionId") + "（" + group.records.size() + " 条原始记录）"); batchTaskPicker.setAdapter(adapter(tasks)); renderBatchOptions();
        detail.setText("请选择一条来源记录；同名学生也必须手选当前名单身份。"); }
    private void renderBatchOptions() { if (batchRows == null) return; batchRows.removeAllViews();
        // No groups means either no source is chosen or the source has only revisions; the summary
        // says which, and no rows are built.
        if (batchGroups.isEmpty() || targetManifest == null) { batchSummary.setText(visibleRecords.isEmpty() ? "请选择来源电脑。" : "当前来源只有更正记录，需回到单条入口处理。"); return; }
        // With no task selected the picker reports -1, and the rows stay empty.
        int groupPosition = batchTaskPicker.getSelectedItemPosition(); if (groupPosition < 0 || groupPosition >= batchGroups.size()) return;
        BatchGroup group = batchGroups.get(groupPosition); JSONObject sourceTask = group.task; Map<String, List<SourceRecord>> byStudent = new LinkedHashMap<>();
        // LinkedHashMap keeps students in first-seen record order, so rows follow the order of the
        // records.
        for (SourceRecord record : group.records) byStudent.computeIfAbsent(record.record.optString("localStudentId"), key -> new ArrayList<>()).add(record);
        // Counts the revisions of the same task that the batch leaves out, so the summary can
        // report them.
        JSONArray roster = targetManifest.optJSONArray("roster"); int skippedRevisions = 0; for (SourceRecord record : visibleRecords) if (sameTask(sourceTask, record.task) && record.record.has("revisionOf")) skippedRevisions++;
        batchOriginalCount = group.records.size(); batchCorrectionCount = skippedRevisions; batchTaskLabel = sourceTask.optString("classSessionId"); updateBatchSummary(byStudent.size());
        // The rule checkbox is needed if any record's item has no known unit and the two manifests
        // name different ruleRef values.
        boolean ruleConfirmationNeeded = false; for (SourceRecord record : group.records) if (BusinessRecordValue.unit(record.record.optString("item")) == null && !sourceTask.optString("ruleRef").equals(targetManifest.optString("ruleRef"))) ruleConfirmationNeeded = true;
        // In single mode showRecord controls this checkbox, so it is only changed here when batch
        // mode is on.
        if (batchMode.isChecked()) recalculate.setVisibility(ruleConfirmationNeeded ? View.VISIBLE : View.GONE);
        for (Map.Entry<String, List<SourceRecord>> student : byStudent.entrySet()) { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
            // Each row holds the include checkbox at child 0 and the target spinner at child 1;
            // updateBatchSummary and submitBatch read the rows by these positions. Every student
            // starts included.
            String name = student.getValue().get(0).name; CheckBox ready = check((name == null ? "来源学生" : name) + " · " + student.getKey() + "（" + student.getValue().size() + " 条）", "relay-batch-student-" + student.getKey());
            ready.setChecked(true); row.addView(ready, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); Spinner target = spinner("relay-batch-target-" + student.getKey()); List<String> choices = new ArrayList<>(); choices.add("选择当前名单学生");
            // Choices list the target roster in order after a placeholder, skipping roster entries
            // that are null.
            for (int index = 0; roster != null && index < roster.length(); index++) { JSONObject studentIdentity = roster.optJSONObject(index); if (studentIdentity == null) continue; String localId = studentIdentity.optString("localStudentId"); choices.add(studentIdentity.optString("name") + " · " + localId); }
            // A suggestion matching roster index i selects spinner position i + 1; for example a
            // match at roster[2] selects position 3.
            target.setAdapter(adapter(choices)); if (student.getValue().get(0).suggestedTargetId != null) for (int index = 0; index < roster.length(); index++) if (student.getValue().get(0).suggestedTargetId.equals(roster.optJSONObject(index).optString("localStudentId"))) { target.setSelection(index + 1); break; }
            // Changing any target clears the mapping confirmation, so the user must confirm again
            // after editing.
            target.setOnItemSelectedListener(new SimpleSelection() { @Override public void selected(int position) { mapping.setChecked(false); } });
            // The row tag holds the source student id; submitBatch matches records to rows by it.
            row.addView(target, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); row.setTag(student.getKey()); ready.setOnCheckedChangeListener((view, value) -> { mapping.setChecked(false); updateBatchSummary(byStudent.size()); }); batchRows.addView(row); } }
    /**
     * Counts rows whose include checkbox is unchecked. When renderBatchOptions calls this before
     * rebuilding rows there are no rows yet, so it reports 0 excluded.
     */
    private void updateBatchSummary(int students) { int excluded = 0; for (int index = 0; index < batchRows.getChildCount(); index++) if (!((CheckBox) ((LinearLayout) batchRows.getChildAt(index)).getChildAt(0)).isChecked()) excluded++;
        batchSummary.setText("来源任务 " + batchTaskLabel + "：" + students + " 名学生、" + batchOriginalCount + " 条原始记录；已排除 " + excluded + " 名，待处理更正 " + batchCorrectionCount + " 条。"); }
    /**
     * Used whenever the selection that the confirmations refer to changes, so no confirmation
     * carries over to another choice.
     */
    private void clearConfirmations() { mapping.setChecked(false); task.setChecked(false); recalculate.setChecked(false); latestRoot.setChecked(false); }

    /**
     * Ignored in batch mode. A change of record clears the mapping, rule and root confirmations
     * but keeps the task confirmation.
     */
    private void showRecord(int recordPosition) { if (batchMode.isChecked()) return; mapping.setChecked(false); recalculate.setChecked(false); latestRoot.setChecked(false); if (recordPosition <= 0 || recordPosition > visibleRecords.size()) { detail.setText("请选择一条来源记录；同名学生也必须手选当前名单身份。"); return; } SourceRecord source = visibleRecords.get(recordPosition - 1); JSONObject record = source.record;
        // Items with a known unit carry their canonical value unchanged, so rescoring applies only
        // to items without one.
        String knownItem = record.optString("item"); boolean knownCanonical = BusinessRecordValue.unit(knownItem) != null; recalculate.setVisibility(knownCanonical ? View.GONE : View.VISIBLE);
        // Root acknowledgement is offered for revisions other than class_points; a points revision
        // instead requires its parent to be carried first.
        latestRoot.setVisibility(record.has("revisionOf") && !"class_points".equals(knownItem) ? View.VISIBLE : View.GONE);
        // needsRecheck takes precedence over delivered when the status line is built.
        detail.setText("来源电脑：" + source.source.displayId + "\n来源状态：" + (source.needsRecheck ? "原电脑恢复后待重新核对" : source.delivered ? "已送达原电脑" : "待发送到原电脑")
                + "\n来源身份：" + (source.name == null ? "姓名待核对；来源ID " : source.name + " · ") + record.optString("localStudentId") + "\n来源任务：" + source.task.optString("classSessionId")
                + "\n" + recordValue(record) + (record.has("revisionOf") ? "class_points".equals(knownItem)
                ? "\n这是积分补加/扣减，须先携带原记录并确认当前电脑已入账，再携带这笔修正。"
                : "\n这是一条来源修订记录，提交时会核对父记录。" : "")); }
    /**
     * Batch mode goes to submitBatch. Single mode requires a record, a roster student and both the
     * mapping and task confirmations; rule and root are checked by relayFrom, whose error codes
     * message() maps to text.
     */
    private void submit() { if (batchMode != null && batchMode.isChecked()) { submitBatch(); return; } int recordPosition = recordPicker.getSelectedItemPosition(); int studentPosition = studentPicker.getSelectedItemPosition(); if (recordPosition <= 0 || recordPosition > visibleRecords.size()
            || studentPosition <= 0 || !mapping.isChecked() || !task.isChecked()) { status.setText("请手选来源记录和当前名单学生，并确认身份映射与目标任务。"); return; }
        // studentPosition - 1 indexes the roster because the student picker starts with a
        // placeholder.
        SourceRecord source = visibleRecords.get(recordPosition - 1); JSONArray targetRoster = targetManifest.optJSONArray("roster"); String targetStudentId = targetRoster.optJSONObject(studentPosition - 1).optString("localStudentId");
        // Checkbox states are read on the main thread before the work is handed to the worker.
        boolean useLocalRule = recalculate.isChecked(); boolean rootAcknowledged = latestRoot.isChecked(); busy = true; carry.setEnabled(false); status.setText("正在核对两台电脑授权并保存…");
        worker.execute(() -> {
            try { TransferOutbox.RelayResult result = targetOutbox.relayFrom(source.source.outbox, source.source.access, targetAccess, source.batchId,
                        source.record.getString("recordId"), targetStudentId, targetManifest, useLocalRule, rootAcknowledged);
                // Only the last 8 characters of the new record id are shown. The button is enabled
                // again, so another record can be carried.
                main.post(() -> { if (!destroyed && !revoked) { busy = false; carry.setEnabled(true); status.setText("已携带到当前电脑待发送队列。记录号末 8 位：" + result.recordId.substring(result.recordId.length() - 8)
                        + "。请返回后使用原有“发送当前任务记录”。"); } });
            } catch (Exception e) { main.post(() -> { if (!destroyed && !revoked) { busy = false; carry.setEnabled(true); status.setText(message(e)); } }); }
        }); }
    /**
     * Batch mode needs the mapping and task confirmations. The rule confirmation is checked by
     * relayManyFrom, and the root acknowledgement is always false because groups hold only
     * originals.
     */
    private void submitBatch() { if (sources.isEmpty() || targetManifest == null || !mapping.isChecked() || !task.isChecked()) { status.setText("请确认来源任务、当前名单和目标任务。"); return; }
        int groupPosition = batchTaskPicker.getSelectedItemPosition(); if (groupPosition < 0 || groupPosition >= batchGroups.size()) { status.setText("请选择来源任务。"); return; }
        BatchGroup group = batchGroups.get(groupPosition); SourceRecord firstRecord = group.records.isEmpty() ? null : group.records.get(0);
        if (firstRecord == null) { status.setText("当前来源任务没有可批量携带的原始记录。"); return; } JSONArray roster = targetManifest.optJSONArray("roster"); List<TransferOutbox.RelaySelection> selections = new ArrayList<>();
        // Reads each row by child position: 0 is the include checkbox and 1 is the target spinner.
        for (int rowIndex = 0; rowIndex < batchRows.getChildCount(); rowIndex++) { LinearLayout row = (LinearLayout) batchRows.getChildAt(rowIndex); CheckBox include = (CheckBox) row.getChildAt(0); Spinner target = (Spinner) row.getChildAt(1);
            // One included student without a target stops the whole batch before any work starts;
            // unchecking that student lets the rest go through.
            if (!include.isChecked()) continue; if (target.getSelectedItemPosition() <= 0 || roster == null || target.getSelectedItemPosition() > roster.length()) { status.setText("每名学生都要选择当前电脑名单身份，未选择的可取消携带。"); return; }
            String targetStudentId = roster.optJSONObject(target.getSelectedItemPosition() - 1).optString("localStudentId");
            // Every record of this source student in the group goes to the same chosen target id.
            for (SourceRecord item : group.records) if (row.getTag().equals(item.record.optString("localStudentId"))) selections.add(new TransferOutbox.RelaySelection(item.batchId, item.record.optString("recordId"), targetStudentId));
        }
        if (selections.isEmpty()) { status.setText("没有选择要携带的原始记录。"); return; } busy = true; carry.setEnabled(false); status.setText("正在核对并批量携带，请稍候…");
        boolean useLocalRule = recalculate.isChecked(); worker.execute(() -> {
            // firstRecord supplies the source outbox, access and task for every selection. This
            // holds because all groups are built from one source's records, and every record in a
            // group has a matching task.
            try { List<TransferOutbox.RelayResult> results = targetOutbox.relayManyFrom(firstRecord.source.outbox, firstRecord.source.access, targetAccess,
                        selections, firstRecord.task, targetManifest, useLocalRule, false);
        // Results marked replay already existed and keep their send state. For example, 5 results
        // with 2 replays report 3 new records and 2 existing ones.
        int replayed = 0; for (TransferOutbox.RelayResult item : results) if (item.replay) replayed++; String done = "已批量携带 " + (results.size() - replayed) + " 条新记录到当前电脑待发送队列。"
                + (replayed == 0 ? "" : "已有 " + replayed + " 条记录，保留原发送状态。") + "更正记录仍需单条核对。"; main.post(() -> { if (!destroyed && !revoked) { busy = false; carry.setEnabled(true); status.setText(done); } });
            } catch (Exception e) { main.post(() -> { if (!destroyed && !revoked) { busy = false; carry.setEnabled(true); status.setText(message(e)); } }); }
        }); }
    /**
     * Maps error messages to user text. IOException and storage failures are checked first; any
     * code not listed gets the generic text about changed authorization or records.
     */
    private static String message(Exception e) { String code = e.getMessage(); if (e instanceof IOException || "OUTBOX_STORAGE_FAILED".equals(code)) return "保存未完成，请检查手机剩余空间后重试；来源记录保留。";
        if ("OUTBOX_RELAY_RULE_CONFIRM_REQUIRED".equals(code)) return "两台电脑规则不同。请确认只携带原始值，并按当前电脑规则重新计算评分。";
        if ("OUTBOX_RELAY_ROOT_CONFIRM_REQUIRED".equals(code)) return "来源修订的原记录尚未携带。请核对后勾选“最新值作为新根记录”。";
        if ("OUTBOX_RELAY_REVISION_REVIEW_REQUIRED".equals(code)) return "对应父记录尚未送达或已有后续更正，请先人工核对。";
        if ("OUTBOX_RELAY_ITEM_UNKNOWN".equals(code)) return "旧跳绳记录没有明确时长，不能当作一分钟跳绳携带，请重新核对录入。";
        if ("OUTBOX_RELAY_COLLISION".equals(code)) return "这条来源记录已用另一种映射携带，已拒绝重复改绑，请人工核对。";
        if ("OUTBOX_RELAY_POINTS_PARENT_REQUIRED".equals(code)) return "这笔积分是补加或扣减，不能单独当作完整积分。请先携带原记录，确认当前电脑已入账后再携带修正。";
        if ("OUTBOX_COMMITTED_RECEIPT_REQUIRED".equals(code)) return "请先在当前电脑确认原记录入账，并回到名单与记录刷新结果，再携带这笔更正。";
        if ("OUTBOX_FULL".equals(code) || "OUTBOX_HISTORY_FULL".equals(code)) return "当前电脑待发送记录已达到容量上限，请先发送或整理已有记录后重试。";
        if ("OUTBOX_RELAY_MAPPING_REQUIRED".equals(code)) return "学生对应尚未核对，或多名来源学生选到了同一个人，请重新选择。";
        return "携带未完成。两台电脑授权、当前任务或来源记录已变化，请重新进入核对。"; }
    /**
     * A malformed task counts as different, so it never joins a group or matches an artifact, and
     * it never throws into the caller.
     */
    private static boolean sameTask(JSONObject first, JSONObject second) { try { return TransferTask.same(first, second); } catch (Exception ignored) { return false; } }
    /**
     * Items with no known unit show the raw value and unit text; known items are formatted through
     * BusinessRecordValue, with a missing value passed as NaN.
     */
    private static String recordValue(JSONObject record) { String item = record.optString("item"); if (BusinessRecordValue.unit(item) == null) return item + " = " + record.opt("value") + " " + record.optString("unit");
        return BusinessRecordValue.label(item) + "：" + BusinessRecordValue.display(item, record.optDouble("value", Double.NaN)); }
    private TextView text(String value) { TextView view = new TextView(this); view.setText(value); return view; }
    private TextView note(String value) { TextView view = text(value); TransferUi.note(view, this); return view; }
    private TextView label(String value) { TextView view = text(value); TransferUi.note(view, this); view.setTextSize(16); return view; }
    private Spinner spinner(String tag) { Spinner value = new Spinner(this); value.setTag(tag); return value; }
    private CheckBox check(String value, String tag) { CheckBox box = new CheckBox(this); box.setText(value); box.setTag(tag); return box; }
    /**
     * Full-width, wrap-content params whose top margin gives the vertical spacing in dp.
     */
    private LinearLayout.LayoutParams gap(int dp) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = TransferUi.dp(this, dp); return params; }
    private ArrayAdapter<String> adapter(List<String> values) { ArrayAdapter<String> value = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        value.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); return value; }
    /**
     * A result belongs to the latest load only if no later load, expiry or destroy has bumped
     * generation since its token was taken.
     */
    private boolean current(int token) { return token == generation && !destroyed && !revoked; }
    /**
     * Runs at most once through the revoked flag. Bumping generation makes an in-flight load
     * result be discarded, and all loaded data is wiped.
     */
    private void expired() { if (destroyed || revoked) return; revoked = true; generation++; busy = false; clearSensitiveData(); carry.setEnabled(false);
        status.setText("电脑授权已失效，请返回“我的设备”重新确认。"); }
    /**
     * Drops every reference to records, handles and manifest, and empties every picker and text.
     * The null guards allow this to run even when some views were never created.
     */
    private void clearSensitiveData() { sources.clear(); visibleRecords.clear(); targetManifest = null; targetAccess = null; targetOutbox = null;
        if (sourcePicker != null) sourcePicker.setAdapter(adapter(new ArrayList<>())); if (recordPicker != null) recordPicker.setAdapter(adapter(new ArrayList<>()));
        if (studentPicker != null) studentPicker.setAdapter(adapter(new ArrayList<>())); if (batchMode != null) { batchMode.setChecked(false); batchMode.setEnabled(false); }
        if (batchRows != null) { batchRows.removeAllViews(); batchRows.setVisibility(View.GONE); } batchGroups.clear(); if (batchTaskPicker != null) { batchTaskPicker.setAdapter(adapter(new ArrayList<>())); batchTaskPicker.setVisibility(View.GONE); }
        if (batchSummary != null) batchSummary.setText(""); if (detail != null) detail.setText(""); if (targetTask != null) targetTask.setText("");
        if (mapping != null) mapping.setChecked(false); if (task != null) task.setChecked(false); if (recalculate != null) recalculate.setChecked(false); if (latestRoot != null) latestRoot.setChecked(false); }
    /**
     * Closing errors are ignored so that one failing lease does not stop the others from closing.
     */
    private static void close(AutoCloseable value) { try { if (value != null) value.close(); } catch (Exception ignored) { } }
    /**
     * Holding the same lock as onDestroy means a lease that arrives after destroy or revoke is
     * closed at once instead of being kept.
     */
    private void register(AutoCloseable value) { synchronized (registrations) { if (!destroyed && !revoked) registrations.add(value); else close(value); } }

    /**
     * One other computer: its display id, its access and outbox handles, and its pending and
     * delivered records in load order.
     */
    private static final class SourceDevice { final String displayId; final TransferAccess access; final TransferOutbox outbox; final List<SourceRecord> records = new ArrayList<>();
        SourceDevice(String displayId, TransferAccess access, TransferOutbox outbox) { this.displayId = displayId; this.access = access; this.outbox = outbox; } }
    private static final class BatchGroup { final JSONObject task; final List<SourceRecord> records = new ArrayList<>(); BatchGroup(JSONObject task) { this.task = task; } }
    /**
     * suggestedTargetId is the only field that can change; load sets it on the worker before the
     * record is published to the main thread.
     */
    private static final class SourceRecord { final SourceDevice source; final String batchId; final JSONObject task; final JSONObject record; final boolean delivered; final boolean needsRecheck;
        final String name; String suggestedTargetId; SourceRecord(SourceDevice source, String batchId, JSONObject task, JSONObject record, boolean delivered, String name, boolean needsRecheck) {
            this.source = source; this.batchId = batchId; this.task = task; this.record = record; this.delivered = delivered; this.name = name; this.needsRecheck = needsRecheck; }
        /**
         * Status text follows the same precedence as the detail view: needsRecheck first, then
         * delivered, then pending.
         */
        String label() { return (needsRecheck ? "恢复后待核对" : delivered ? "已送达" : "待发送") + " · " + (name == null ? "来源ID " : name + " / ")
                + record.optString("localStudentId") + " · " + recordValue(record) + " · 任务 " + task.optString("classSessionId"); } }
    /**
     * onNothingSelected is reported as position 0, which is the placeholder on pickers that have
     * one; on batchTaskPicker it is the first group.
     */
    private abstract static class SimpleSelection implements AdapterView.OnItemSelectedListener { @Override public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) { selected(position); }
        @Override public final void onNothingSelected(AdapterView<?> parent) { selected(0); } public abstract void selected(int position); }
}
