/*
 * Builds a screen for entering measured fitness results per student and item, keeps an encrypted
 * local draft of unsent inputs, and shows a personal-best banner while values are typed. After the
 * base class loads the recovery queue, the roster is rendered as one card per student with one
 * numeric field per active item, and any saved draft is read back before editing is enabled. Edits
 * update per-entry capture times, drop stored receipts and schedule a debounced draft save.
 * Submitting turns the snapshot of field texts into records, writes them together with a draft,
 * clears the sent fields and folds the new values into the best-value map. State is shared through
 * maps keyed by student and item, and flags such as draftReady, restoring and programmaticFill
 * gate when drafts may be written.
 */
package top.weldeza.xiangshao.transfer;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Measured-value capture with personal best detection.
 */
public final class MeasuredEntryTransferActivity extends SecureTransferActivity {
    /**
     * Hint label per item id; the item ids used as keys are the same ones used as field tags and
     * record items.
     */
    private static final Map<String, String> ITEM_NAMES = new HashMap<>();
    /**
     * Unit per item id; besides units, containsKey on this map is the check that an item id from a
     * record or a draft is known before it is used.
     */
    private static final Map<String, String> ITEM_UNITS = new HashMap<>();
    /**
     * Columns shown before the user adds any, in this order.
     */
    private static final String[] DEFAULT_ITEMS = {"run_50m_s", "sit_and_reach_cm",
            "rope_skip_1min", "vital_capacity_ml"};
    /**
     * Kind string under which this screen's drafts are written, read and cleared in the draft
     * store.
     */
    private static final String DRAFT_KIND = "measured_entry";
    /**
     * Each edit reposts the saver, so a draft is written 500 ms after the last edit in a burst
     * rather than once per keystroke.
     */
    private static final long DRAFT_DEBOUNCE_MS = 500L;
    private TextView message;
    private TextView pbBanner;
    private LinearLayout rows;
    private Button addItem;
    private JSONArray roster;
    /**
     * Best value seen so far per "localStudentId|item", built from matching queued batches and
     * from each successful submit; read when deciding whether to show the banner.
     */
    private final Map<String, Double> bests = new HashMap<>();
    /**
     * Capture time per entry key, kept while the field is non-empty, passed into record building
     * and written into drafts.
     */
    private final Map<String, Long> capturedAt = new HashMap<>();
    /**
     * Receipt per entry key, kept from submitted records or from a restored draft; a user edit to
     * that field removes it.
     */
    private final Map<String, String> enqueuedReceipt = new HashMap<>();
    private final Handler draftHandler = new Handler(Looper.getMainLooper());
    /**
     * Deep copy of the task JSON made through a string round trip; it identifies the draft in the
     * store and is nulled when student data is cleared.
     */
    private JSONObject draftManifest;
    /**
     * False until a restore finishes without being blocked; saveDraftNow and onSaveInstanceState
     * refuse to write before that, so empty fields rendered before the restore cannot overwrite
     * the stored draft.
     */
    private boolean draftReady;
    /**
     * Set when a draft cannot be read or checked; it keeps editing disabled and stops every draft
     * write.
     */
    private boolean recoveryBlocked;
    /**
     * True only while applyDraft refills fields, so scheduleDraftSave does nothing during that
     * loop.
     */
    private boolean restoring;
    /**
     * Incremented by each restoreDraft call; a read that finishes after a newer call has started
     * sees a different number and is ignored.
     */
    private int restoreGeneration;
    /**
     * Set only around setText calls made by code, so the text watcher can tell those apart from
     * user typing.
     */
    private boolean programmaticFill;
    /**
     * Single Runnable instance so removeCallbacks can find and cancel the one pending save.
     */
    private final Runnable draftSaver = new Runnable() {
        @Override
        public void run() {
            saveDraftNow();
        }
    };
    /**
     * LinkedHashSet keeps column order stable (defaults first, then items in the order added) and
     * ignores a repeated add.
     */
    private final Set<String> activeItems = new LinkedHashSet<>(Arrays.asList(DEFAULT_ITEMS));

    static {
        ITEM_NAMES.put("run_50m_s", "50米跑·秒");
        ITEM_UNITS.put("run_50m_s", "s");
        ITEM_NAMES.put("sit_and_reach_cm", "体前屈·厘米");
        ITEM_UNITS.put("sit_and_reach_cm", "cm");
        ITEM_NAMES.put("rope_skip_1min", "跳绳·个");
        ITEM_UNITS.put("rope_skip_1min", "个");
        ITEM_NAMES.put("vital_capacity_ml", "肺活量·毫升");
        ITEM_UNITS.put("vital_capacity_ml", "ml");
        ITEM_NAMES.put("situps_1min", "仰卧起坐·个");
        ITEM_UNITS.put("situps_1min", "个");
        ITEM_NAMES.put("shuttle_run_50x8_ms", "50×8往返·毫秒");
        ITEM_UNITS.put("shuttle_run_50x8_ms", "ms");
        ITEM_NAMES.put("run_800m_ms", "800米·毫秒");
        ITEM_UNITS.put("run_800m_ms", "ms");
        ITEM_NAMES.put("run_1000m_ms", "1000米·毫秒");
        ITEM_UNITS.put("run_1000m_ms", "ms");
        ITEM_NAMES.put("pull_up", "引体向上·个");
        ITEM_UNITS.put("pull_up", "个");
        ITEM_NAMES.put("football_dribble_20m_s", "足球绕杆·秒");
        ITEM_UNITS.put("football_dribble_20m_s", "s");
        ITEM_NAMES.put("standing_long_jump_cm", "立定跳远·厘米");
        ITEM_UNITS.put("standing_long_jump_cm", "cm");
    }

    /**
     * Builds the whole view tree in code, then asks the base class to load the recovery queue; the
     * student rows are only rendered inside that callback, once the task and roster are known.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("成绩录入");
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(TransferUi.PAGE_BG);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(TransferUi.PAGE_BG);
        int pad = TransferUi.dp(this, 16);
        layout.setPadding(pad, TransferUi.dp(this, 14), pad, pad);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        TransferUi.card(card, this);
        TextView title = new TextView(this);
        title.setText("成绩录入");
        TransferUi.title(title, this);
        card.addView(title);
        message = new TextView(this);
        TransferUi.note(message, this);
        card.addView(message);
        layout.addView(card);
        // One LayoutParams object with a 12 dp top margin is passed to the card, banner, submit,
        // add-item and history views.
        LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        margin.topMargin = TransferUi.dp(this, 12);
        card.setLayoutParams(margin);
        // Hidden until considerPb finds a message for the value just typed; the tag lets the view
        // be looked up by name.
        pbBanner = new TextView(this);
        pbBanner.setTextSize(16);
        pbBanner.setVisibility(View.GONE);
        pbBanner.setTag("pb-banner");
        pbBanner.setBackground(TransferUi.rounded(TransferUi.OK_SOFT, TransferUi.OK, 1, 14, this));
        pbBanner.setTextColor(TransferUi.OK);
        int bp = TransferUi.dp(this, 12);
        pbBanner.setPadding(bp, bp, bp, bp);
        layout.addView(pbBanner, margin);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        layout.addView(rows);
        Button submit = new Button(this);
        submit.setText("记入待发送成绩");
        TransferUi.primaryButton(submit, this);
        layout.addView(submit, margin);
        addItem = new Button(this);
        addItem.setText("添加项目（仰卧起坐/往返跑/800/1000米/引体/绕杆/立定跳远）");
        TransferUi.ghostButton(addItem, this);
        registerEntryControl(addItem);
        // The click is checked again against canEditEntries, so the picker does not open while
        // entry is locked.
        addItem.setOnClickListener(view -> {
            if (canEditEntries()) {
                showItemPicker();
            }
        });
        layout.addView(addItem, margin);
        Button history = new Button(this);
        history.setText("查看已发送成绩 / 更正");
        TransferUi.ghostButton(history, this);
        // Passes on the approval request id this screen was opened with, so the history screen
        // works on the same transfer grant.
        history.setOnClickListener(view -> startActivity(new Intent(this, MeasuredHistoryActivity.class)
                .putExtra("approvalRequestId", getIntent().getStringExtra("approvalRequestId"))));
        layout.addView(history, margin);
        Button back = new Button(this);
        back.setText("返回");
        TransferUi.ghostButton(back, this);
        back.setOnClickListener(view -> finish());
        LinearLayout.LayoutParams backMargin = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        backMargin.topMargin = TransferUi.dp(this, 10);
        layout.addView(back, backMargin);
        scroll.addView(layout);
        setContentView(scroll);
        submit.setOnClickListener(view -> submit());
        // The callback runs in this order: roster and manifest first, then bests, then rows, then
        // the draft restore, because restoreDraft fills fields it finds by row and item tags and
        // considerPb reads bests.
        loadRecoveryQueue(rows, message, submit, (task, pending) -> {
            roster = task.getJSONArray("roster");
            // The copy is taken before any draft work, so restore, saves and submit all use the
            // manifest as it was loaded.
            draftManifest = new JSONObject(task.toString());
            seedBests(pending, task);
            message.setText("按学生录入成绩：默认 50米/体前屈/跳绳/肺活量，可点「添加项目」。毫秒项目填整数毫秒。个人最好提示仅参考本机待发送记录。");
            for (int i = 0; i < roster.length(); i++) {
                renderStudent(i);
            }
            restoreDraft(pending);
            if (!pending.isEmpty()) {
                // Appends to the intro text instead of replacing it when queued batches exist.
                message.setText(message.getText() + " 已核对本机待发与已送达记录。");
            }
        });
    }

    /**
     * Seeds bests from queued batches whose task matches the current manifest, skipping batches
     * with no task, unknown items and records without an item. The first value for a key is stored
     * as is; after that a value replaces it only when PBCore.isImprovement accepts it, so the
     * direction of "better" is left to PBCore for each item.
     */
    private void seedBests(List<TransferOutbox.PendingBatch> pending, JSONObject task) throws Exception {
        for (TransferOutbox.PendingBatch batch : pending) {
            // The current manifest is turned into a task again for each batch before comparing.
            if (batch.task == null || !TransferTask.same(batch.task, TransferTask.fromManifest(task))) {
                continue;
            }
            for (int i = 0; i < batch.records.length(); i++) {
                JSONObject record = batch.records.getJSONObject(i);
                String item = record.optString("item", null);
                if (item != null && ITEM_UNITS.containsKey(item)) {
                    // Key is plain concatenation, e.g. student "s1" and item "run_50m_s" give
                    // "s1|run_50m_s"; considerPb and submit build the same form.
                    String key = record.getString("localStudentId") + '|' + item;
                    double value = record.getDouble("value");
                    Double best = bests.get(key);
                    if (best == null || PBCore.isImprovement(item, value, best)) {
                        bests.put(key, value);
                    }
                }
            }
        }
    }

    /**
     * Adds one card for roster entry index with a name label and one field per active item. Any
     * exception, such as a missing name, skips the whole row, because the row is only attached to
     * rows at the end.
     */
    private void renderStudent(final int index) {
        try {
            JSONObject student = roster.getJSONObject(index);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            // The "row"+index tag is how collection, reapply, submit clearing and draft restore
            // find this student's fields later.
            row.setTag("row" + index);
            TransferUi.card(row, this);
            LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            margin.bottomMargin = TransferUi.dp(this, 10);
            row.setLayoutParams(margin);
            TextView name = new TextView(this);
            name.setText(student.getString("name"));
            name.setTextSize(17);
            name.setTextColor(TransferUi.INK);
            row.addView(name);
            LinearLayout inputs = new LinearLayout(this);
            inputs.setOrientation(LinearLayout.HORIZONTAL);
            int fieldPad = TransferUi.dp(this, 10);
            final int itemCount = activeItems.size();
            int itemIndex = 0;
            for (final String item : activeItems) {
                EditText field = new EditText(this);
                // Number input with decimals; only sit-and-reach also accepts a sign, as it is the
                // one item whose value may be negative.
                field.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | ("sit_and_reach_cm".equals(item)
                                ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
                field.setHint(ITEM_NAMES.get(item));
                // The item id as tag lets a row's field for an item be found with
                // findViewWithTag(item).
                field.setTag(item);
                field.setTextColor(TransferUi.INK);
                field.setHintTextColor(TransferUi.INK_2);
                field.setTextSize(14);
                TransferUi.field(field, this);
                field.setPadding(fieldPad, fieldPad, fieldPad, fieldPad);
                field.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence value, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence value, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable value) {
                        // Runs before the programmaticFill check, so restored or reapplied values
                        // can also bring up the banner; for the blank text set after a submit it
                        // hides the banner.
                        considerPb(index, item, value.toString());
                        // Text set by code stops here: no capture time, no receipt drop and no
                        // draft save are triggered.
                        if (programmaticFill) {
                            return;
                        }
                        captureTime(index, item, value.toString());
                        try {
                            // A user edit drops the receipt kept for this entry.
                            String logicalKey = EntryCaptureSupport.key(
                                    roster.getJSONObject(index).getString("localStudentId"), item);
                            enqueuedReceipt.remove(logicalKey);
                        } catch (Exception ignored) {
                        }
                        // Only user edits schedule a draft save; the save is debounced and skipped
                        // while restoring or without a manifest.
                        scheduleDraftSave();
                    }
                });
                // Zero width with weight 1 gives each field an equal share of the row width.
                LinearLayout.LayoutParams fieldMargin = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                // Gap after every field but the last, e.g. four items give three 6 dp gaps.
                if (itemIndex < itemCount - 1) {
                    fieldMargin.rightMargin = TransferUi.dp(this, 6);
                }
                inputs.addView(field, fieldMargin);
                itemIndex++;
            }
            row.addView(inputs);
            rows.addView(row);
        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps capturedAt in step with the field: non-empty text asks EntryCaptureSupport.nextTakenAt
     * for the time from the previous value and the current clock, and blank text removes the
     * entry; roster lookup errors are swallowed.
     */
    private void captureTime(int index, String item, String value) {
        try {
            String key = EntryCaptureSupport.key(roster.getJSONObject(index).getString("localStudentId"), item);
            Long previous = capturedAt.get(key);
            Long next;
            if (value != null && !value.trim().isEmpty()) {
                next = EntryCaptureSupport.nextTakenAt(true, previous, System.currentTimeMillis());
            } else {
                next = null;
            }
            if (next == null) {
                capturedAt.remove(key);
            } else {
                capturedAt.put(key, next);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The finally block resets the flag even if setText throws, so later user edits are not
     * treated as programmatic.
     */
    private void setTextProgrammatically(EditText field, String value) {
        programmaticFill = true;
        try {
            field.setText(value);
        } finally {
            programmaticFill = false;
        }
    }

    /**
     * Offers the items of MeasuredEntryValue.ITEMS not yet shown; picking one adds a column to
     * every student row while keeping typed values.
     */
    private void showItemPicker() {
        // Count of hidden items, used to size the array before it is filled in ITEMS order.
        int missingCount = MeasuredEntryValue.ITEMS.length - activeItems.size();
        String[] missingIds = new String[missingCount];
        int missingIndex = 0;
        for (String id : MeasuredEntryValue.ITEMS) {
            if (!activeItems.contains(id)) {
                missingIds[missingIndex++] = id;
            }
        }
        // Nothing left to add: the message says so and no dialog opens.
        if (missingIds.length == 0) {
            message.setText("全部项目都已显示。");
            return;
        }
        String[] labels = new String[missingIds.length];
        for (int i = 0; i < missingIds.length; i++) {
            labels[i] = ITEM_NAMES.get(missingIds[i]);
        }
        new AlertDialog.Builder(this)
                .setTitle("添加录入项目")
                .setItems(labels, (dialog, which) -> {
                    // Checked again at pick time, because entry may have been locked while the
                    // dialog was open.
                    if (!canEditEntries()) {
                        return;
                    }
                    activeItems.add(missingIds[which]);
                    // Addition replaces fields and would otherwise destroy in-progress
                    // numbers; snapshot and reapply so only the new column is empty.
                    Map<String, String> raw = collectRawInputs();
                    // Rows are removed by tag, not by position, then every student is rendered
                    // again with the new column set.
                    for (int i = 0; i < roster.length(); i++) {
                        View row = rows.findViewWithTag("row" + i);
                        if (row != null) {
                            rows.removeView(row);
                        }
                    }
                    for (int i = 0; i < roster.length(); i++) {
                        renderStudent(i);
                    }
                    reapplyRawInputs(raw);
                    message.setText("已添加「" + ITEM_NAMES.get(missingIds[which])
                            + "」。毫秒项目填整数毫秒（如 3分05秒 = 185000）。");
                    // The new column set is part of the draft, so a save is scheduled even though
                    // the reapplied text did not trigger one.
                    scheduleDraftSave();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Snapshots every non-empty raw input of the rendered rows, keyed by student
     * and item.
     */
    private Map<String, String> collectRawInputs() {
        Map<String, String> snapshot = new HashMap<>();
        // Returns an empty map before the roster has loaded or after student data has been
        // cleared.
        if (roster == null) {
            return snapshot;
        }
        for (int i = 0; i < roster.length(); i++) {
            LinearLayout row = (LinearLayout) rows.findViewWithTag("row" + i);
            if (row == null) {
                continue;
            }
            try {
                String localStudentId = roster.getJSONObject(i).getString("localStudentId");
                for (String item : activeItems) {
                    EditText field = row.findViewWithTag(item);
                    // A missing field counts as empty; text is trimmed, so whitespace-only input
                    // is left out of the snapshot.
                    String value = field == null ? "" : field.getText().toString().trim();
                    if (value.isEmpty()) {
                        continue;
                    }
                    snapshot.put(EntryCaptureSupport.key(localStudentId, item), value);
                }
            } catch (Exception ignored) {
            }
        }
        return snapshot;
    }

    /**
     * Reapplies preserved raw text through the guarded setter, so no capture time
     * is recorded for it.
     */
    private void reapplyRawInputs(Map<String, String> snapshot) {
        // Only items in activeItems are looked up, so snapshot values for items not rendered are
        // ignored.
        for (int i = 0; i < roster.length(); i++) {
            LinearLayout row = (LinearLayout) rows.findViewWithTag("row" + i);
            if (row == null) {
                continue;
            }
            try {
                String localStudentId = roster.getJSONObject(i).getString("localStudentId");
                for (String item : activeItems) {
                    String value = snapshot.get(EntryCaptureSupport.key(localStudentId, item));
                    if (value == null) {
                        continue;
                    }
                    EditText field = row.findViewWithTag(item);
                    if (field != null) {
                        setTextProgrammatically(field, value);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Shows or hides the personal-best banner for one edited field. Empty text, a value that does
     * not parse as a double, a missing roster entry or a null message from PBCore.pbMessage hides
     * the banner; otherwise it shows the message with the student's name and plays a short pop.
     */
    private void considerPb(final int index, final String item, final String value) {
        String text;
        try {
            if (value == null || value.trim().isEmpty()) {
                pbBanner.setVisibility(View.GONE);
                return;
            }
            double entered = Double.parseDouble(value.trim());
            JSONObject student = roster.getJSONObject(index);
            // Null when no best is known for this student and item; PBCore.pbMessage receives that
            // null.
            Double best = bests.get(student.getString("localStudentId") + '|' + item);
            text = PBCore.pbMessage(item, entered, best);
            if (text == null) {
                pbBanner.setVisibility(View.GONE);
                return;
            }
            // Adds the student's name, since the banner is shared by all rows.
            text = text + " · " + student.getString("name");
            pbBanner.setText(text);
            pbBanner.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
            pbBanner.setVisibility(View.GONE);
            return;
        }
        try {
            // Scales from 1 to 1.25 around the banner's centre over 350 ms; it is not set to fill
            // after, so the view returns to its normal size.
            ScaleAnimation pop = new ScaleAnimation(
                    1, 1.25f, 1, 1.25f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            pop.setDuration(350);
            pbBanner.startAnimation(pop);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds records from the current field snapshot and queues them together with a draft of the
     * same inputs. Empty input only shows a message; input that is all invalid only saves the
     * draft; otherwise sent fields are cleared and bests updated in a callback of
     * saveRecoverableRecords.
     */
    private void submit() {
        if (roster == null) {
            return;
        }
        // Stops a pending debounced save from firing while this submit is being built and written.
        cancelDraftSave();
        try {
            Map<String, String> snapshot = collectRawInputs();
            EntryCaptureSupport.Build build = EntryCaptureSupport.measuredRecords(roster,
                    new ArrayList<>(activeItems), snapshot, capturedAt, ITEM_UNITS, System.currentTimeMillis());
            // Stored receipts are given to restoreRecordIdentities for the built records, and
            // capture times are applied to them after that.
            EntryCaptureSupport.restoreRecordIdentities(build.records, enqueuedReceipt);
            EntryCaptureSupport.retainRecordTimes(build.records, capturedAt, true);
            if (build.records.length() == 0 && build.invalid.length() == 0) {
                message.setText("还没有填写任何成绩。");
                return;
            }
            // Every filled field failed checks: up to five invalid entries are described, nothing
            // is queued and the draft keeps the input.
            if (build.records.length() == 0) {
                // Invalid-only input is still kept in the draft.
                message.setText("全部输入未通过校验，未保存：" + EntryCaptureSupport.describeInvalid(build.invalid, 5)
                        + "。请改正后再记入。");
                saveDraftNow();
                return;
            }
            // Keys of entries that became records; only these fields are cleared after a
            // successful write, so invalid entries stay in their fields.
            Set<String> enqueuedKeys = new HashSet<>();
            for (int i = 0; i < build.records.length(); i++) {
                JSONObject record = build.records.getJSONObject(i);
                enqueuedKeys.add(EntryCaptureSupport.key(record.getString("localStudentId"), record.getString("item")));
            }
            final int invalidCount = build.invalid.length();
            final int fallback = build.fallback;
            // Remember the receipt of every record that carries one.
            for (int i = 0; i < build.records.length(); i++) {
                JSONObject record = build.records.getJSONObject(i);
                // Receipts are stored before the draft is encoded below, so the written draft
                // already carries them.
                String receipt = EntryCaptureSupport.receiptOf(record.optString("recordId", null));
                if (receipt != null) {
                    enqueuedReceipt.put(
                            EntryCaptureSupport.key(record.getString("localStudentId"), record.getString("item")),
                            receipt);
                }
            }
            // Draft of all current inputs, capture times and receipts, written with the records.
            JSONObject draft = EntryCaptureSupport.encodeMeasuredDraft(
                    new ArrayList<>(activeItems), snapshot, capturedAt, enqueuedReceipt);
            // Success text reports the record count, how many entries failed checks, and how many
            // records used submit time because no capture time was known.
            String okMessage = "已记入待发送（" + build.records.length() + " 条成绩）。已在本机加密保存，本次输入已清空。"
                    + (invalidCount > 0
                            ? " 另有 " + invalidCount + " 项未通过校验未保存，已保留在输入框："
                                    + EntryCaptureSupport.describeInvalid(build.invalid, 5) + "。"
                            : "")
                    + (fallback > 0 ? " 其中 " + fallback
                            + " 条按提交时刻记录（未捕获到输入时刻）。" : "");
            // Store and manifest are read now into locals, so the callbacks use them even if
            // clearStudentData has nulled the fields in the meantime.
            TransferDraftStore previousStore = drafts();
            JSONObject previousDraftManifest = draftManifest;
            saveRecoverableRecords(build.records, okMessage, () -> {
                // Writing the draft without a store or manifest throws instead of doing nothing,
                // so the failure is not silent.
                if (previousStore == null || previousDraftManifest == null) {
                    throw new IllegalStateException("DRAFT_UNAVAILABLE");
                }
                previousStore.write(DRAFT_KIND, previousDraftManifest, draft);
            }, () -> {
                // Success callback: capture times and receipts of the sent entries are dropped,
                // their fields blanked through the guarded setter, and the sent values folded into
                // bests.
                for (String key : enqueuedKeys) {
                    capturedAt.remove(key);
                    enqueuedReceipt.remove(key);
                }
                for (int i = 0; i < roster.length(); i++) {
                    LinearLayout row = (LinearLayout) rows.findViewWithTag("row" + i);
                    if (row == null) {
                        continue;
                    }
                    try {
                        String localStudentId = roster.getJSONObject(i).getString("localStudentId");
                        for (String item : activeItems) {
                            if (!enqueuedKeys.contains(EntryCaptureSupport.key(localStudentId, item))) {
                                continue;
                            }
                            EditText field = row.findViewWithTag(item);
                            if (field != null) {
                                // The guarded setter means blanking a field does not record a time
                                // or schedule a draft save.
                                setTextProgrammatically(field, "");
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Same best rule as seedBests, so a later entry compares against values sent in
                // this session too.
                for (int i = 0; i < build.records.length(); i++) {
                    JSONObject record = build.records.optJSONObject(i);
                    String item = record.optString("item");
                    String key = record.optString("localStudentId") + '|' + item;
                    double value = record.optDouble("value");
                    Double best = bests.get(key);
                    if (best == null || PBCore.isImprovement(item, value, best)) {
                        bests.put(key, value);
                    }
                }
                pbBanner.setVisibility(View.GONE);
            }, () -> previousStore.completeSubmission(DRAFT_KIND, previousDraftManifest, draft));
        } catch (Exception ignored) {
            // Inputs stay in their fields.
            message.setText("保存失败，请重试；已填内容未丢失。");
        }
    }

    @Override
    protected void clearStudentData() {
        // Clearing draftReady first stops any later saveDraftNow, and removing all handler
        // callbacks drops a save that is still pending.
        draftReady = false;
        roster = null;
        bests.clear();
        capturedAt.clear();
        enqueuedReceipt.clear();
        draftHandler.removeCallbacksAndMessages(null);
        draftManifest = null;
        if (pbBanner != null) {
            pbBanner.setText("");
            pbBanner.setVisibility(View.GONE);
        }
    }

    private void scheduleDraftSave() {
        // No save is scheduled during a restore, before the task is loaded or after student data
        // is cleared.
        if (restoring || draftManifest == null || roster == null) {
            return;
        }
        // Removing first means only one save is pending, at most 500 ms after the latest edit.
        draftHandler.removeCallbacks(draftSaver);
        draftHandler.postDelayed(draftSaver, DRAFT_DEBOUNCE_MS);
    }

    private void cancelDraftSave() {
        draftHandler.removeCallbacks(draftSaver);
    }

    /**
     * Encodes the current column set, trimmed field texts, capture times and receipts; it reads
     * views, so it must be called where views can be read.
     */
    private JSONObject collectDraftEntries() throws Exception {
        return EntryCaptureSupport.encodeMeasuredDraft(new ArrayList<>(activeItems), collectRawInputs(),
                capturedAt, enqueuedReceipt);
    }

    private void saveDraftNow() {
        // Skipped until a restore has finished, while recovery is blocked, or once student data is
        // gone.
        if (!draftReady || recoveryBlocked || roster == null || draftManifest == null) {
            return;
        }
        // Manifest and store are read into locals before the write, so a later clear does not
        // change which draft this write targets.
        JSONObject manifest = draftManifest;
        TransferDraftStore store = drafts();
        try {
            // Entries are collected before onWorker is called; only the store write happens inside
            // its first callback.
            final JSONObject entries = collectDraftEntries();
            // A one-element array because the lambda cannot assign a captured local; the second
            // callback reads it to decide on the error message.
            final boolean[] failed = {false};
            onWorker(() -> {
                try {
                    if (store == null) throw new IllegalStateException("DRAFT_UNAVAILABLE");
                    store.write(DRAFT_KIND, manifest, entries);
                } catch (Exception ignored) {
                    failed[0] = true;
                }
            }, () -> {
                if (failed[0]) {
                    message.setText("草稿未能保存在本机，请保留当前页面并重试。");
                }
            });
        } catch (Exception ignored) {
            message.setText("草稿未能保存在本机，请保留当前页面并重试。");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Any pending debounced save is cancelled and the draft is written directly here; write
        // errors are swallowed.
        cancelDraftSave();
        if (!draftReady || recoveryBlocked || roster == null || rows == null || draftManifest == null) {
            return;
        }
        try {
            TransferDraftStore store = drafts();
            if (store != null) {
                store.write(DRAFT_KIND, draftManifest, collectDraftEntries());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Flushes edits still waiting for the debounce when the screen is paused, so the last 500 ms
     * of typing are not lost.
     */
    @Override
    protected void onPause() {
        cancelDraftSave();
        saveDraftNow();
        super.onPause();
    }

    private void clearDraftForTask() {
        clearDraftForTask(drafts(), draftManifest);
    }

    private void clearDraftForTask(TransferDraftStore store, JSONObject manifest) {
        // Does nothing without a store or manifest, and clear errors are swallowed.
        if (store != null && manifest != null) {
            try {
                store.clear(DRAFT_KIND, manifest);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads the stored draft for the current manifest and applies it, with entry and add-item
     * disabled until that finishes. Editing is enabled again only when applyDraft leaves
     * recoveryBlocked false.
     */
    void restoreDraft(final List<TransferOutbox.PendingBatch> pendingSnapshot) {
        if (roster == null || rows == null) {
            return;
        }
        final JSONObject manifest = draftManifest;
        // This call's number; the apply callback compares it with the field so an older read
        // cannot overwrite a newer restore.
        final int generation = ++restoreGeneration;
        final TransferDraftStore.Snapshot[] draft = new TransferDraftStore.Snapshot[1];
        setEntryEnabled(false);
        if (addItem != null) {
            addItem.setEnabled(false);
        }
        onWorker(() -> {
            // With no store or manifest the snapshot stays null, and applyDraft then blocks
            // recovery.
            if (drafts() == null || manifest == null) {
                return;
            }
            draft[0] = drafts().read(DRAFT_KIND, manifest);
        }, () -> {
            if (generation != restoreGeneration) {
                return;
            }
            // Reset before applying, so a block from an earlier restore does not carry over.
            recoveryBlocked = false;
            applyDraft(draft[0], pendingSnapshot);
            // Draft writes become possible only after a restore that did not block.
            draftReady = !recoveryBlocked;
            if (!recoveryBlocked) {
                setEntryEnabled(true);
                if (addItem != null) {
                    addItem.setEnabled(true);
                }
            }
        });
    }

    /**
     * Acts on the read status: a null snapshot or UNAVAILABLE blocks editing, EXPIRED and
     * KEPT_OTHER only show a message and leave editing open, other statuses apart from FOUND do
     * nothing, and FOUND refills fields.
     */
    private void applyDraft(TransferDraftStore.Snapshot draft, List<TransferOutbox.PendingBatch> pending) {
        if (draft == null) {
            recoveryBlocked = true;
            message.setText("本机草稿暂时无法核对，未开放编辑；请重新打开本页重试。");
            return;
        }
        if (draft.status == TransferDraftStore.Status.UNAVAILABLE) {
            recoveryBlocked = true;
            message.setText("本机草稿暂时无法核对，未开放编辑；请重新打开本页重试。");
            return;
        }
        if (draft.status == TransferDraftStore.Status.EXPIRED) {
            message.setText("有超过 7 天未保存的成绩草稿，已按过期清理，请重新录入。");
            return;
        }
        if (draft.status == TransferDraftStore.Status.KEPT_OTHER) {
            message.setText("检测到另一课次的未保存草稿：因任务或名单已变化未自动恢复；草稿保留在本机加密文件中，回到对应课次可继续。");
            return;
        }
        if (draft.status != TransferDraftStore.Status.FOUND) {
            return;
        }
        try {
            Map<String, String> values = new HashMap<>();
            Map<String, Long> times = new HashMap<>();
            Map<String, String> savedReceipts = new HashMap<>();
            Set<String> draftItems = new LinkedHashSet<>();
            // The current columns are passed to decodeMeasuredDraft, which fills the values,
            // times, item and receipt maps.
            EntryCaptureSupport.decodeMeasuredDraft(draft.entries, new ArrayList<>(activeItems),
                    values, times, draftItems, savedReceipts);
            boolean added = false;
            for (String item : draftItems) {
                // Draft items are added only when known and not already shown; the rows are then
                // rebuilt so their fields exist before refilling.
                if (ITEM_UNITS.containsKey(item) && !activeItems.contains(item)) {
                    activeItems.add(item);
                    added = true;
                }
            }
            if (added) {
                rows.removeAllViews();
                for (int i = 0; i < roster.length(); i++) {
                    renderStudent(i);
                }
            }
            // Entries whose saved receipt is still queued for this task are not refilled.
            Set<String> enqueuedReceipts = EntryCaptureSupport.queuedReceiptsForTask(pending, draft.task);
            int filled = 0;
            int recoveredPending = 0;
            // Set so that nothing done during the refill schedules a draft save; reset in finally.
            restoring = true;
            try {
                for (int i = 0; i < roster.length(); i++) {
                    String localStudentId = roster.getJSONObject(i).getString("localStudentId");
                    LinearLayout row = (LinearLayout) rows.findViewWithTag("row" + i);
                    if (row == null) {
                        continue;
                    }
                    for (String item : activeItems) {
                        String logicalKey = EntryCaptureSupport.key(localStudentId, item);
                        String value = values.get(logicalKey);
                        // Empty values and unknown items are skipped.
                        if (value == null || value.isEmpty() || !ITEM_UNITS.containsKey(item)) {
                            continue;
                        }
                        // An entry whose saved receipt is still queued for this task is counted
                        // but not put back, so the same result is not entered twice.
                        if (EntryCaptureSupport.isEnqueuedResidue(
                                savedReceipts.get(logicalKey), enqueuedReceipts)) {
                            recoveredPending++;
                            continue;
                        }
                        EditText field = row.findViewWithTag(item);
                        if (field != null) {
                            setTextProgrammatically(field, value);
                            filled++;
                        }
                        // The draft's capture time and receipt are taken over as they were; the
                        // guarded setter above does not record a new time over them.
                        Long takenAt = times.get(logicalKey);
                        if (takenAt != null) {
                            capturedAt.put(logicalKey, takenAt);
                        }
                        String receipt = savedReceipts.get(logicalKey);
                        if (receipt != null) {
                            enqueuedReceipt.put(logicalKey, receipt);
                        }
                    }
                }
            } finally {
                restoring = false;
            }
            // When both counts are non-zero, the pending note is appended after the refill
            // message.
            if (filled > 0) {
                message.setText("已恢复未保存的输入 " + filled + " 项（来自旋转或系统回收前，记录时刻一并保留）。");
            }
            if (recoveredPending > 0) {
                message.setText(message.getText() + " 已记入待发送的不重复恢复。");
            }
        } catch (Exception ignored) {
            // Any decode or lookup error blocks recovery and disables entry, so restoreDraft does
            // not enable editing again and draftReady stays false.
            recoveryBlocked = true;
            setEntryEnabled(false);
            message.setText("待发送记录暂时无法完整核对，未自动恢复草稿；请保留本机文件并重新打开本页重试。");
        }
    }
}
