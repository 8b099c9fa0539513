/*
 * Restores a decrypted migration envelope into the local outbox and draft store, tallying every
 * outcome in a MigrationBackup.Report. apply first rejects the package if any transfer row or its
 * manifest carries analysis context. It then saves task snapshots and builds a
 * classSessionId-to-manifest map from them, which it uses to enqueue pending records and write
 * draft slots. Receipts and delivered records are only counted as deferred, and the training key
 * vault goes to an optional TrainingSink. Per-item failures become report entries, while a
 * rejected package throws before anything is written.
 */
package top.weldeza.xiangshao.transfer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 把一个已解密的迁移包恢复进本机现存的存储，与 {@link MigrationExport} 对称。
 *
 * <p>恢复规则（全程记账）：
 * <ul>
 *   <li>记录：按 recordId 去重（本机未送达 / 已送达都算已有）；
 *       已送达记录不重发，只记 deferred；</li>
 *   <li>回执：不写回本机，只记 deferred；</li>
 *   <li>草稿：按槽位写回；本机已有不同内容时不覆写，记 conflict + note；</li>
 *   <li>任务快照：逐条保存为本机清单；</li>
 *   <li>训练：key_vault 交 {@link TrainingSink}，未提供时整块 deferred。</li>
 * </ul>
 *
 * <p>单条失败记入 failed 段，不撤销已成功的条目。
 */
public final class MigrationImport {

    /** 迁移行上导出时附加的上下文字段，恢复记录时剥离。 */
    static final java.util.Set<String> CONTEXT_KEYS = new java.util.HashSet<>(Arrays.asList(
            "migrationId", "batchId", "classSessionId", "ruleRef",
            "needsRecheck", "delivered", "receipt"));

    private MigrationImport() { }

    /** 把迁移信封恢复进本机存储；不提供训练通道。 */
    public static MigrationBackup.Report apply(TransferOutbox outbox, TransferDraftStore drafts,
                                               MigrationBackup.Envelope envelope) throws Exception {
        // Without a sink, any non-empty key vault is counted as deferred.
        return apply(outbox, drafts, envelope, null);
    }

    /** 训练通道：回写 training.key_vault。 */
    public interface TrainingSink {
        /** 回写训练密钥包，返回写入结果。 */
        MigrationBackup.Put put(JSONObject keyVault) throws Exception;
    }

    /**
     * @param trainingSink 训练恢复通道；非 null 时 key_vault 经它回写，
     *        null 时整块 deferred。
     */
    public static MigrationBackup.Report apply(TransferOutbox outbox, TransferDraftStore drafts,
                                               MigrationBackup.Envelope envelope,
                                               TrainingSink trainingSink) throws Exception {
        // A null outbox or envelope fails before anything is touched. A null drafts store only
        // skips the drafts section.
        if (outbox == null || envelope == null) throw new TransferOutbox.OutboxException("OUTBOX_INVALID");
        MigrationBackup.Report report = new MigrationBackup.Report();
        // A package without a transfer section restores nothing and returns an empty report.
        JSONObject transfer = envelope.stores.optJSONObject("transfer");
        if (transfer != null) {
            // 拒绝携带分析上下文的包。
            rejectAnalysisContexts(transfer);
            // 先保存任务快照，后导入的记录才有对应清单
            Map<String, JSONObject> manifests = snapshotManifests(transfer.optJSONArray("task_snapshots"));
            // The manifests map is built from the package rows, so records and drafts still find
            // their manifest even when a snapshot save here fails or is skipped as already
            // present.
            restoreSnapshots(outbox, transfer.optJSONArray("task_snapshots"), report);
            // Records and drafts do not depend on each other. Both rely only on the manifests map
            // built above.
            restoreRecords(outbox, transfer.optJSONArray("outbox"), manifests, report);
            restoreDrafts(drafts, transfer.optJSONArray("drafts"), manifests, report);
            JSONArray receipts = transfer.optJSONArray("receipts");
            if (receipts != null && receipts.length() > 0) {
                // Each receipt row counts as one deferred item, and a single note reports the
                // total. Nothing is written for them.
                report.deferred += receipts.length();
                report.notes.add("\u5df2\u9001\u8fbe\u8bb0\u5f55\u4e0e\u56de\u6267\u6309\u89c4\u8303\u4ee5\u7535\u8111\u7aef\u4e3a\u51c6\uff0c\u672a\u5199\u56de\u672c\u673a\uff1a"
                        + receipts.length() + " \u6761");
            }
            // training：有通道则回写，无通道时整块 deferred
            JSONObject trainingStore = envelope.stores.optJSONObject("training");
            JSONObject keyVault = trainingStore == null ? null
                    : trainingStore.optJSONObject("key_vault");
            // A missing or empty key vault adds nothing to the report.
            if (keyVault == null || keyVault.length() == 0) return report;
            if (trainingSink == null) {
                // Counts as one deferred item no matter how many keys the vault holds.
                report.deferred++;
                report.notes.add("\u672c\u673a\u6ca1\u6709\u8bad\u7ec3\u5bc6\u94a5\u901a\u9053\uff0c\u8fc1\u79fb\u5305\u91cc\u7684\u8bad\u7ec3\u5185\u5bb9\u5bc6\u94a5\u672a\u5199\u56de\uff08\u8bad\u7ec3\u9875\u4f1a\u91cd\u65b0\u751f\u6210\uff09\u3002");
                return report;
            }
            // 通道自己的异常转为失败条目，不向上抛出。
            try {
                // The sink's Put result is recorded directly under training.key_vault.
                report.count("training.key_vault", trainingSink.put(keyVault));
            } catch (Exception e) {
                // A MigrationException contributes its code. Any other exception contributes its
                // message, which becomes the text null when there is no message.
                report.fail("training.key_vault", "key_vault",
                        e instanceof MigrationBackup.MigrationException
                                ? ((MigrationBackup.MigrationException) e).code : String.valueOf(e.getMessage()));
            }
        }
        return report;
    }

    /**
     * 任一条目或其 manifest 携带分析上下文（digest / ref / 原文）则整包拒绝。
     */
    static void rejectAnalysisContexts(JSONObject transfer) throws Exception {
        // receipts and drafts are scanned too, so context anywhere in the package blocks the whole
        // import before any write.
        String[] sections = {"outbox", "receipts", "task_snapshots", "drafts"};
        for (String section : sections) {
            JSONArray rows = transfer.optJSONArray(section);
            if (rows == null) continue;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                JSONObject manifest = row.optJSONObject("manifest");
                // A row-level digest, ref or context, or a manifest-level ref or context, each
                // trigger rejection. Example: one outbox row with analysisContextDigest throws
                // OUTBOX_CONTEXT_RECOVERY_UNSUPPORTED.
                if (row.has("analysisContextDigest") || row.has("analysisContextRef")
                        || row.has("analysisContext")
                        || (manifest != null && (manifest.has("analysisContextRef")
                        || manifest.has("analysisContext")))) {
                    throw new TransferOutbox.OutboxException("OUTBOX_CONTEXT_RECOVERY_UNSUPPORTED");
                }
            }
        }
    }

    // ===================== task_snapshots =====================

    /** task_snapshots 行 → classSessionId→manifest。 */
    static Map<String, JSONObject> snapshotManifests(JSONArray snapshots) throws Exception {
        Map<String, JSONObject> r = new LinkedHashMap<>();
        if (snapshots == null) return r;
        for (int i = 0; i < snapshots.length(); i++) {
            JSONObject row = snapshots.getJSONObject(i);
            JSONObject manifest = row.optJSONObject("manifest");
            String sessionId = row.optString("classSessionId", "");
            // Rows lacking a manifest or a session id are dropped. When several rows share a
            // session, the later manifest replaces the earlier one.
            if (manifest == null || sessionId.isEmpty()) continue;
            r.put(sessionId, manifest);
        }
        return r;
    }

    /** 任务快照逐条保存；本机已有同一快照时跳过。 */
    static void restoreSnapshots(TransferOutbox outbox, JSONArray snapshots,
                                 MigrationBackup.Report report) throws Exception {
        if (snapshots == null) return;
        // 快照身份 = classSessionId|ruleRef
        Set<String> existing = new HashSet<>();
        // The local identity is built from the saved task's classSessionId and ruleRef, matching
        // the migrationId format that the export writes.
        JSONArray saved = outbox.savedTaskSnapshots();
        for (int i = 0; i < saved.length(); i++) {
            JSONObject task = saved.getJSONObject(i).getJSONObject("task");
            existing.add(task.getString("classSessionId") + "|" + task.getString("ruleRef"));
        }
        for (int i = 0; i < snapshots.length(); i++) {
            JSONObject row = snapshots.getJSONObject(i);
            // taskId is preferred, with ruleRef used when it is absent; the export sets both to
            // the same value. Example: session s1 and taskId r7 give s1|r7.
            String migrationId = row.optString("classSessionId", "")
                    + "|" + row.optString("taskId", row.optString("ruleRef", ""));
            if (existing.contains(migrationId)) {
                report.count("transfer.task_snapshots", MigrationBackup.Put.SKIPPED);
                continue;
            }
            try {
                outbox.saveManifest(new JSONObject(row.getJSONObject("manifest").toString()));
                // Adding the id only after a successful save makes a repeat of this snapshot later
                // in the package count as skipped.
                existing.add(migrationId);
                report.count("transfer.task_snapshots", MigrationBackup.Put.ADDED);
            } catch (Exception e) {
                // Outbox errors keep their own message. Any other error is reported with a fixed
                // code.
                report.fail("transfer.task_snapshots", migrationId,
                        e instanceof TransferOutbox.OutboxException
                                ? e.getMessage() : "MIGRATION_SNAPSHOT_FAILED");
            }
        }
    }

    // ===================== outbox =====================

    /**
     * 把未送达记录写入 outbox：按 classSessionId 分组，
     * 以 task_snapshots 里的 manifest 作清单逐组 enqueue。
     */
    static void restoreRecords(TransferOutbox outbox, JSONArray records,
                               Map<String, JSONObject> manifests,
                               MigrationBackup.Report report) throws Exception {
        if (records == null) return;
        // 已有集 = 本机未送达 + 已送达，按 recordId 去重
        Set<String> existing = new HashSet<>();
        // Both pending and delivered local records count as existing, so a record already held
        // locally is never queued again.
        for (TransferOutbox.PendingBatch batch : outbox.pending()) collectIds(existing, batch.records);
        for (TransferOutbox.PendingBatch batch : outbox.delivered()) collectIds(existing, batch.records);
        Map<String, JSONArray> bySession = new LinkedHashMap<>();
        Map<String, String> idSession = new LinkedHashMap<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            // Records are identified by recordId, the field the export copied from the original
            // record.
            String migrationId = record.optString("recordId", "");
            String sessionId = record.optString("classSessionId", "");
            // Delivered rows are deferred before the duplicate check, so they are never counted as
            // skipped.
            if (record.optBoolean("delivered", false)) {
                // 已送达的记录不重发
                report.deferred++;
                report.notes.add("\u5df2\u9001\u8fbe\u8bb0\u5f55\u4e0d\u91cd\u53d1\uff1a" + migrationId);
                continue;
            }
            // Ids are checked only against local records, not against earlier rows of the same
            // package.
            if (existing.contains(migrationId)) { report.count("transfer.outbox", MigrationBackup.Put.SKIPPED); continue; }
            // A record can only be enqueued under a manifest from the package's own snapshots.
            // Otherwise it fails with MIGRATION_MANIFEST_MISSING.
            if (sessionId.isEmpty() || !manifests.containsKey(sessionId)) {
                report.fail("transfer.outbox", migrationId, "MIGRATION_MANIFEST_MISSING");
                continue;
            }
            // Grouping keeps sessions in first-seen order and rows in package order within each
            // session.
            bySession.computeIfAbsent(sessionId, s -> new JSONArray());
            idSession.put(migrationId, sessionId);
            // The stored copy has the export-added context fields removed.
            bySession.get(sessionId).put(stripContext(record));
        }
        for (Map.Entry<String, JSONArray> e : bySession.entrySet()) {
            JSONObject manifest = manifests.get(e.getKey());
            try {
                // 本机当前清单不是同一任务时才保存该组清单
                JSONObject current = outbox.manifest();
                // The group's manifest is saved only when there is no local current manifest or it
                // describes a different task according to TransferTask.same. This happens before
                // enqueue, so the records land under that task.
                if (current == null
                        || !TransferTask.same(TransferTask.fromManifest(current), TransferTask.fromManifest(manifest))) {
                    outbox.saveManifest(new JSONObject(manifest.toString()));
                }
                // The whole group is enqueued in one call, so the group succeeds or fails as a
                // unit in the report.
                outbox.enqueue(e.getValue());
                for (int i = 0; i < e.getValue().length(); i++) {
                    report.count("transfer.outbox", MigrationBackup.Put.ADDED);
                }
            } catch (Exception ex) {
                // On failure, every row of the group is reported under its own recordId.
                for (int i = 0; i < e.getValue().length(); i++) {
                    JSONObject record = e.getValue().getJSONObject(i);
                    report.fail("transfer.outbox", record.optString("recordId", ""),
                            ex instanceof TransferOutbox.OutboxException
                                    ? ex.getMessage() : "MIGRATION_RECORDS_FAILED");
                }
            }
        }
    }

    /** 剥离迁移行上附加的 {@link #CONTEXT_KEYS} 字段，其余键逐个原样复制。 */
    static JSONObject stripContext(JSONObject record) throws Exception {
        JSONObject clean = new JSONObject();
        java.util.Iterator<String> keys = record.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (CONTEXT_KEYS.contains(key)) continue;
            // record.get hands the same value object to the new record, so nested objects are
            // shared with the input row.
            clean.put(key, record.get(key));
        }
        return clean;
    }

    private static void collectIds(Set<String> ids, JSONArray records) throws Exception {
        // A record without recordId adds the empty string to the set.
        for (int i = 0; i < records.length(); i++) ids.add(records.getJSONObject(i).optString("recordId", ""));
    }

    // ===================== drafts =====================

    /** 草稿逐槽回写；本机已有不同内容时不覆写——记冲突 + note。 */
    static void restoreDrafts(TransferDraftStore drafts, JSONArray rows,
                              Map<String, JSONObject> manifests,
                              MigrationBackup.Report report) throws Exception {
        if (drafts == null || rows == null) return;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // migrationId is preferred, with slotId as the fallback source of the identity.
            String migrationId = row.optString("migrationId", row.optString("slotId", ""));
            int cut = migrationId.indexOf('|');
            // The slot id is the text before the first bar and must be non-empty. Example:
            // slotA|s1 gives slotA, while a value with no bar or with a leading bar yields an
            // empty id and fails below.
            String slotId = cut > 0 ? migrationId.substring(0, cut) : "";
            JSONObject task = row.optJSONObject("task");
            // The session comes from the row's task object, not from a top-level field.
            String sessionId = task == null ? "" : task.optString("classSessionId", "");
            if (slotId.isEmpty() || sessionId.isEmpty() || !manifests.containsKey(sessionId)) {
                report.fail("transfer.drafts", migrationId, "MIGRATION_MANIFEST_MISSING");
                continue;
            }
            JSONObject manifest = manifests.get(sessionId);
            try {
                // A missing entries object is treated as an empty one.
                JSONObject entries = row.optJSONObject("entries") == null
                        ? new JSONObject() : row.getJSONObject("entries");
                TransferDraftStore.Snapshot existing = drafts.read(slotId, manifest);
                if (existing.status == TransferDraftStore.Status.FOUND) {
                    // Equality is judged on the serialised text of the two entry objects.
                    if (existing.entries.toString().equals(entries.toString())) {
                        report.count("transfer.drafts", MigrationBackup.Put.SKIPPED);
                    } else {
                        // 不覆写本机草稿，只记冲突
                        report.count("transfer.drafts", MigrationBackup.Put.CONFLICT);
                        report.notes.add("\u672c\u673a\u5df2\u6709\u66f4\u65b0\u7684\u8349\u7a3f\uff0c\u4fdd\u7559\u672c\u673a\u5185\u5bb9\uff1a" + slotId);
                    }
                } else {
                    // Only slots whose read is not FOUND are written, so an existing local draft
                    // is never overwritten.
                    drafts.write(slotId, manifest, entries);
                    report.count("transfer.drafts", MigrationBackup.Put.ADDED);
                }
            } catch (Exception e) {
                // Draft errors keep their message. Any other error gets MIGRATION_DRAFT_FAILED.
                report.fail("transfer.drafts", migrationId,
                        e instanceof TransferDraftStore.DraftException
                                ? e.getMessage() : "MIGRATION_DRAFT_FAILED");
            }
        }
    }
}
