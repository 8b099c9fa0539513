/*
 * The shared roll-call sender: one row per roster student with the four statuses 到场, 迟到, 缺勤
 * and 请假; a student left untouched counts as 到场. Each choice is kept at once as an encrypted
 * draft of the screen's record item, restored when the same task's roster loads again, and the
 * whole roll call is queued as one record per student; the draft is then cleared.
 */
package top.weldeza.xiangshao.transfer;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RollcallTransferActivity extends SecureTransferActivity {
    private final Map<String, Integer> statuses = new HashMap<>();
    private final Map<String, Long> takenAt = new HashMap<>();
    private LinearLayout rows;
    private TextView message;
    private JSONArray roster;
    private JSONObject manifest;

    @Override protected abstract String recordItem();

    protected abstract String pageTitle();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setTitle(pageTitle());
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(TransferUi.PAGE_BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        int pad = TransferUi.dp(this, 16); root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this); title.setText(pageTitle()); TransferUi.title(title, this); root.addView(title);
        message = new TextView(this); TransferUi.note(message, this); root.addView(message);
        rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); TransferUi.card(rows, this); root.addView(rows);
        Button send = new Button(this); send.setText("记入待发送"); TransferUi.primaryButton(send, this); root.addView(send);
        Button back = new Button(this); back.setText("返回"); TransferUi.ghostButton(back, this); root.addView(back);
        back.setOnClickListener(v -> finish());
        send.setOnClickListener(v -> submit());
        scroll.addView(root); setContentView(scroll);
        loadRecoveryQueue(rows, message, send, (loaded, pending) -> {
            roster = loaded.getJSONArray("roster"); manifest = loaded;
            TransferDraftStore store = drafts();
            TransferDraftStore.Snapshot[] draft = new TransferDraftStore.Snapshot[1];
            onWorker(() -> draft[0] = store.read(recordItem(), loaded), () -> {
                if (draft[0] != null && draft[0].status == TransferDraftStore.Status.FOUND) {
                    EntryCaptureSupport.decodeRollcallDraft(draft[0].entries, statuses, takenAt);
                }
                render();
                message.setText("未改动的学生按到场记录。");
                setEntryEnabled(true);
            });
        });
    }

    private void render() {
        rows.removeAllViews();
        for (int i = 0; roster != null && i < roster.length(); i++) {
            JSONObject student = roster.optJSONObject(i);
            String id = student.optString("localStudentId");
            LinearLayout row = new LinearLayout(this);
            TextView name = new TextView(this); name.setText(student.optString("name")); name.setTextColor(TransferUi.INK);
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Spinner status = new Spinner(this); status.setTag("status-" + id);
            status.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                    BusinessRecordValue.STATUSES));
            status.setSelection(statuses.getOrDefault(id, 1) - 1, false);
            status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
                    if (statuses.getOrDefault(id, 1) == position + 1) return;
                    statuses.put(id, position + 1); takenAt.put(id, System.currentTimeMillis());
                    saveDraft();
                }
                @Override public void onNothingSelected(AdapterView<?> parent) { }
            });
            row.addView(status, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            rows.addView(row);
        }
    }

    private void saveDraft() {
        TransferDraftStore store = drafts(); JSONObject task = manifest;
        try {
            JSONObject entries = EntryCaptureSupport.encodeRollcallDraft(statuses, takenAt);
            onWorker(() -> store.write(recordItem(), task, entries), () -> { });
        } catch (Exception e) {
            message.setText("草稿未能保存在本机，请保留当前页面并重试。");
        }
    }

    private void submit() {
        if (roster == null) return;
        TransferDraftStore store = drafts(); JSONObject task = manifest;
        try {
            JSONArray records = EntryCaptureSupport.rollcallRecords(roster, statuses, takenAt, recordItem(),
                    System.currentTimeMillis());
            JSONObject entries = EntryCaptureSupport.encodeRollcallDraft(statuses, takenAt);
            saveRecoverableRecords(records, "已记入待发送（" + records.length() + " 名学生）。已在本机加密保存。",
                    () -> store.write(recordItem(), task, entries),
                    () -> { statuses.clear(); takenAt.clear(); render(); },
                    () -> store.clear(recordItem(), task));
        } catch (Exception e) {
            message.setText("保存失败，请重试；已选状态未丢失。");
        }
    }

    @Override
    protected void clearStudentData() {
        roster = null; manifest = null; statuses.clear(); takenAt.clear();
        if (rows != null) rows.removeAllViews();
    }
}
