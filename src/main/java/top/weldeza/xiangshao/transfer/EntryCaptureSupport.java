/*
 * Turns per-student entry drafts (measured results, placements, class points and roll-call
 * statuses) into transfer records, saves and restores those drafts as JSON, and matches record
 * identities to receipts. Drafts live in maps keyed by student id or by key(student, item). The
 * builders read these maps plus a takenAt map and emit records with fresh random recordIds,
 * collecting rejects and timestamp fallbacks in a Build. A receipt is the 32-hex-digit form of a
 * recordId. The queuedReceipts methods gather receipts from pending outbox batches, and
 * restoreRecordIdentities turns receipts back into recordIds.
 */
package top.weldeza.xiangshao.transfer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
final class EntryCaptureSupport {
    private EntryCaptureSupport() {
    }

    /**
     * Compound key for a student-item pair, e.g. key("s1", "item") gives "s1\nitem".
     * encodeMeasuredDraft splits it at the first newline, so student ids are expected to contain
     * none.
     */
    static String key(String studentId, String item) {
        return studentId + "\n" + item;
    }

    /** 规范化回执：去掉连字符后须为 32 位十六进制，返回小写形式；否则返回 null。 */
    static String receiptOf(String raw) {
        if (raw == null) return null;
        // Hyphens are stripped first, so a UUID string and its bare form give the same receipt,
        // e.g. "0A1B2C3D-4E5F-6789-ABCD-EF0123456789" becomes "0a1b2c3d4e5f6789abcdef0123456789".
        String value = raw.replace("-", "");
        // Any length other than 32 after stripping, or any non-hex character, rejects the value
        // with null.
        if (value.length() != 32 || !value.matches("[0-9a-fA-F]{32}")) return null;
        // Lowercasing with Locale.ROOT keeps receipts comparable as exact strings in sets and
        // maps, whatever the device locale.
        return value.toLowerCase(Locale.ROOT);
    }

    /** 由回执还原为 UUID 格式的 recordId。 */
    static String recordIdOfReceipt(String receipt) {
        // Going through receiptOf accepts hyphenated or bare input alike, and a malformed or null
        // receipt gives null here too.
        String r = receiptOf(receipt);
        if (r == null) return null;
        // Reinserts hyphens at the 8-4-4-4-12 UUID positions, e.g.
        // "0a1b2c3d4e5f6789abcdef0123456789" gives "0a1b2c3d-4e5f-6789-abcd-ef0123456789", always
        // in lowercase.
        return r.substring(0, 8) + "-" + r.substring(8, 12) + "-" + r.substring(12, 16)
                + "-" + r.substring(16, 20) + "-" + r.substring(20);
    }

    /** 按回执映射（先按学生×项目，再按学生）恢复记录的 recordId。 */
    static void restoreRecordIdentities(JSONArray records, Map<String, String> measuredReceipts) throws Exception {
        // With no receipt map there is nothing to restore, and records keep the ids they already
        // have.
        if (measuredReceipts == null) {
            return;
        }
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.getJSONObject(index);
            // The student×item key is tried first. Only when it misses is the plain student key
            // used, which is the key form of the placement, points and roll-call drafts.
            String receipt = measuredReceipts.get(key(record.getString("localStudentId"), record.getString("item")));
            if (receipt == null) {
                receipt = measuredReceipts.get(record.getString("localStudentId"));
            }
            String recordId = recordIdOfReceipt(receipt);
            // A missing or malformed receipt leaves the record's existing recordId unchanged.
            if (recordId != null) {
                record.put("recordId", recordId);
            }
        }
    }

    /** 把记录的 takenAt 写回时间映射，键为学生或学生×项目。 */
    static void retainRecordTimes(JSONArray records, Map<String, Long> measuredTimes, boolean itemKeyed)
            throws Exception {
        // Each record overwrites any earlier time under the same key. Running this on built
        // records therefore pins every takenAt, including confirmedAt fallbacks, for later builds.
        // itemKeyed chooses between student×item keys and plain student keys.
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.getJSONObject(index);
            String studentId = record.getString("localStudentId");
            String key = itemKeyed ? key(studentId, record.getString("item")) : studentId;
            // getLong throws when takenAt is absent. Records from the builders here always carry
            // it.
            measuredTimes.put(key, record.getLong("takenAt"));
        }
    }

    /**
     * 收集与给定课堂、规则匹配的待发批次中各记录的回执；解析出错时返回已收集的部分。
     */
    static Set<String> queuedReceipts(List<TransferOutbox.PendingBatch> ordered,
            String classSessionId, String profileRuleRef) {
        Set<String> out = new HashSet<>();
        // Unlike queuedReceiptsForTask, this lenient variant treats any null input as an empty
        // result instead of an error.
        if (ordered == null || classSessionId == null || profileRuleRef == null) {
            return out;
        }
        try {
            for (TransferOutbox.PendingBatch pending : ordered) {
                JSONObject pendingTask = pending.task;
                // Only batches whose task has the same classSessionId and ruleRef strings take
                // part. A batch without a task is skipped.
                if (pendingTask == null || !classSessionId.equals(pendingTask.optString("classSessionId"))
                        || !profileRuleRef.equals(pendingTask.optString("ruleRef"))) {
                    continue;
                }
                for (int index = 0; index < pending.records.length(); index++) {
                    // A recordId that is absent or not UUID-shaped is skipped rather than failing
                    // the scan.
                    String receipt = receiptOf(pending.records.getJSONObject(index).optString("recordId", null));
                    if (receipt != null) {
                        out.add(receipt);
                    }
                }
            }
        } catch (Exception degraded) {
            // 解析失败时返回已收集的回执
        }
        return out;
    }

    /**
     * 按清单对应的任务收集已入队批次的回执；无法完整扫描时抛出 RECOVERY_SCAN_UNAVAILABLE。
     */
    static Set<String> queuedReceipts(List<TransferOutbox.PendingBatch> ordered, JSONObject manifest)
            throws Exception {
        // The task comes from TransferTask.fromManifest, so this overload fails in the same strict
        // way as queuedReceiptsForTask.
        return queuedReceiptsForTask(ordered, TransferTask.fromManifest(manifest));
    }

    static Set<String> queuedReceiptsForTask(List<TransferOutbox.PendingBatch> ordered, JSONObject requestedTask)
            throws Exception {
        // The strict scan throws rather than returning an empty set, so an impossible scan is
        // never reported as "nothing queued".
        if (ordered == null || requestedTask == null) {
            throw new IllegalStateException("RECOVERY_SCAN_UNAVAILABLE");
        }
        // Validation runs before any batch is examined, and whatever it throws reaches the caller.
        TransferTask.validate(requestedTask);
        Set<String> out = new HashSet<>();
        for (TransferOutbox.PendingBatch pending : ordered) {
            // A malformed batch aborts the scan even when it belongs to another task, because this
            // check comes before the task comparison.
            if (pending == null || pending.task == null || pending.records == null) {
                throw new IllegalStateException("RECOVERY_SCAN_UNAVAILABLE");
            }
            // Task equality is decided by TransferTask.same. Only matching batches contribute
            // receipts.
            if (!TransferTask.same(requestedTask, pending.task)) {
                continue;
            }
            for (int index = 0; index < pending.records.length(); index++) {
                // getString throws when recordId is absent, and a malformed id throws the state
                // error. Either way nothing partial is returned.
                String receipt = receiptOf(pending.records.getJSONObject(index).getString("recordId"));
                if (receipt == null) throw new IllegalStateException("RECOVERY_SCAN_UNAVAILABLE");
                out.add(receipt);
            }
        }
        return out;
    }

    static boolean isEnqueuedResidue(String receipt, Set<String> queued) {
        // A null receipt or a null set counts as not queued. contains compares exact strings, so
        // the receipt must already be normalized by receiptOf.
        return receipt != null && queued != null && queued.contains(receipt);
    }

    static Long nextTakenAt(boolean started, Long original, long currentTime) {
        // Once the entry has started, the current time replaces the timestamp. Otherwise the
        // original, which may be null, is returned unchanged.
        return started ? Long.valueOf(currentTime) : original;
    }

    /**
     * 校验名次输入：合法（1—999 的整数）返回 null，否则返回原因。
     */
    static String placementInvalidReason(String raw) {
        // Null and whitespace-only input both count as unfilled, and surrounding spaces are
        // ignored, so " 12 " is valid.
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) {
            return "名次未填写";
        }
        try {
            // Non-integers such as "3.5", values too large for int, and out-of-range values such
            // as 0 or 1000 all end at the shared range message.
            int place = Integer.parseInt(value);
            if (place >= 1 && place <= 999) {
                return null;
            }
        } catch (NumberFormatException invalid) {
            // fall through
        }
        return "名次必须是 1—999 的整数";
    }

    private static void putRecord(JSONArray records, String student, String item, double value, String unit,
            Long measuredAt, Build out, long confirmedAt) throws Exception {
        // A missing, zero or negative measurement time falls back to confirmedAt and is counted in
        // out.fallback. For example, measuredAt null with confirmedAt 1700 gives takenAt 1700, and
        // fallback rises by one.
        long takenAt = measuredAt != null && measuredAt > 0 ? measuredAt : confirmedAt;
        if (measuredAt == null || measuredAt <= 0) {
            out.fallback++;
        }
        // Every call mints a new random recordId, so rebuilding the same drafts yields new ids
        // unless restoreRecordIdentities replaces them afterwards.
        records.put(new JSONObject()
                .put("recordId", UUID.randomUUID().toString())
                .put("localStudentId", student)
                .put("item", item)
                .put("value", value)
                .put("unit", unit)
                .put("takenAt", takenAt));
    }

    /**
     * Checks run in a fixed order: the named reach item first, then millisecond items, then count
     * items. Any other item gets the generic message.
     */
    private static String reasonFor(String item) {
        if ("sit_and_reach_cm".equals(item)) {
            return "坐位体前屈请填写 -20 至 40 厘米";
        }
        if (MeasuredEntryValue.isMillisecondItem(item)) {
            return "毫秒项目请填整数毫秒且在合理范围";
        }
        if (MeasuredEntryValue.isCountItem(item)) {
            return "计数项目请填整数且在合理范围";
        }
        return "请核对成绩数值";
    }

    /**
     * Students are walked in array order and items in list order, so records and rejects keep that
     * order. Drafts for items not in the list are ignored.
     */
    static Build measuredRecords(JSONArray students, List<String> items,
            Map<String, String> drafts, Map<String, Long> takenAtByKey, Map<String, String> unitsByItem,
            long confirmedAt) throws Exception {
        Build out = new Build();
        for (int index = 0; index < students.length(); index++) {
            JSONObject student = students.getJSONObject(index);
            String studentId = student.getString("localStudentId");
            String name = student.getString("name");
            for (String item : items) {
                String raw = drafts.get(key(studentId, item));
                // A blank draft yields neither a record nor a reject.
                if (raw == null || raw.trim().isEmpty()) {
                    continue;
                }
                raw = raw.trim();
                try {
                    // parseDouble also accepts forms such as "1e2". Whether the value is kept is
                    // decided only by MeasuredEntryValue.valid.
                    double value = Double.parseDouble(raw);
                    if (MeasuredEntryValue.valid(item, value)) {
                        // An item missing from unitsByItem gives a null unit, and org.json's put
                        // with null leaves the record without a unit field.
                        putRecord(out.records, studentId, item, value, unitsByItem.get(item),
                                takenAtByKey.get(key(studentId, item)), out, confirmedAt);
                        continue;
                    }
                } catch (NumberFormatException invalid) {
                    // fall through to rejection
                }
                // A reject keeps the trimmed raw text and the compound key, so the caller can
                // locate the draft cell. describeInvalid reads name, raw and reason.
                out.invalid.put(new JSONObject()
                        .put("name", name)
                        .put("item", item)
                        .put("key", key(studentId, item))
                        .put("raw", raw)
                        .put("reason", reasonFor(item)));
            }
        }
        return out;
    }

    static Build placementRecords(JSONArray students, Map<String, String> drafts,
            Map<String, Long> takenAtByKey, long confirmedAt) throws Exception {
        Build out = new Build();
        for (int index = 0; index < students.length(); index++) {
            JSONObject student = students.getJSONObject(index);
            String studentId = student.getString("localStudentId");
            String name = student.getString("name");
            // Placement drafts are keyed by student id alone, because there is one placement per
            // student.
            String raw = drafts.get(studentId);
            if (raw == null || raw.trim().isEmpty()) {
                continue;
            }
            raw = raw.trim();
            try {
                // This is the same 1–999 rule as placementInvalidReason. The place is stored as a
                // double with unit "place", and these rejects carry no key field.
                int place = Integer.parseInt(raw);
                if (place >= 1 && place <= 999) {
                    putRecord(out.records, studentId, "match_placement", Double.valueOf(place), "place",
                            takenAtByKey.get(studentId), out, confirmedAt);
                    continue;
                }
            } catch (NumberFormatException invalid) {
                // fall through
            }
            out.invalid.put(new JSONObject()
                    .put("name", name).put("item", "match_placement").put("raw", raw)
                    .put("reason", "名次必须是 1—999 的整数"));
        }
        return out;
    }

    static Build pointsRecords(JSONArray students, Map<String, Integer> pointsByKey,
            Map<String, Long> takenAtByKey, long confirmedAt) throws Exception {
        Build out = new Build();
        for (int index = 0; index < students.length(); index++) {
            JSONObject student = students.getJSONObject(index);
            String studentId = student.getString("localStudentId");
            String name = student.getString("name");
            Integer points = pointsByKey.get(studentId);
            // Absent and zero points are skipped without a reject. Only values outside -1000..1000
            // are rejected, e.g. -5 becomes a record and 1001 a reject.
            if (points == null || points == 0) {
                continue;
            }
            if (points < -1000 || points > 1000) {
                out.invalid.put(new JSONObject()
                        .put("name", name).put("item", "class_points").put("key", studentId)
                        .put("raw", String.valueOf(points))
                        .put("reason", "加减分范围为 -1000 到 1000 且不能为 0"));
                continue;
            }
            putRecord(out.records, studentId, "class_points", Double.valueOf(points), "point",
                    takenAtByKey.get(studentId), out, confirmedAt);
        }
        return out;
    }

    /**
     * Unlike the other builders, this one gives every student a record. A student with no status
     * gets status 1 and the confirmedAt time, and there is no validation or fallback count.
     */
    static JSONArray rollcallRecords(JSONArray students, Map<String, Integer> statusesByKey,
            Map<String, Long> takenAtByKey, String item, long confirmedAt) throws Exception {
        JSONArray records = new JSONArray();
        for (int index = 0; index < students.length(); index++) {
            String studentId = students.getJSONObject(index).getString("localStudentId");
            Integer statusObject = statusesByKey.get(studentId);
            int status = statusObject == null ? 1 : statusObject.intValue();
            // A stored time is used only when the student has an explicit status, so a time left
            // behind for a cleared status is ignored.
            Long measuredAt = statusObject == null ? null : takenAtByKey.get(studentId);
            long takenAt = measuredAt != null && measuredAt > 0 ? measuredAt : confirmedAt;
            records.put(new JSONObject()
                    .put("recordId", UUID.randomUUID().toString())
                    .put("localStudentId", studentId)
                    .put("item", item)
                    .put("value", status)
                    .put("unit", "status")
                    .put("takenAt", takenAt));
        }
        return records;
    }

    /**
     * 草稿叶子：{@code {"v":值}}，时间戳为正时附 {@code "t"}（字符串形式的 epoch 毫秒），
     * 回执有效时附规范化后的 {@code "r"}。
     */
    private static JSONObject leaf(String value, Long time) throws Exception {
        // Delegates with no receipt, so the leaf carries only v and, when positive, t.
        return leaf(value, time, null);
    }

    private static JSONObject leaf(String value, Long time, String measuredReceipt) throws Exception {
        JSONObject leaf = new JSONObject().put("v", value);
        // A time is written as a string, and only when positive. parseTime reads it back the same
        // way.
        if (time != null && time > 0) {
            leaf.put("t", String.valueOf(time));
        }
        // The receipt is stored in normalized form, and a malformed one is dropped without error.
        if (measuredReceipt != null && receiptOf(measuredReceipt) != null) {
            leaf.put("r", receiptOf(measuredReceipt));
        }
        return leaf;
    }

    static JSONObject encodePointsDraft(Map<String, Integer> pointsByKey, Map<String, Long> takenAtByKey)
            throws Exception {
        // Encodes without receipts, so no leaf gets an "r" field.
        return encodePointsDraft(pointsByKey, takenAtByKey, null);
    }

    static JSONObject encodePointsDraft(Map<String, Integer> pointsByKey, Map<String, Long> takenAtByKey,
            Map<String, String> receiptsByKey) throws Exception {
        JSONObject encoded = new JSONObject();
        for (Map.Entry<String, Integer> entry : pointsByKey.entrySet()) {
            // Zero and null points are left out, matching pointsRecords' treatment of zero as no
            // entry. For example, {s1:3, s2:0} encodes only s1, as {"v":"3"}.
            if (entry.getValue() != null && entry.getValue() != 0) {
                encoded.put(entry.getKey(), leaf(String.valueOf(entry.getValue()), takenAtByKey.get(entry.getKey()),
                        receiptsByKey == null ? null : receiptsByKey.get(entry.getKey())));
            }
        }
        return encoded;
    }

    static void decodePointsDraft(JSONObject encoded, Map<String, Integer> pointsByKey,
            Map<String, Long> takenAtByKey) {
        // A throwaway receipt map is passed, so any receipts in the draft are read and discarded.
        decodePointsDraft(encoded, pointsByKey, takenAtByKey, new HashMap<>());
    }

    static void decodePointsDraft(JSONObject encoded, Map<String, Integer> pointsByKey,
            Map<String, Long> takenAtByKey, Map<String, String> receiptsByKey) {
        // Decoding merges into the given maps without clearing them first.
        if (encoded == null) return;
        Iterator<String> iterator = encoded.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject leaf = encoded.optJSONObject(key);
            // A key whose value is not a leaf object is ignored.
            if (leaf == null) continue;
            try {
                pointsByKey.put(key, Integer.valueOf(leaf.optString("v")));
            } catch (NumberFormatException corrupt) {
                // When v is not an integer, the whole leaf is skipped, including its time and
                // receipt.
                continue;
            }
            parseTime(leaf.optString("t", null), key, takenAtByKey);
            parseReceipt(leaf.optString("r", null), key, receiptsByKey);
        }
    }

    static JSONObject encodePlacementDraft(Map<String, String> draftByKey, Map<String, Long> takenAtByKey)
            throws Exception {
        return encodePlacementDraft(draftByKey, takenAtByKey, null);
    }

    static JSONObject encodePlacementDraft(Map<String, String> draftByKey, Map<String, Long> takenAtByKey,
            Map<String, String> receiptsByKey) throws Exception {
        JSONObject encoded = new JSONObject();
        for (Map.Entry<String, String> entry : draftByKey.entrySet()) {
            // Values are trimmed, and blank ones are left out, as in the placement builder.
            if (entry.getValue() != null && !entry.getValue().trim().isEmpty()) {
                encoded.put(entry.getKey(), leaf(entry.getValue().trim(), takenAtByKey.get(entry.getKey()),
                        receiptsByKey == null ? null : receiptsByKey.get(entry.getKey())));
            }
        }
        return encoded;
    }

    static void decodePlacementDraft(JSONObject encoded, Map<String, String> draftByKey,
            Map<String, Long> takenAtByKey) {
        decodePlacementDraft(encoded, draftByKey, takenAtByKey, new HashMap<>());
    }

    static void decodePlacementDraft(JSONObject encoded, Map<String, String> draftByKey,
            Map<String, Long> takenAtByKey, Map<String, String> receiptsByKey) {
        if (encoded == null) return;
        Iterator<String> iterator = encoded.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject leaf = encoded.optJSONObject(key);
            if (leaf == null) continue;
            String value = leaf.optString("v", "");
            // An empty value or one longer than 32 characters is not restored as a draft, but its
            // time and receipt are still read.
            if (!value.isEmpty() && value.length() <= 32) {
                draftByKey.put(key, value);
            }
            parseTime(leaf.optString("t", null), key, takenAtByKey);
            parseReceipt(leaf.optString("r", null), key, receiptsByKey);
        }
    }

    static JSONObject encodeRollcallDraft(Map<String, Integer> statusesByKey, Map<String, Long> takenAtByKey)
            throws Exception {
        return encodeRollcallDraft(statusesByKey, takenAtByKey, null);
    }

    static JSONObject encodeRollcallDraft(Map<String, Integer> statusesByKey, Map<String, Long> takenAtByKey,
            Map<String, String> receiptsByKey) throws Exception {
        JSONObject encoded = new JSONObject();
        for (Map.Entry<String, Integer> entry : statusesByKey.entrySet()) {
            // Every non-null status is kept, even status 1, which rollcallRecords also uses when a
            // status is absent.
            if (entry.getValue() == null) continue;
            encoded.put(entry.getKey(), leaf(String.valueOf(entry.getValue()), takenAtByKey.get(entry.getKey()),
                    receiptsByKey == null ? null : receiptsByKey.get(entry.getKey())));
        }
        return encoded;
    }

    static void decodeRollcallDraft(JSONObject encoded, Map<String, Integer> statusesByKey,
            Map<String, Long> takenAtByKey) {
        decodeRollcallDraft(encoded, statusesByKey, takenAtByKey, new HashMap<>());
    }

    static void decodeRollcallDraft(JSONObject encoded, Map<String, Integer> statusesByKey,
            Map<String, Long> takenAtByKey, Map<String, String> receiptsByKey) {
        if (encoded == null) return;
        Iterator<String> iterator = encoded.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject leaf = encoded.optJSONObject(key);
            if (leaf != null) {
                try {
                    // A corrupt status is dropped, but its time and receipt are still read, unlike
                    // in decodePointsDraft.
                    statusesByKey.put(key, Integer.valueOf(leaf.optString("v")));
                } catch (NumberFormatException corrupt) {
                    // 忽略损坏的状态值
                }
                parseTime(leaf.optString("t", null), key, takenAtByKey);
                parseReceipt(leaf.optString("r", null), key, receiptsByKey);
            } else {
                // 旧格式：键直接对应 1—4 的整数状态
                int status = encoded.optInt(key, 0);
                if (status >= 1 && status <= 4) {
                    statusesByKey.put(key, Integer.valueOf(status));
                }
            }
        }
    }

    /**
     * 成绩草稿编码：{@code {"items":[...],"values":{student:{item:raw}},
     * "times":{student:{item:epochMillis}},"receipts":{student:{item:receipt}}}}；
     * {@code times} 与 {@code receipts} 仅在有内容时写入，无任何值时返回空对象。
     */
    static JSONObject encodeMeasuredDraft(List<String> itemsSnapshot, Map<String, String> drafts,
            Map<String, Long> takenAtByKey) throws Exception {
        return encodeMeasuredDraft(itemsSnapshot, drafts, takenAtByKey, null);
    }

    static JSONObject encodeMeasuredDraft(List<String> itemsSnapshot, Map<String, String> drafts,
            Map<String, Long> takenAtByKey, Map<String, String> receiptsByKey) throws Exception {
        JSONObject values = new JSONObject();
        JSONObject times = new JSONObject();
        JSONObject receipts = new JSONObject();
        boolean anyTime = false;
        for (Map.Entry<String, String> entry : drafts.entrySet()) {
            if (entry.getValue() == null || entry.getValue().trim().isEmpty()) continue;
            // A key must split into a non-empty student and item. For example, "s1\nitem" has its
            // separator at index 2 and gives "s1" and "item". A newline at the start or at the end
            // skips the entry.
            int separator = entry.getKey().indexOf('\n');
            if (separator <= 0 || separator >= entry.getKey().length() - 1) continue;
            String student = entry.getKey().substring(0, separator);
            String item = entry.getKey().substring(separator + 1);
            JSONObject studentValues = values.optJSONObject(student);
            if (studentValues == null) {
                studentValues = new JSONObject();
                values.put(student, studentValues);
            }
            studentValues.put(item, entry.getValue().trim());
            Long takenAt = takenAtByKey.get(entry.getKey());
            // Only positive times are saved, and anyTime records whether the times object is
            // needed at all.
            if (takenAt != null && takenAt > 0) {
                JSONObject studentTimes = times.optJSONObject(student);
                if (studentTimes == null) {
                    studentTimes = new JSONObject();
                    times.put(student, studentTimes);
                }
                studentTimes.put(item, String.valueOf(takenAt));
                anyTime = true;
            }
            String receipt = receiptsByKey == null ? null : receiptsByKey.get(entry.getKey());
            if (receiptOf(receipt) != null) {
                JSONObject studentReceipts = receipts.optJSONObject(student);
                if (studentReceipts == null) {
                    studentReceipts = new JSONObject();
                    receipts.put(student, studentReceipts);
                }
                studentReceipts.put(item, receiptOf(receipt));
            }
        }
        // With no non-blank draft, the result is an empty object with no items, even if times or
        // receipts exist.
        if (values.length() == 0) {
            return new JSONObject();
        }
        // The item list is saved so the decoder can flag items that are no longer in the current
        // list.
        JSONArray items = new JSONArray();
        for (String item : itemsSnapshot) {
            items.put(item);
        }
        JSONObject encoded = new JSONObject().put("items", items).put("values", values);
        if (anyTime) {
            encoded.put("times", times);
        }
        if (receipts.length() > 0) {
            encoded.put("receipts", receipts);
        }
        return encoded;
    }

    /** 草稿中不在当前项目列表里的项目记入 unknownItems；值可为字符串或叶子对象。 */
    static void decodeMeasuredDraft(JSONObject encoded, List<String> itemsSnapshot, Map<String, String> drafts,
            Map<String, Long> takenAtByKey, Set<String> unknownItems) {
        decodeMeasuredDraft(encoded, itemsSnapshot, drafts, takenAtByKey, unknownItems, new HashMap<>());
    }

    static void decodeMeasuredDraft(JSONObject encoded, List<String> itemsSnapshot, Map<String, String> drafts,
            Map<String, Long> takenAtByKey, Set<String> unknownItems, Map<String, String> receiptsByKey) {
        if (encoded == null) return;
        JSONArray items = encoded.optJSONArray("items");
        // Unknown items are collected even if values is absent, because this runs before the
        // values check.
        if (items != null && unknownItems != null) {
            for (int index = 0; index < items.length(); index++) {
                String item = items.optString(index);
                if (item != null && !item.isEmpty() && !itemsSnapshot.contains(item)) {
                    unknownItems.add(item);
                }
            }
        }
        JSONObject values = encoded.optJSONObject("values");
        JSONObject times = encoded.optJSONObject("times");
        JSONObject receipts = encoded.optJSONObject("receipts");
        if (values == null) return;
        Iterator<String> students = values.keys();
        while (students.hasNext()) {
            String student = students.next();
            JSONObject studentValues = values.optJSONObject(student);
            JSONObject studentTimes = times == null ? null : times.optJSONObject(student);
            JSONObject studentReceipts = receipts == null ? null : receipts.optJSONObject(student);
            if (studentValues == null) continue;
            Iterator<String> itemKeys = studentValues.keys();
            while (itemKeys.hasNext()) {
                String item = itemKeys.next();
                // A cell may be a plain string, as encodeMeasuredDraft writes it, or a leaf
                // object. A leaf's v is written afterwards, so it takes precedence.
                String raw = studentValues.optString(item, "");
                if (!raw.isEmpty() && raw.length() <= 32) {
                    drafts.put(key(student, item), raw);
                }
                JSONObject leaf = studentValues.optJSONObject(item);
                if (leaf != null) {
                    String value = leaf.optString("v", "");
                    if (!value.isEmpty() && value.length() <= 32) {
                        drafts.put(key(student, item), value);
                    }
                    parseTime(leaf.optString("t", null), key(student, item), takenAtByKey);
                    parseReceipt(leaf.optString("r", null), key(student, item), receiptsByKey);
                }
                // The per-student times and receipts maps are read after the leaf, so their
                // entries override the leaf's for the same key.
                if (studentTimes != null) {
                    parseTime(studentTimes.optString(item, null), key(student, item), takenAtByKey);
                }
                if (studentReceipts != null) {
                    parseReceipt(studentReceipts.optString(item, null), key(student, item), receiptsByKey);
                }
            }
        }
    }

    private static void parseTime(String raw, String key, Map<String, Long> takenAtByKey) {
        // A null, non-numeric or non-positive time leaves any existing entry under the key
        // unchanged.
        if (raw == null) return;
        try {
            long parsed = Long.parseLong(raw);
            if (parsed > 0) {
                takenAtByKey.put(key, Long.valueOf(parsed));
            }
        } catch (NumberFormatException corrupt) {
            // 忽略损坏的时间戳
        }
    }

    private static void parseReceipt(String raw, String key, Map<String, String> receiptsByKey) {
        // A malformed receipt is ignored, so an earlier valid receipt for the key survives.
        String receipt = receiptOf(raw);
        if (receipt != null) {
            receiptsByKey.put(key, receipt);
        }
    }

    static String describeInvalid(JSONArray invalid, int limit) throws Exception {
        StringBuilder detail = new StringBuilder();
        // Up to limit rows are listed as "name raw（reason）" joined by "；", and a count of the rest
        // is appended. For example, 5 rejects with limit 3 list three rows and add "另有 2 项". An
        // empty array gives "".
        int count = Math.min(invalid.length(), limit);
        for (int index = 0; index < count; index++) {
            JSONObject row = invalid.getJSONObject(index);
            if (index > 0) {
                detail.append("；");
            }
            detail.append(row.getString("name")).append(" ").append(row.getString("raw"))
                    .append("（").append(row.getString("reason")).append("）");
        }
        if (invalid.length() > count) {
            detail.append("；另有 ").append(invalid.length() - count).append(" 项");
        }
        return detail.toString();
    }

    /**
     * Builder result: accepted records, rejected rows, and fallback, the number of records whose
     * takenAt came from confirmedAt.
     */
    static final class Build {
        final JSONArray records = new JSONArray();
        final JSONArray invalid = new JSONArray();
        int fallback;
    }
}
