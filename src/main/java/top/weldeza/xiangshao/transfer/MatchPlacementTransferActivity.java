/*
 * Collects competition placings per student, keeps unsent input as an encrypted local draft, and
 * hands valid placings to the recoverable-record queue. Once the recovery queue loads, the roster
 * is rendered as one name-and-number row per student, and any stored draft is read on a worker
 * thread while entry stays disabled. Each keystroke updates three maps keyed by localStudentId
 * (raw text, capture time, enqueue receipt) and schedules a debounced draft write. Submitting
 * turns the maps into records, writes their receipts into the draft, and clears only the submitted
 * rows, so a later restore can skip entries whose receipts are still queued.
 */
package top.weldeza.xiangshao.transfer;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 赛事名次：只给取得名次的学生填 1–999 的名次。 */
public final class MatchPlacementTransferActivity extends SecureTransferActivity {
    /**
     * Key under which drafts are written, read and completed in the draft store; it is also
     * returned as the record item.
     */
    private static final String DRAFT_KIND = "match_placement";
    private static final long DRAFT_DEBOUNCE_MS = 500L;
    private LinearLayout rows; private TextView message; private JSONArray roster;
    private JSONObject draftManifest;
    private boolean draftReady;
    private boolean programmaticFill;
    private boolean restoring;
    /**
     * Incremented on every restoreDraft call; a worker result whose generation no longer matches
     * is dropped, so only the newest read is applied.
     */
    private int restoreGeneration;
    /**
     * Set when the stored draft could not be checked; while it is true, draftReady stays false,
     * saves are skipped so the unread draft on disk is not overwritten, and entry is not
     * re-enabled.
     */
    private boolean recoveryBlocked;
    /**
     * The three maps share localStudentId keys: trimmed raw text, the time that entry was
     * captured, and the receipt of a record already enqueued from it.
     */
    private final Map<String, String> rawInputs = new HashMap<>();
    private final Map<String, Long> capturedAt = new HashMap<>();
    private final Map<String, String> enqueuedReceipt = new HashMap<>();
    /**
     * Built with the 500 ms delay and saveDraftNow as its action; it is cancelled before every
     * direct save, submit or reset.
     */
    private final DraftDebouncer draftSaver = new DraftDebouncer(DRAFT_DEBOUNCE_MS, this::saveDraftNow);

    @Override protected String recordItem() { return DRAFT_KIND; }
    @Override protected void onCreate(Bundle b) { super.onCreate(b); setTitle("赛事名次"); ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(TransferUi.PAGE_BG);
        LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL); wrap.setBackgroundColor(TransferUi.PAGE_BG); int pad = TransferUi.dp(this, 16); wrap.setPadding(pad, TransferUi.dp(this, 14), pad, pad);
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.VERTICAL); TransferUi.card(header, this);
        TextView title = new TextView(this); title.setText("赛事名次"); TransferUi.title(title, this); header.addView(title);
        message = new TextView(this); TransferUi.note(message, this); header.addView(message); wrap.addView(header);
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); gap.topMargin = TransferUi.dp(this, 12); header.setLayoutParams(gap);
        rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); TransferUi.card(rows, this); wrap.addView(rows, gap);
        Button save = new Button(this); save.setText("记入待发送名次"); TransferUi.primaryButton(save, this); wrap.addView(save, gap);
        Button back = new Button(this); back.setText("返回"); TransferUi.ghostButton(back, this); back.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams backGap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); backGap.topMargin = TransferUi.dp(this, 10); wrap.addView(back, backGap);
        scroll.addView(wrap); setContentView(scroll); save.setOnClickListener(v -> submit());
        // The callback runs once the recovery data arrives: d must hold a "roster" array, and
        // draftManifest is a copy of all of d, used to key every draft read and write.
        loadRecoveryQueue(rows, message, save, (d, pending) -> {
            roster = d.getJSONArray("roster"); draftManifest = new JSONObject(d.toString());
            message.setText("只给取得名次的学生填 1—999 的名次；未填名的学生不会记录。");
            for (int i=0;i<roster.length();i++) { renderStudent(i); }
            // Rows must exist before restoreDraft, because restore finds each field through the
            // "row"+index and "place" tags set in renderStudent.
            restoreDraft(pending);
            if (!pending.isEmpty()) { message.setText(message.getText() + " 已核对本机待发与已送达记录。"); }
        });
    }

    /**
     * Builds one row for roster entry index; the id captured here keys every map update from that
     * field. Any JSON error leaves that student without a row.
     */
    private void renderStudent(int index) {
        try { String id = roster.getJSONObject(index).getString("localStudentId");
            String name = roster.getJSONObject(index).getString("name");
            // The tag "row"+index is how submit and applyDraft find this row's field again.
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, TransferUi.dp(this, 5), 0, TransferUi.dp(this, 5)); row.setTag("row" + index);
            TextView label = new TextView(this); label.setText(name); label.setTextSize(17); label.setTextColor(TransferUi.INK); row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            EditText place = new EditText(this); place.setInputType(InputType.TYPE_CLASS_NUMBER); place.setTag("place"); place.setHint("名次");
            place.setTextColor(TransferUi.INK); place.setHintTextColor(TransferUi.INK_2); TransferUi.field(place, this);
            place.setPadding(TransferUi.dp(this, 12), TransferUi.dp(this, 10), TransferUi.dp(this, 12), TransferUi.dp(this, 10));
            place.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable editable) {
                    // Text set by setTextProgrammatically during restore or post-submit clearing
                    // must not count as a new entry, or it would reset the capture time and drop
                    // the receipt.
                    if (programmaticFill) { return; }
                    String value = editable.toString().trim();
                    // Clearing a field removes the student from all three maps, so an emptied
                    // field yields no record and no draft entry.
                    if (value.isEmpty()) {
                        rawInputs.remove(id);
                        capturedAt.remove(id);
                        enqueuedReceipt.remove(id);
                    } else {
                        rawInputs.put(id, value);
                        Long previous = capturedAt.get(id);
                        // The new capture time is derived from this student's previous time and
                        // the current clock.
                        capturedAt.put(id, EntryCaptureSupport.nextTakenAt(true, previous, System.currentTimeMillis()));
                        // Any edit after enqueueing drops the receipt, so the changed value no
                        // longer carries the identity of the record already queued from the old
                        // value.
                        enqueuedReceipt.remove(id);
                    }
                    scheduleDraftSave();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.55f); lp.leftMargin = TransferUi.dp(this, 10); row.addView(place, lp); rows.addView(row);
        } catch (Exception ignored) { }
    }

    /**
     * Cancels a pending debounced save first, so it does not run while the submission writes its
     * own draft.
     */
    private void submit() {
        if (roster == null) {
            return;
        }
        draftSaver.cancel();
        try {
            // placementRecords splits the inputs into valid records and invalid entries; receipts
            // and captured times are then reapplied to the records before anything is counted.
            EntryCaptureSupport.Build build = EntryCaptureSupport.placementRecords(
                    roster, rawInputs, capturedAt, System.currentTimeMillis());
            EntryCaptureSupport.restoreRecordIdentities(build.records, enqueuedReceipt);
            EntryCaptureSupport.retainRecordTimes(build.records, capturedAt, false);
            // Three outcomes: nothing typed; everything invalid, where only the draft is saved so
            // the bad text survives; or some valid records, which are queued while invalid ones
            // stay in their fields.
            if (build.records.length() == 0 && build.invalid.length() == 0) {
                message.setText("还没有填写任何名次。");
            } else if (build.records.length() == 0) {
                message.setText("全部名次未通过校验，未保存："
                        + EntryCaptureSupport.describeInvalid(build.invalid, 5) + "。请改正后再记入。");
                saveDraftNow();
            } else {
                Set<String> ids = new HashSet<>();
                // ids collects the submitted students; only these are cleared afterwards, so
                // invalid entries remain for correction.
                for (int i = 0; i < build.records.length(); i++) { ids.add(build.records.getJSONObject(i).getString("localStudentId")); }
                int parked = build.invalid.length(); int fallback = build.fallback;
                // Receipts for the records being submitted go into enqueuedReceipt before the
                // draft is encoded, so the draft written with them marks these entries as queued.
                for (int i=0;i<build.records.length();i++) {
                    JSONObject r = build.records.getJSONObject(i);
                    String rid = r.optString("recordId", null);
                    String receipt = EntryCaptureSupport.receiptOf(rid);
                    if (receipt != null) {
                        enqueuedReceipt.put(r.getString("localStudentId"), receipt);
                    }
                }
                JSONObject entries = EntryCaptureSupport.encodePlacementDraft(
                        rawInputs, capturedAt, enqueuedReceipt);
                TransferDraftStore store = drafts(); JSONObject manifest = draftManifest;
                // saveRecoverableRecords gets the records, the success text and three actions:
                // write the draft holding the new receipts, clear the submitted students from maps
                // and fields, and mark the submission complete in the store. Store and manifest
                // are captured now, so the actions use the values of this submit.
                saveRecoverableRecords(build.records, "已记入待发送（" + build.records.length() + " 名学生名次）。已在本机加密保存，已提交的输入已清空。"
                        + (parked > 0 ? " 另有 " + parked + " 项未通过校验未保存，已保留在输入框：" + EntryCaptureSupport.describeInvalid(build.invalid, 5) + "。" : "")
                        + (fallback > 0 ? " 其中 " + fallback + " 条按提交时刻记录（未捕获到输入时刻）。" : ""),
                        () -> { if (store == null || manifest == null) { throw new IllegalStateException("DRAFT_UNAVAILABLE"); }
                            store.write(DRAFT_KIND, manifest, entries); },
                        () -> { for (String id : ids) { rawInputs.remove(id); capturedAt.remove(id); enqueuedReceipt.remove(id); }
                            for (int i=0; i<roster.length();i++) { try { if (ids.contains(roster.getJSONObject(i).getString("localStudentId"))) {
                                // Fields are cleared through setTextProgrammatically so the
                                // watcher does not re-add the students just removed from the maps.
                                EditText field = rows.findViewWithTag("row"+i).findViewWithTag("place"); if (field != null) { setTextProgrammatically(field, ""); } } } catch (Exception ignored) { } } },
                        () -> store.completeSubmission(DRAFT_KIND, manifest, entries));
            }
        } catch (Exception e) { message.setText("保存失败，请重试；已填名次未丢失。"); }
    }

    /**
     * Resets all per-student state; with draftReady false and roster null, later saves and submits
     * return early until a roster is loaded again.
     */
    @Override protected void clearStudentData() {
        draftReady = false; roster = null; rawInputs.clear(); capturedAt.clear(); enqueuedReceipt.clear();
        draftSaver.cancel();
        draftManifest = null;
    }

    private void setTextProgrammatically(EditText field, String value) {
        programmaticFill = true;
        // finally resets the flag even if setText throws; otherwise all later typing would be
        // ignored.
        try { field.setText(value); } finally { programmaticFill = false; }
    }

    private void scheduleDraftSave() {
        // No save is scheduled while a draft is being applied or before the roster and manifest
        // exist.
        if (restoring || draftManifest == null || roster == null) {
            return;
        }
        draftSaver.schedule();
    }

    /**
     * Writes the current maps as the draft on a worker thread. It does nothing until a restore has
     * finished unblocked, so an empty page cannot overwrite a stored draft that has not yet been
     * read.
     */
    private void saveDraftNow() {
        if (!draftReady || recoveryBlocked || roster == null || draftManifest == null) {
            return;
        }
        JSONObject manifest = draftManifest;
        TransferDraftStore store = drafts();
        try {
            // Entries are encoded on the calling thread, so the worker writes the state as of this
            // call even if the maps change meanwhile.
            JSONObject entries = EntryCaptureSupport.encodePlacementDraft(
                    rawInputs, capturedAt, enqueuedReceipt);
            // One-element array lets the worker report failure to the completion callback, which
            // updates the message.
            boolean[] failed = new boolean[1];
            onWorker(() -> {
                try {
                    if (store == null) {
                        throw new IllegalStateException("DRAFT_UNAVAILABLE");
                    }
                    store.write(DRAFT_KIND, manifest, entries);
                } catch (Exception e) {
                    failed[0] = true;
                }
            }, () -> {
                if (failed[0]) {
                    message.setText("草稿未能保存在本机，请保留当前页面并重试。");
                }
            });
        } catch (Exception e) {
            message.setText("草稿未能保存在本机，请保留当前页面并重试。");
        }
    }

    /**
     * Unlike saveDraftNow, this writes synchronously on the current thread and ignores failures,
     * so the draft is written before this method returns.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        draftSaver.cancel();
        if (!draftReady || recoveryBlocked || roster == null || draftManifest == null) {
            return;
        }
        try {
            TransferDraftStore store = drafts();
            if (store != null) {
                store.write(DRAFT_KIND, draftManifest, EntryCaptureSupport.encodePlacementDraft(
                        rawInputs, capturedAt, enqueuedReceipt));
            }
        } catch (Exception ignored) { }
    }

    /**
     * Cancels the debounced save and writes at once, so edits still waiting out the delay are
     * saved when the page is paused.
     */
    @Override protected void onPause() {
        draftSaver.cancel();
        saveDraftNow();
        super.onPause();
    }

    /**
     * Reads the draft for the current manifest on a worker while entry is disabled, then applies
     * it on completion; editing is re-enabled only when the result is current and recovery is not
     * blocked.
     */
    void restoreDraft(List<TransferOutbox.PendingBatch> pending) {
        if (roster == null || rows == null) {
            return;
        }
        JSONObject manifest = draftManifest;
        // If restoreDraft runs again before this read finishes, the older completion sees a stale
        // generation and returns without touching state.
        int generation = ++restoreGeneration;
        TransferDraftStore.Snapshot[] snapshot = new TransferDraftStore.Snapshot[1];
        setEntryEnabled(false);
        onWorker(() -> {
            if (drafts() != null && manifest != null) {
                snapshot[0] = drafts().read(DRAFT_KIND, manifest);
            }
        }, () -> {
            if (generation != restoreGeneration) {
                return;
            }
            // recoveryBlocked is reset here and may be set again by applyDraft; draftReady follows
            // from its final value.
            recoveryBlocked = false;
            applyDraft(snapshot[0], pending);
            draftReady = !recoveryBlocked;
            if (draftReady) {
                setEntryEnabled(true);
            }
        });
    }

    /**
     * Missing or UNAVAILABLE snapshots block recovery; EXPIRED and KEPT_OTHER only explain and
     * leave entry open; other statuses besides FOUND do nothing; FOUND refills the fields.
     */
    private void applyDraft(TransferDraftStore.Snapshot snapshot, List<TransferOutbox.PendingBatch> pending) {
        if (snapshot == null) {
            recoveryBlocked = true;
            message.setText("本机草稿暂时无法核对，未开放编辑；请重新打开本页重试。");
            return;
        }
        if (snapshot.status == TransferDraftStore.Status.UNAVAILABLE) {
            recoveryBlocked = true;
            message.setText("本机草稿暂时无法核对，未开放编辑；请重新打开本页重试。");
            return;
        }
        if (snapshot.status == TransferDraftStore.Status.EXPIRED) {
            message.setText("有超过 7 天未保存的名次草稿，已按过期清理，请重新录入。");
            return;
        }
        if (snapshot.status == TransferDraftStore.Status.KEPT_OTHER) {
            message.setText("检测到另一课次的未保存名次：因任务或名单已变化未自动恢复；草稿保留在本机加密文件中，回到对应课次可继续。");
            return;
        }
        if (snapshot.status != TransferDraftStore.Status.FOUND) {
            return;
        }
        try {
            Map<String, String> entries = new HashMap<>();
            Map<String, Long> times = new HashMap<>();
            Map<String, String> receipts = new HashMap<>();
            EntryCaptureSupport.decodePlacementDraft(snapshot.entries, entries, times, receipts);
            // Receipts of batches still pending for the draft's task; an entry whose receipt
            // counts as residue of these was already submitted and is not refilled.
            Set<String> queued = EntryCaptureSupport.queuedReceiptsForTask(pending, snapshot.task);
            int restored = 0;
            int parked = 0;
            String firstParked = null;
            int alreadyPending = 0;
            // restoring stops scheduleDraftSave while the maps are refilled; finally clears it
            // even if a row fails.
            restoring = true;
            try {
                for (int index = 0; index < roster.length(); index++) {
                    String id = roster.getJSONObject(index).getString("localStudentId");
                    String raw = entries.get(id);
                    // Empty values and values longer than 32 characters are skipped rather than
                    // restored.
                    if (raw == null || raw.isEmpty() || raw.length() > 32) {
                        continue;
                    }
                    String invalidReason = EntryCaptureSupport.placementInvalidReason(raw);
                    String receipt = receipts.get(id);
                    // Invalid text is always put back so it can be corrected; valid text is put
                    // back only when its receipt is not enqueued residue. A valid entry whose
                    // receipt is in queued is counted as alreadyPending and its field stays empty.
                    if (invalidReason != null
                            || !EntryCaptureSupport.isEnqueuedResidue(receipt, queued)) {
                        EditText field = rows.findViewWithTag("row" + index).findViewWithTag("place");
                        if (field != null) {
                            setTextProgrammatically(field, raw);
                        }
                        rawInputs.put(id, raw);
                        Long time = times.get(id);
                        if (time != null) {
                            capturedAt.put(id, time);
                        }
                        // Only receipts not found among the queued batches are carried over.
                        if (receipt != null && !EntryCaptureSupport.isEnqueuedResidue(receipt, queued)) {
                            enqueuedReceipt.put(id, receipt);
                        }
                        if (invalidReason != null) {
                            parked++;
                            if (firstParked == null) {
                                firstParked = raw + "（" + invalidReason + "）";
                            }
                        } else {
                            restored++;
                        }
                    } else {
                        alreadyPending++;
                    }
                }
            } finally {
                restoring = false;
            }
            // This replaces the instruction text; the later branches append to it.
            if (restored > 0 || parked > 0) {
                message.setText("已恢复未保存的名次输入 " + restored
                        + " 项（来自旋转或系统回收前，记录时刻一并保留）。");
            }
            if (parked > 0) {
                message.setText(message.getText() + " 另有 " + parked
                        + " 项未通过校验，已按原文保留在输入框待修正：" + firstParked + "。");
            }
            if (alreadyPending > 0) {
                message.setText(message.getText() + " 已记入待发送的不重复恢复。");
            }
        } catch (Exception e) {
            recoveryBlocked = true;
            setEntryEnabled(false);
            message.setText("待发送记录暂时无法完整核对，未自动恢复草稿；请保留本机文件并重新打开本页重试。");
        }
    }

}
