/*
 * Gathers what the local transfer store holds into one JSON structure for migration and can pass
 * it to MigrationBackup for encryption. collect reads pending batches, delivered batches,
 * receipts, relay sources and saved task snapshots from the outbox. It flattens batch records into
 * rows tagged with batch and session context and takes draft slots from the draft store. The same
 * pending and delivered lists, plus the assembled transfer object, then feed buildManifest, which
 * counts rows per class session. A batch or snapshot carrying analysis context aborts the whole
 * collection with an exception rather than producing a partial result.
 */
package top.weldeza.xiangshao.transfer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从本机现存的存储收集迁移内容：
 *   - transfer  ← {@link TransferOutbox}（未送达记录 / 已送达记录 / 中继来源 / 任务快照）
 *                 + {@link TransferDraftStore#slotsForMigration()}；
 *   - training  ← 由调用方传入的内容，本类照单收；
 *   - local_records ← 暂留空数组。
 * 加密与校验交给 {@link MigrationBackup}，本类只负责收集与装配。
 */
public final class MigrationExport {
    private MigrationExport() { }

    /** 收集结果：三舱 + 班次清单，可直接喂 {@link MigrationBackup#export}。 */
    public static final class Collected {
        /**
         * Keyed by store name: transfer, training and local_records. local_records is always an
         * empty array here.
         */
        public final JSONObject stores;
        /**
         * Holds zero or one workspace entry, as built by buildManifest.
         */
        public final JSONArray manifest;
        Collected(JSONObject stores, JSONArray manifest) { this.stores = stores; this.manifest = manifest; }
    }

    /** 收集本机现存的全部迁移内容（training 留空）。 */
    public static Collected collect(TransferOutbox outbox, TransferDraftStore drafts,
                                    JSONObject machine, JSONObject classInfo) throws Exception {
        // Passes a null training object, which collect replaces with an empty JSONObject.
        return collect(outbox, drafts, machine, classInfo, null);
    }

    /** 收集本机现存的全部迁移内容；training 由调用方传入。 */
    public static Collected collect(TransferOutbox outbox, TransferDraftStore drafts,
                                    JSONObject machine, JSONObject classInfo,
                                    JSONObject training) throws Exception {
        // A null outbox fails fast with OUTBOX_INVALID. A null drafts store is tolerated and
        // yields an empty drafts array.
        if (outbox == null) throw new TransferOutbox.OutboxException("OUTBOX_INVALID");
        // The pending and delivered lists are read once and reused for both the rows and the
        // manifest counts, so both come from the same lists.
        List<TransferOutbox.PendingBatch> pending = outbox.pending();
        List<TransferOutbox.PendingBatch> delivered = outbox.delivered();
        JSONObject receipts = outbox.businessReceipts();
        // Each key here is a section name that MigrationImport reads back. receipts holds
        // delivered records with their receipts attached, not the raw receipt map.
        JSONObject transfer = new JSONObject()
                .put("outbox", pendingRows(pending))
                .put("receipts", receiptRows(delivered, receipts))
                .put("relay_sources", outbox.relaySources())
                .put("task_snapshots", snapshotRows(outbox.savedTaskSnapshots()))
                .put("drafts", drafts == null ? new JSONArray() : drafts.slotsForMigration());
        JSONObject stores = new JSONObject()
                .put("transfer", transfer)
                .put("training", training == null ? new JSONObject() : training)
                .put("local_records", new JSONArray());
        // Runs after transfer is built because the per-session counts are taken from its row
        // arrays.
        JSONArray manifest = buildManifest(machine, classInfo, pending, delivered, transfer);
        return new Collected(stores, manifest);
    }

    /** 一步生成加密迁移包字节（training 留空）。 */
    public static byte[] file(TransferOutbox outbox, TransferDraftStore drafts,
                              JSONObject exportMachine, JSONObject machine, JSONObject localClassInfo,
                              char[] password) throws Exception {
        // machine supplies the manifest's workspace id and name, while exportMachine is passed
        // only to MigrationBackup.export.
        return file(outbox, drafts, exportMachine, machine, localClassInfo, null, password);
    }

    /** 一步生成加密迁移包字节；training 由调用方传入。 */
    public static byte[] file(TransferOutbox outbox, TransferDraftStore drafts,
                              JSONObject exportMachine, JSONObject machine, JSONObject localClassInfo,
                              JSONObject training, char[] password) throws Exception {
        // If collection throws, nothing is encrypted and no bytes are returned.
        Collected c = collect(outbox, drafts, machine, localClassInfo, training);
        return MigrationBackup.export(c.stores, c.manifest, exportMachine, password);
    }

    static JSONArray pendingRows(List<TransferOutbox.PendingBatch> batches) throws Exception {
        JSONArray rows = new JSONArray();
        // Rows from all batches are concatenated in batch order. Pending rows carry no delivered
        // flag and no receipt.
        for (TransferOutbox.PendingBatch batch : batches) append(rows, recordsOf(batch, null, false));
        return rows;
    }

    static JSONArray receiptRows(List<TransferOutbox.PendingBatch> batches,
                                 JSONObject receipts) throws Exception {
        JSONArray rows = new JSONArray();
        // The receipt map is looked up by each record's recordId. A record with no entry still
        // yields a delivered row, just without a receipt.
        for (TransferOutbox.PendingBatch batch : batches) append(rows, recordsOf(batch, receipts, true));
        return rows;
    }

    private static void append(JSONArray target, JSONArray add) throws Exception {
        for (int i = 0; i < add.length(); i++) target.put(add.getJSONObject(i));
    }

    /** 把一批的记录摊平成迁移行，附上批次标注；回执行额外带上 receipt。 */
    private static JSONArray recordsOf(TransferOutbox.PendingBatch batch, JSONObject receipts,
                                       boolean delivered) throws Exception {
        // 带分析上下文的批次无法跨机恢复，明确失败而不是生成不完整的备份。
        if (batch.analysisContextDigest != null) {
            // Throwing here aborts the entire export, not just this batch.
            throw new TransferOutbox.OutboxException("OUTBOX_CONTEXT_RECOVERY_UNSUPPORTED");
        }
        JSONArray rows = new JSONArray();
        // A batch without a task gets empty session and rule strings, so its rows resolve to no
        // session and are not counted in the manifest.
        String sessionId = batch.task == null ? "" : batch.task.optString("classSessionId", "");
        String ruleRef = batch.task == null ? "" : batch.task.optString("ruleRef", "");
        for (int i = 0; i < batch.records.length(); i++) {
            JSONObject record = batch.records.getJSONObject(i);
            // The record is deep-copied through its JSON text before the context keys are put on
            // top, so any field of the record with the same name is overwritten. migrationId is
            // empty when recordId is absent.
            JSONObject row = new JSONObject(record.toString())
                    .put("migrationId", record.optString("recordId", ""))
                    .put("batchId", batch.batchId)
                    .put("classSessionId", sessionId)
                    .put("ruleRef", ruleRef);
            // The flag is added only when set, so rows from other batches lack the key rather than
            // holding false.
            if (batch.needsRecheck) row.put("needsRecheck", true);
            if (delivered) {
                row.put("delivered", true);
                JSONObject receipt = receipts == null ? null
                        : receipts.optJSONObject(record.optString("recordId", ""));
                // The receipt is copied through its JSON text, so the row does not share the
                // object held in the receipt map.
                if (receipt != null) row.put("receipt", new JSONObject(receipt.toString()));
            }
            rows.put(row);
        }
        return rows;
    }

    /**
     * 任务快照转迁移行：migrationId = classSessionId|ruleRef，另带 classSessionId /
     * taskId / ruleRef 以及 task 与 manifest 的副本。
     * 清单含上下文引用时直接拒绝导出。
     */
    static JSONArray snapshotRows(JSONArray snapshots) throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < snapshots.length(); i++) {
            JSONObject snapshot = snapshots.getJSONObject(i);
            // getJSONObject and getString throw when manifest, task, classSessionId or ruleRef is
            // missing, which aborts the export.
            JSONObject manifest = snapshot.getJSONObject("manifest");
            if (manifest.has("analysisContextRef") || manifest.has("analysisContext"))
                throw new TransferOutbox.OutboxException("OUTBOX_CONTEXT_RECOVERY_UNSUPPORTED");
            JSONObject task = snapshot.getJSONObject("task");
            String sessionId = task.getString("classSessionId");
            String ruleRef = task.getString("ruleRef");
            // Example: classSessionId s1 and ruleRef r7 give migrationId s1|r7. taskId repeats the
            // ruleRef value.
            rows.put(new JSONObject()
                    .put("migrationId", sessionId + "|" + ruleRef)
                    .put("classSessionId", sessionId)
                    .put("taskId", ruleRef)
                    .put("ruleRef", ruleRef)
                    .put("task", new JSONObject(task.toString()))
                    .put("manifest", new JSONObject(snapshot.getJSONObject("manifest").toString())));
        }
        return rows;
    }

    /**
     * 把本机所有班次聚成一条逻辑 workspace，
     * 每个班次带各类条目的计数与班级名、日期。
     */
    static JSONArray buildManifest(JSONObject machine, JSONObject classInfo,
                                   List<TransferOutbox.PendingBatch> pending,
                                   List<TransferOutbox.PendingBatch> delivered,
                                   JSONObject transfer) throws Exception {
        // 1) 从未送达与已送达批次收集班次清单
        java.util.Map<String, JSONObject> tasks = new java.util.LinkedHashMap<>();
        // The linked map keeps first-seen order, with pending batches before delivered ones.
        // addTask ignores repeats, so each session appears once.
        for (TransferOutbox.PendingBatch batch : pending) addTask(tasks, batch.task);
        for (TransferOutbox.PendingBatch batch : delivered) addTask(tasks, batch.task);
        // 2) 按班次计数：未送达记录 / 已送达回执 / 草稿 / 任务快照
        countersInto(tasks, transfer.optJSONArray("outbox"), "records");
        countersInto(tasks, transfer.optJSONArray("receipts"), "receipts");
        countersInto(tasks, transfer.optJSONArray("drafts"), "drafts");
        countersInto(tasks, transfer.optJSONArray("task_snapshots"), "task_snapshots");
        // 3) 逐班次挂元信息
        JSONArray classSessions = new JSONArray();
        for (java.util.Map.Entry<String, JSONObject> entry : tasks.entrySet()) {
            JSONObject session = entry.getValue();
            if (classInfo != null) {
                // classInfo is keyed by classSessionId. A missing entry or field leaves class_name
                // and date as empty strings.
                JSONObject info = classInfo.optJSONObject(entry.getKey());
                if (info != null) {
                    if (info.has("className")) session.put("class_name", info.optString("className", ""));
                    if (info.has("date")) session.put("date", info.optString("date", ""));
                }
            }
            if (!session.has("class_name")) session.put("class_name", "");
            if (!session.has("date")) session.put("date", "");
            // The map key is written into the session object because the key is not otherwise
            // carried into the output array.
            session.put("class_session_id", entry.getKey());
            classSessions.put(session);
        }
        // 4) 装配逻辑 workspace 条目；无任何班次数据也无导出机信息时回空数组
        JSONObject workspace = new JSONObject()
                .put("workspace_id", machine == null ? "" : machine.optString("workspaceId", ""))
                .put("workspace_name", machine == null ? "" : machine.optString("workspaceName", ""))
                .put("tasks", classSessions);
        JSONArray manifest = new JSONArray();
        // With no sessions and a null machine the manifest is an empty array. A non-null machine
        // alone yields one workspace with an empty task list.
        if (classSessions.length() > 0 || machine != null) manifest.put(workspace);
        return manifest;
    }

    private static void addTask(java.util.Map<String, JSONObject> tasks,
                                JSONObject task) throws Exception {
        if (task == null) return;
        String sessionId = task.optString("classSessionId", "");
        // Empty ids are never tracked, and the first entry for an id is kept.
        if (sessionId.isEmpty() || tasks.containsKey(sessionId)) return;
        tasks.put(sessionId, new JSONObject().put("counts", new JSONObject()
                .put("records", 0).put("receipts", 0).put("drafts", 0).put("task_snapshots", 0)));
    }

    private static void countersInto(java.util.Map<String, JSONObject> tasks,
                                     JSONArray rows, String counter) throws Exception {
        if (rows == null) return;
        for (int i = 0; i < rows.length(); i++) {
            // Rows whose session resolves to empty are skipped and counted nowhere.
            String sessionId = sessionOf(rows.getJSONObject(i));
            if (sessionId.isEmpty()) continue;
            JSONObject session = tasks.get(sessionId);
            if (session == null) {
                addTask(tasks, new JSONObject().put("classSessionId", sessionId));
                session = tasks.get(sessionId);
            }
            JSONObject counts = session.getJSONObject("counts");
            // Each row adds one to this session's counter. addTask has already initialised all
            // four counters to zero.
            counts.put(counter, counts.optInt(counter, 0) + 1);
        }
    }

    /** 行的班次身份：迁移行有顶层 classSessionId，否则取 task 子对象里的。 */
    private static String sessionOf(JSONObject row) {
        // An empty or missing top-level value falls through to the nested task object, and the
        // result is empty when neither holds an id.
        String sessionId = row.optString("classSessionId", "");
        if (!sessionId.isEmpty()) return sessionId;
        JSONObject task = row.optJSONObject("task");
        return task == null ? "" : task.optString("classSessionId", "");
    }
}
