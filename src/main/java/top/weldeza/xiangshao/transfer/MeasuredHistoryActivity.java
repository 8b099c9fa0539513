/*
 * Shows the records of the current transfer task that have already been delivered, filtered by
 * category and paged 30 at a time, and lets the user queue a correction for one of them. onCreate
 * builds the outer layout and the save button, then hands a callback to loadQueue. With the
 * manifest and the pending batches, that callback fills the shared names, revised, recheck and
 * records state, builds the filter and correction widgets, and draws the first page. renderPage
 * redraws the list from that state. Clicking a row sets selectedId and sets up the inputs, which
 * the save handler then reads. clearStudentData empties the state and drops the widget references.
 */
package top.weldeza.xiangshao.transfer;

import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class MeasuredHistoryActivity extends SecureTransferActivity {
    /**
     * Used both to slice the filtered list and to decide whether "next" can advance; for example,
     * 61 visible records give pages 0 to 2, and the last page holds one record.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * The spinner position indexes both this array and CATEGORY_ITEMS, so the two arrays must stay
     * in the same order.
     */
    private static final String[] CATEGORIES = {"全部记录", "体测成绩", "课堂点名", "课堂积分", "训练考勤", "赛事名次"};
    /**
     * Entries 0 and 1 are never compared, because those categories are not matched by item name;
     * from index 2 on, a record must have exactly this item to be shown.
     */
    private static final String[] CATEGORY_ITEMS = {
        "", "", "attendance_status", "class_points", "training_attendance_status", "match_placement"
    };
    /**
     * Filled once in the load callback, then reversed, and never changed by saving a correction.
     */
    private final List<JSONObject> records = new ArrayList<>();
    /**
     * Maps localStudentId to the roster name; records whose student is missing here are dropped
     * while loading.
     */
    private final Map<String, String> names = new HashMap<>();
    /**
     * Holds the ids of records that already have a correction, taken from revisionOf in delivered
     * and pending batches, plus ids saved during this session.
     */
    private final Set<String> revised = new HashSet<>();
    /**
     * Holds the ids of every record in delivered batches flagged needsRecheck; such rows refuse
     * correction.
     */
    private final Set<String> recheck = new HashSet<>();
    private EditText value;
    private Spinner attendanceValue;
    private TextView selected;
    private LinearLayout list;
    private TextView message;
    private LinearLayout rows;
    private int category;
    private int page;
    /**
     * Stays null until a row passes all click guards; reset to null after a successful save.
     */
    private String selectedId;
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setTitle("已发送记录");
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        int p = TransferUi.dp(this, 16); root.setPadding(p, p, p, p); root.setBackgroundColor(TransferUi.PAGE_BG);
        message = new TextView(this); TransferUi.note(message, this); root.addView(message);
        rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); root.addView(rows);
        Button save = new Button(this); save.setText("保存这条更正到待发送"); TransferUi.primaryButton(save, this); root.addView(save);
        Button back = new Button(this); back.setText("返回"); back.setOnClickListener(v -> finish()); root.addView(back);
        scroll.addView(root); setContentView(scroll);
        save.setOnClickListener(v -> {
            // Copied into a local so the success callback marks the id that was actually
            // submitted.
            String target = selectedId;
            if (target == null) { message.setText("请先选择一条需要更正的记录。"); return; }
            try {
                // Attendance positions 0 to 3 are saved as values 1 to 4, so position 2 saves 3;
                // otherwise the typed text is parsed, and empty text throws NumberFormatException.
                double correctedValue = attendanceValue.getVisibility() == View.VISIBLE
                    ? attendanceValue.getSelectedItemPosition() + 1
                    : Double.parseDouble(value.getText().toString().trim());
                // Runs only on success: the id joins revised so the re-rendered row shows it as
                // corrected and blocks a second correction.
                saveCorrection(target, correctedValue, () -> {
                    revised.add(target); selectedId = null; selected.setText("请选择要更正的记录");
                    value.setText(""); value.setVisibility(View.GONE); attendanceValue.setVisibility(View.GONE); renderPage();
                });
            } catch (NumberFormatException error) {
                message.setText("请按当前项目提示填写正确数值。");
            } catch (Exception ignored) { message.setText("更正未保存，请核对数值和设备授权后重试。"); }
        });
        loadQueue(rows, message, save, (manifest, pending) -> {
            JSONObject task = TransferTask.fromManifest(manifest);
            for (int i = 0; i < manifest.getJSONArray("roster").length(); i++) {
                JSONObject student = manifest.getJSONArray("roster").getJSONObject(i);
                names.put(student.getString("localStudentId"), student.getString("name"));
            }
            // Pending batches are scanned too, so a correction that is still waiting to be sent
            // also counts as existing.
            List<TransferOutbox.PendingBatch> all = new ArrayList<>(deliveredHistory());
            all.addAll(pending);
            for (TransferOutbox.PendingBatch batch : all) {
                for (int i = 0; i < batch.records.length(); i++) {
                    String revisedId = batch.records.getJSONObject(i).optString("revisionOf");
                    if (!revisedId.isEmpty()) revised.add(revisedId);
                }
            }
            // Only delivered batches for the same task supply rows; batches without a task are
            // skipped.
            for (TransferOutbox.PendingBatch batch : deliveredHistory()) {
                if (batch.task == null || !TransferTask.same(task, batch.task)) continue;
                for (int i = 0; i < batch.records.length(); i++) {
                    JSONObject record = batch.records.getJSONObject(i);
                    // Marks the record even if the next check filters it out of the list.
                    if (batch.needsRecheck) recheck.add(record.getString("recordId"));
                    // A record needs a known student and an item that label recognises; otherwise
                    // it is not listed.
                    if (names.containsKey(record.optString("localStudentId"))
                        && label(record.optString("item")) != null) records.add(record);
                }
            }
            // Puts the last collected records at the top of the list.
            Collections.reverse(records);
            Spinner filter = new Spinner(this);
            filter.setTag("history-category");
            filter.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, CATEGORIES));
            filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A new filter always goes back to the first page, because the old page index
                    // may exceed the new count.
                    category = position; page = 0; renderPage();
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            rows.addView(filter);
            selected = new TextView(this); selected.setText("请选择要更正的记录"); rows.addView(selected);
            value = new EditText(this); value.setTag("history-correction-value");
            value.setHint("更正后的数值"); value.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL); TransferUi.field(value, this);
            value.setVisibility(View.GONE); rows.addView(value);
            attendanceValue = new Spinner(this); attendanceValue.setTag("history-attendance-value");
            attendanceValue.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[] {"到场", "迟到", "缺勤", "请假"}));
            attendanceValue.setVisibility(View.GONE); rows.addView(attendanceValue);
            list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); rows.addView(list);
            message.setText("查看当前任务的发送和入账结果。已送达不等于已入账；返回“名单与记录”可刷新。"
                + "更正保留原记录，仍需发送并由电脑确认。");
            renderPage();
        });
    }

    /**
     * Business items take priority, then the jump-rope item without a duration, then fitness-test
     * items; null marks an unknown item, which the load callback excludes.
     */
    private static String label(String item) {
        if (BusinessRecordValue.label(item) != null) return BusinessRecordValue.label(item);
        if ("jump_rope_count".equals(item)) return "跳绳（时长待核对）";
        switch (item) {
            case "run_50m_s": return "50米跑（秒）";
            case "standing_long_jump_cm": return "立定跳远（厘米）";
            case "vital_capacity_ml": return "肺活量（毫升）";
            case "rope_skip_1min": return "一分钟跳绳（个）";
            case "sit_and_reach_cm": return "坐位体前屈（厘米）";
            case "situps_1min": return "仰卧起坐（个）";
            case "pull_up": return "引体向上（个）";
            case "shuttle_run_50x8_ms": return "50×8往返跑（毫秒）";
            case "run_800m_ms": return "800米跑（毫秒）";
            case "run_1000m_ms": return "1000米跑（毫秒）";
            case "football_dribble_20m_s": return "足球绕杆（秒）";
            default: return null;
        }
    }

    private void renderPage() {
        // list is null before the load callback runs and after clearStudentData, so rendering is
        // skipped then.
        if (list == null) return;
        list.removeAllViews(); List<JSONObject> visible = new ArrayList<>();
        for (JSONObject record : records) {
            // Category 1 lists fitness-test items, which have no business unit.
            String item = record.optString("item"); if (category != 0
                && (category != 1 || BusinessRecordValue.unit(item) != null)
                && (category < 2 || !CATEGORY_ITEMS[category].equals(item))) continue; visible.add(record);
        }
        TextView meta = new TextView(this); meta.setText(visible.isEmpty() ? "当前筛选没有本机保存的已发送记录。"
            : "共 " + visible.size() + " 条，第 " + (page + 1) + " 页"); list.addView(meta);
        // page is not clamped here; the filter listener and the paging buttons keep it within
        // range.
        for (int i = page * PAGE_SIZE; i < Math.min(visible.size(), (page + 1) * PAGE_SIZE); i++) {
            JSONObject object = visible.get(i); String recordId = object.optString("recordId");
            String item = object.optString("item"); boolean measured = BusinessRecordValue.unit(item) != null;
            // Measured items are formatted from a double through BusinessRecordValue.display;
            // other values are shown as stored. A class_points record with revisionOf is labelled
            // as an adjustment rather than a correction.
            String text = names.get(object.optString("localStudentId")) + " · " + label(item) + "："
                + (measured ? BusinessRecordValue.display(item, object.optDouble("value"))
                : object.opt("value"))
                + " · 记录于 " + DateFormat.format("MM-dd HH:mm:ss", object.optLong("takenAt"))
                + (object.has("revisionOf") ? ("class_points".equals(item)
                ? "（关联原流水的补加/扣减）" : "（更正记录）") : "");
            Button button = new Button(this); button.setTag("history-record-" + recordId);
            // Status precedence: recheck, then business receipt, then an existing correction, then
            // delivered but unconfirmed. The "tap to correct" hint is left off in the same cases
            // that the click guards below reject.
            button.setText(text + (recheck.contains(recordId) ? " · 电脑恢复后待重新核对"
                : hasBusinessReceipt(recordId) ? " · 该次记录已入账"
                : revised.contains(recordId) ? " · 已有后续更正，入账待核对" : " · 已送达，待电脑确认")
                + (revised.contains(recordId) ? "（已有更正）"
                : (recheck.contains(recordId) || (measured && !hasBusinessReceipt(recordId)))
                ? "" : " · 点击更正"));
            button.setOnClickListener(v -> {
                // Guards run in this order, so a recheck message wins over a missing receipt.
                if (recheck.contains(recordId)) {
                    message.setText("请先回到连接页面发送并重新核对原记录，再进行更正。原成绩仍保留。");
                    return;
                }
                if (measured && !hasBusinessReceipt(recordId)) {
                    message.setText("原记录尚无正式入账回执，请先到电脑确认并刷新入账结果。原记录仍保留。");
                    return;
                }
                // This item has no recorded duration, so it cannot be corrected as the one-minute
                // rope skip.
                if ("jump_rope_count".equals(object.optString("item"))) {
                    message.setText("这条跳绳记录未记录时长，不能按一分钟跳绳更正，请核对项目后重新录入。");
                    return;
                }
                if (revised.contains(recordId)) {
                    message.setText("这条记录已有更正，请查看后续记录或待发送队列。");
                    return;
                }
                selectedId = recordId; selected.setText("正在更正：" + text);
                // A unit of "status" marks an attendance-style record; only one of the two inputs
                // is shown.
                boolean attendance = "status".equals(BusinessRecordValue.unit(item));
                attendanceValue.setVisibility(attendance ? View.VISIBLE : View.GONE);
                value.setVisibility(attendance ? View.GONE : View.VISIBLE);
                // The stored value 1 to 4 becomes a spinner position clamped to 0 to 3; a missing
                // value reads as 0 and selects position 0, and 7 selects 3.
                if (attendance) attendanceValue.setSelection(Math.max(0, Math.min(3, object.optInt("value") - 1)));
                // Measured items allow only whole numbers, while other items also accept decimals.
                value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                    | (measured ? 0 : InputType.TYPE_NUMBER_FLAG_DECIMAL));
                value.setHint(measured ? BusinessRecordValue.hint(item) : "更正后的数值");
                // class_points starts empty so a fresh adjustment is typed; measured values are
                // prefilled through optInt, which turns 12.7 into 12.
                value.setText("class_points".equals(item) ? ""
                    : measured ? String.valueOf(object.optInt("value")) : String.valueOf(object.opt("value")));
                message.setText(measured ? BusinessRecordValue.hint(item) + "。保存后仍需发送并在电脑确认。"
                    : "更正保留原记录，保存后仍需发送并在电脑确认。");
                if (!attendance) value.requestFocus();
            });
            list.addView(button);
        }
        LinearLayout paging = new LinearLayout(this);
        Button prev = new Button(this); prev.setText("上一页");
        prev.setOnClickListener(v -> { if (page > 0) { page--; renderPage(); } });
        paging.addView(prev);
        Button next = new Button(this); next.setText("下一页");
        next.setOnClickListener(v -> {
            // visible is the list filtered in this render, so "next" stops at the last page of the
            // current filter.
            if ((page + 1) * PAGE_SIZE < visible.size()) { page++; renderPage(); }
        });
        paging.addView(next); list.addView(paging);
    }

    @Override
    protected boolean needsDeliveredHistory() { return true; }

    @Override
    protected void clearStudentData() {
        records.clear();
        names.clear();
        revised.clear();
        recheck.clear();
        selectedId = null;
        if (selected != null) selected.setText("");
        if (value != null) value.setText("");
        if (list != null) list.removeAllViews();
        selected = null;
        value = null;
        attendanceValue = null;
        list = null;
    }
}
