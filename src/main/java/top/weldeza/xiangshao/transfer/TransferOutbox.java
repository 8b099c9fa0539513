/*
 * Keeps the transfer queue of one grant as a single JSON document with "v" set to 1. The document
 * is sealed by a Codec, read whole by load and replaced whole by persist. Each load or
 * load-change-persist runs under a lock shared by every instance opened on the same path. enqueue
 * and relayManyFrom add pending batches for the stored manifest, and markDelivered moves a batch
 * to delivered with its receipts. The access and path check runs before and after each read and
 * again before and during each write, and instances come only from open.
 */
package top.weldeza.xiangshao.transfer;

import android.content.Context;
import android.system.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import top.weldeza.xiangshao.account.TransferAccess;

/**
 * The encrypted queue of one transfer grant: the current task manifest, the saved task snapshots,
 * the batches still to send, the delivered batches with their business receipts, and the relay
 * sources. The file is {noBackupFilesDir}/student-transfer-queues/{storageId}.outbox.vault.
 */
public final class TransferOutbox {
    /**
     * 4 MiB, which is 4 × 1024 × 1024 bytes, measured on the sealed bytes. A larger stored file
     * fails load as OUTBOX_INVALID. A larger encoded result fails persist as OUTBOX_FULL before
     * anything touches the disk, so the old file stays.
     */
    private static final int MAX_FILE_BYTES = 4_194_304;
    /**
     * One monitor per file path for the whole process, so two outboxes opened for the same storage
     * id take turns with their load, change and persist. Entries are never removed.
     */
    private static final ConcurrentHashMap<String, Object> FILE_LOCKS = new ConcurrentHashMap<>();
    private final File file;
    private final Object lock;
    private final Codec codec;
    /**
     * The check built in open: the access check plus the canonical-path test, run again around
     * every load and persist.
     */
    private final AccessCheck check;
    private final TransferAccess access;

    /**
     * persist seals with encode and load opens with decode, so decode must undo encode exactly.
     */
    public interface Codec {
        byte[] encode(byte[] plain) throws Exception;
        byte[] decode(byte[] sealed) throws Exception;
    }

    @FunctionalInterface public interface AccessCheck { void run() throws Exception; }

    /**
     * The message is the code string that callers compare.
     */
    public static final class OutboxException extends Exception { public OutboxException(String c) { super(c); } }

    /**
     * A parsed view of one stored batch, used for both pending and delivered batches. Its task and
     * records point into a freshly loaded document, so editing them changes nothing on disk.
     */
    public static final class PendingBatch {
        public final String batchId; public final JSONObject task; public final JSONArray records;
        public final boolean needsRecheck; public final String analysisContextDigest;
        PendingBatch(JSONObject b) throws Exception {
            batchId = b.getString("batchId"); task = b.getJSONObject("task"); records = b.getJSONArray("records");
            needsRecheck = b.optBoolean("needsRecheck", false);
            // isNull is true both for an absent key and for JSON null, so either gives a null
            // digest.
            analysisContextDigest = b.isNull("analysisContextDigest") ? null : b.getString("analysisContextDigest");
        }
    }

    /**
     * Picks one record in a batch of the source outbox and the roster student of this outbox's
     * task who receives it.
     */
    public static final class RelaySelection {
        final String batchId; final String recordId; final String targetStudentId;
        public RelaySelection(String batchId, String recordId, String targetStudentId) {
            this.batchId = batchId; this.recordId = recordId; this.targetStudentId = targetStudentId;
        }
    }

    /**
     * replay is true when the record was carried earlier to the same student; recordId is then the
     * id of that earlier copy, not a new one.
     */
    public static final class RelayResult {
        public final String recordId; public final boolean replay;
        RelayResult(String recordId, boolean replay) { this.recordId = recordId; this.replay = replay; }
    }

    private TransferOutbox(File file, Codec codec, AccessCheck check, TransferAccess access) {
        this.file = file; this.codec = codec; this.check = check; this.access = access;
        // Instances on the same path get the same object, so synchronizing on it serializes them.
        lock = FILE_LOCKS.computeIfAbsent(file.getPath(), k -> new Object());
    }

    public static TransferOutbox open(Context context, TransferAccess access) throws Exception {
        if (context == null || access == null) throw new OutboxException("OUTBOX_INVALID");
        // Canonicalizing the base first means a later canonical form of parent differs from its
        // absolute form only through links or dot segments below it.
        File parent = new File(context.getNoBackupFilesDir().getCanonicalFile(), "student-transfer-queues");
        File target = new File(parent, access.storageId() + ".outbox.vault");
        // A storage id such as "../x" leaves ".." in the absolute path but not in the canonical
        // one, so the two differ and OUTBOX_UNSAFE_PATH is thrown.
        AccessCheck paths = () -> { access.check(); if (!parent.getCanonicalFile().equals(parent.getAbsoluteFile())
                || !target.getCanonicalFile().equals(target.getAbsoluteFile())) throw new OutboxException("OUTBOX_UNSAFE_PATH"); };
        // Running the check once here makes a bad id or a lapsed access fail before any file is
        // touched. Passing it on repeats it on each later load and persist.
        paths.run();
        return new TransferOutbox(target, new SecureQueueCodec(context.getPackageName(), access), paths, access);
    }

    /**
     * Each call decodes the file again, so the list reflects the last persist.
     */
    public List<PendingBatch> pending() throws Exception { return batches("pending"); }

    public List<PendingBatch> delivered() throws Exception { return batches("delivered"); }

    /**
     * The record counts {pending, delivered, recheck}: delivered batches flagged needsRecheck count
     * as recheck, not delivered.
     */
    public int[] counts() throws Exception {
        // Example: pending batches of 3 and 2 records and delivered batches of 4 (unflagged) and 1
        // (flagged) give {5, 4, 1}. Pending and delivered come from two separate loads.
        int[] counts = new int[3];
        for (PendingBatch batch : pending()) counts[0] += batch.records.length();
        for (PendingBatch batch : delivered()) counts[batch.needsRecheck ? 2 : 1] += batch.records.length();
        return counts;
    }

    /** The current task manifest, or null before one is saved. */
    public JSONObject manifest() throws Exception {
        // The initial document stores manifest as JSON null, which isNull reports as true.
        synchronized (lock) { JSONObject root = load(); return root.isNull("manifest") ? null : root.getJSONObject("manifest"); }
    }

    /** Makes the manifest current and keeps it as the snapshot of its task, replacing an older one. */
    public void saveManifest(JSONObject manifest) throws Exception {
        // The task key is derived before the lock is taken, so a manifest it rejects leaves the
        // file untouched.
        JSONObject task = TransferTask.fromManifest(manifest);
        synchronized (lock) {
            JSONObject root = load(); JSONArray kept = new JSONArray(); JSONArray old = root.getJSONArray("snapshots");
            // Drops any snapshot of the same task. Example: snapshots of tasks A and B, saving A
            // again, leave B then the new A, with the newest last.
            for (int i = 0; i < old.length(); i++)
                if (!TransferTask.same(task, old.getJSONObject(i).getJSONObject("task"))) kept.put(old.getJSONObject(i));
            kept.put(new JSONObject().put("task", task).put("manifest", manifest));
            // The current manifest and the snapshot list change in one persist, so they never
            // disagree on disk.
            persist(root.put("manifest", manifest).put("snapshots", kept));
        }
    }

    /**
     * The array comes from a fresh load; changes made to it are not stored.
     */
    public JSONArray savedTaskSnapshots() throws Exception { return section("snapshots"); }

    public JSONObject businessReceipts() throws Exception {
        synchronized (lock) { return load().getJSONObject("receipts"); }
    }

    public JSONArray relaySources() throws Exception { return section("relaySources"); }

    /** Queues the records as one batch of the current task; a record id already held is refused. */
    public String enqueue(JSONArray records) throws Exception {
        synchronized (lock) {
            JSONObject root = load();
            // Records can only be queued against a stored manifest, because each batch is stamped
            // with its task.
            if (root.isNull("manifest")) throw new OutboxException("OUTBOX_MANIFEST_REQUIRED");
            if (records == null || records.length() == 0) throw new OutboxException("OUTBOX_INVALID");
            Set<String> ids = recordIds(root);
            // An id that repeats an id already held, or one used earlier in the same array, is
            // refused, and nothing is written.
            for (int i = 0; i < records.length(); i++)
                if (!ids.add(records.getJSONObject(i).optString("recordId"))) throw new OutboxException("OUTBOX_DUPLICATE_RECORD");
            String batchId = UUID.randomUUID().toString();
            // The task is copied from the manifest at queue time, so a later saveManifest does not
            // retag the batch. The records are copied through their JSON text, so later edits by
            // the caller do not reach the queue.
            root.getJSONArray("pending").put(new JSONObject().put("batchId", batchId)
                    .put("task", TransferTask.fromManifest(root.getJSONObject("manifest")))
                    .put("records", new JSONArray(records.toString())));
            persist(root);
            return batchId;
        }
    }

    /** Moves a sent batch to delivered and keeps the receipts that the computer gave per record id. */
    public void markDelivered(String batchId, JSONObject receipts) throws Exception {
        synchronized (lock) {
            JSONObject root = load(); JSONArray pending = root.getJSONArray("pending"); JSONArray kept = new JSONArray();
            JSONObject moved = null;
            for (int i = 0; i < pending.length(); i++) {
                JSONObject b = pending.getJSONObject(i);
                // Only the first batch with the id moves; any other batch, including a later one
                // with the same id, stays pending.
                if (moved == null && batchId.equals(b.getString("batchId"))) moved = b; else kept.put(b);
            }
            // An unknown batch id throws before persist, so nothing changes.
            if (moved == null) throw new OutboxException("OUTBOX_BATCH_MISSING");
            root.getJSONArray("delivered").put(moved);
            JSONObject all = root.getJSONObject("receipts");
            for (int i = 0; i < moved.getJSONArray("records").length(); i++) {
                String id = moved.getJSONArray("records").getJSONObject(i).getString("recordId");
                // Only ids of the moved batch that have an object receipt are kept, and they
                // overwrite an older receipt with the same id. With null receipts the batch still
                // moves, with no receipts.
                if (receipts != null && receipts.optJSONObject(id) != null) all.put(id, receipts.getJSONObject(id));
            }
            // Removing the batch from pending and adding it to delivered happen in one persist.
            persist(root.put("pending", kept));
        }
    }

    /** Carries one record of another computer's outbox into this one; see relayManyFrom. */
    public RelayResult relayFrom(TransferOutbox source, TransferAccess sourceAccess, TransferAccess targetAccess,
            String batchId, String recordId, String targetStudentId, JSONObject targetManifest,
            boolean useLocalRule, boolean rootAcknowledged) throws Exception {
        // sourceTask is null, so the source batch's task is not compared. get(0) exists because a
        // single selection either yields one result or throws.
        return relayManyFrom(source, sourceAccess, targetAccess,
                Collections.singletonList(new RelaySelection(batchId, recordId, targetStudentId)), null,
                targetManifest, useLocalRule, rootAcknowledged).get(0);
    }

    /**
     * Carries records of another computer's outbox (sourceTask, when given, must be their task) into
     * this outbox's current task as one new pending batch, each under a new record id and the
     * chosen roster student, and remembers each carry in relaySources. A record carried before with
     * the same student is a replay; with another student it is a collision. Two source students may
     * not go to one target student. An item without a business unit needs useLocalRule when the two
     * rules differ. A revision needs its carried parent confirmed by this computer; without a
     * carried parent, a points adjustment is refused and another revision becomes a new root only
     * with rootAcknowledged.
     */
    public List<RelayResult> relayManyFrom(TransferOutbox source, TransferAccess sourceAccess, TransferAccess targetAccess,
            List<RelaySelection> selections, JSONObject sourceTask, JSONObject targetManifest,
            boolean useLocalRule, boolean rootAcknowledged) throws Exception {
        sourceAccess.check(); targetAccess.check();
        // The source grant's payload names the source computer and this phone, which carried uses
        // to tell earlier carries apart.
        JSONObject from = sourceAccess.grant().getJSONObject("payload");
        String targetDeviceId = targetAccess.grant().getJSONObject("payload").getString("sourceDeviceId");
        // The source batches are read before this lock is taken, so this outbox never holds its
        // lock while waiting for the source's lock.
        List<PendingBatch> held = new ArrayList<>(source.pending()); held.addAll(source.delivered());
        synchronized (lock) {
            JSONObject root = load();
            JSONObject targetTask = TransferTask.fromManifest(targetManifest);
            // The caller's manifest must name the same task as the one stored here; otherwise the
            // roster it carries may not be current.
            if (root.isNull("manifest") || !TransferTask.same(targetTask, TransferTask.fromManifest(root.getJSONObject("manifest"))))
                throw new OutboxException("OUTBOX_RELAY_TASK_CHANGED");
            Set<String> roster = new HashSet<>(); JSONArray students = targetManifest.getJSONArray("roster");
            for (int i = 0; i < students.length(); i++) roster.add(students.getJSONObject(i).getString("localStudentId"));
            JSONArray artifacts = root.getJSONArray("relaySources"); JSONArray fresh = new JSONArray();
            // Within one call, maps each target student to the source student first sent to them.
            List<RelayResult> results = new ArrayList<>(); Map<String, String> sourceByTarget = new HashMap<>();
            for (RelaySelection selection : selections) {
                PendingBatch batch = null; JSONObject record = null;
                // When several held batches share the id, the last one, pending before delivered,
                // is used.
                for (PendingBatch b : held) if (b.batchId.equals(selection.batchId)) batch = b;
                for (int i = 0; batch != null && i < batch.records.length(); i++)
                    if (selection.recordId.equals(batch.records.getJSONObject(i).getString("recordId"))) record = batch.records.getJSONObject(i);
                // The && binds before the ||: the call fails when the record is missing, or when a
                // sourceTask is given and the batch's task differs.
                if (record == null || sourceTask != null && !TransferTask.same(sourceTask, batch.task)) throw new OutboxException("OUTBOX_RELAY_SOURCE_CHANGED");
                String sourceStudent = record.getString("localStudentId");
                // Example: r1 of S1 to T1 and then r2 of S2 to T1 returns S1, which differs from
                // S2, so OUTBOX_RELAY_MAPPING_REQUIRED. Two records of S1 to T1 pass.
                String earlier = sourceByTarget.put(selection.targetStudentId, sourceStudent);
                if (!roster.contains(selection.targetStudentId) || earlier != null && !earlier.equals(sourceStudent))
                    throw new OutboxException("OUTBOX_RELAY_MAPPING_REQUIRED");
                // artifacts is the live array that gains an entry per carried record below, so the
                // same record selected twice in one call is a replay the second time.
                JSONObject carriedBefore = carried(artifacts, from, selection.recordId);
                if (carriedBefore != null) {
                    if (!selection.targetStudentId.equals(carriedBefore.getString("targetStudentId"))) throw new OutboxException("OUTBOX_RELAY_COLLISION");
                    results.add(new RelayResult(carriedBefore.getString("recordId"), true));
                    continue;
                }
                String item = record.getString("item");
                if ("jump_rope_count".equals(item)) throw new OutboxException("OUTBOX_RELAY_ITEM_UNKNOWN");
                // A rule check applies only to items without a business unit: they pass when the
                // rule references match or when useLocalRule is set.
                if (BusinessRecordValue.unit(item) == null && !useLocalRule
                        && !batch.task.getString("ruleRef").equals(targetManifest.optString("ruleRef")))
                    throw new OutboxException("OUTBOX_RELAY_RULE_CONFIRM_REQUIRED");
                // The copy keeps every source field except its id and student, so its id cannot
                // clash with one already held.
                JSONObject copy = new JSONObject(record.toString()).put("recordId", UUID.randomUUID().toString())
                        .put("localStudentId", selection.targetStudentId);
                if (record.has("revisionOf")) {
                    // The parent must be a record carried earlier from the same computer and
                    // phone; revisions are linked through carried copies only.
                    JSONObject parent = carried(artifacts, from, record.getString("revisionOf"));
                    if (parent == null && "class_points".equals(item)) throw new OutboxException("OUTBOX_RELAY_POINTS_PARENT_REQUIRED");
                    if (parent == null && !rootAcknowledged) throw new OutboxException("OUTBOX_RELAY_ROOT_CONFIRM_REQUIRED");
                    if (parent == null) copy.remove("revisionOf");
                    else if (!root.getJSONObject("receipts").has(parent.getString("recordId"))) throw new OutboxException("OUTBOX_COMMITTED_RECEIPT_REQUIRED");
                    else if (revised(root, parent.getString("recordId"))) throw new OutboxException("OUTBOX_RELAY_REVISION_REVIEW_REQUIRED");
                    else copy.put("revisionOf", parent.getString("recordId"));
                }
                fresh.put(copy);
                // Stores where the copy came from: account and workspace, source computer, phone,
                // target computer, both tasks, and the source and new ids and students. carried
                // matches on the source record id, computer and phone.
                artifacts.put(new JSONObject().put("accountId", from.getString("accountId")).put("workspaceId", from.getString("workspaceId"))
                        .put("phoneDeviceId", from.getString("targetDeviceId")).put("sourceDeviceId", from.getString("sourceDeviceId"))
                        .put("targetDeviceId", targetDeviceId).put("sourceTask", batch.task).put("targetTask", targetTask)
                        .put("sourceRecordId", selection.recordId).put("sourceStudentId", sourceStudent)
                        .put("targetStudentId", selection.targetStudentId).put("recordId", copy.getString("recordId")));
                results.add(new RelayResult(copy.getString("recordId"), false));
            }
            // When every selection is a replay, no empty batch is queued, but the document is
            // still persisted.
            if (fresh.length() > 0) root.getJSONArray("pending").put(new JSONObject().put("batchId", UUID.randomUUID().toString())
                    .put("task", targetTask).put("records", fresh));
            // Every refusal above throws before this line, so a failed call writes nothing, even
            // for earlier selections.
            persist(root);
            return results;
        }
    }

    /** The relaySources entry of a record that this outbox already carried from the same computer and phone. */
    private static JSONObject carried(JSONArray artifacts, JSONObject from, String sourceRecordId) throws Exception {
        for (int i = 0; i < artifacts.length(); i++) {
            JSONObject artifact = artifacts.getJSONObject(i);
            // Returns the first entry that matches all three fields; the same record id from
            // another computer or phone is treated as a different record.
            if (sourceRecordId.equals(artifact.optString("sourceRecordId"))
                    && from.getString("sourceDeviceId").equals(artifact.optString("sourceDeviceId"))
                    && from.getString("targetDeviceId").equals(artifact.optString("phoneDeviceId"))) return artifact;
        }
        return null;
    }

    private static boolean revised(JSONObject root, String recordId) throws Exception {
        // True when any pending or delivered record names recordId in revisionOf. Copies built in
        // the current relay call are not yet in root.
        for (JSONObject record : records(root)) if (recordId.equals(record.optString("revisionOf"))) return true;
        return false;
    }

    private List<PendingBatch> batches(String name) throws Exception {
        JSONArray rows = section(name); List<PendingBatch> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) out.add(new PendingBatch(rows.getJSONObject(i)));
        return out;
    }

    /**
     * Returns the array of a fresh load, not a live view.
     */
    private JSONArray section(String name) throws Exception {
        synchronized (lock) { return load().getJSONArray(name); }
    }

    private static Set<String> recordIds(JSONObject root) throws Exception {
        Set<String> ids = new HashSet<>();
        for (JSONObject record : records(root)) ids.add(record.getString("recordId"));
        return ids;
    }

    /** Every record of the pending and the delivered batches. */
    private static List<JSONObject> records(JSONObject root) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        // Both lists are scanned, so ids and revision links stay unique across records already
        // delivered.
        for (String name : new String[]{"pending", "delivered"}) {
            JSONArray batches = root.getJSONArray(name);
            for (int i = 0; i < batches.length(); i++) {
                JSONArray records = batches.getJSONObject(i).getJSONArray("records");
                for (int j = 0; j < records.length(); j++) all.add(records.getJSONObject(j));
            }
        }
        return all;
    }

    private JSONObject load() throws Exception {
        check.run(); byte[] data;
        try { data = Files.readAllBytes(file.toPath()); }
        catch (java.nio.file.NoSuchFileException missing) {
            return new JSONObject().put("v", 1).put("manifest", JSONObject.NULL).put("snapshots", new JSONArray())
                    .put("pending", new JSONArray()).put("delivered", new JSONArray())
                    .put("receipts", new JSONObject()).put("relaySources", new JSONArray());
        }
        // The size is checked before decode, so an oversized file is never decrypted or parsed.
        if (data.length > MAX_FILE_BYTES) throw new OutboxException("OUTBOX_INVALID");
        JSONObject root = new JSONObject(new String(codec.decode(data), StandardCharsets.UTF_8));
        if (root.optInt("v", 0) != 1) throw new OutboxException("OUTBOX_INVALID");
        // Checking again after decode means data read while the access lapsed is not returned.
        check.run(); return root;
    }

    private void persist(JSONObject root) throws Exception {
        check.run(); byte[] data = codec.encode(root.toString().getBytes(StandardCharsets.UTF_8));
        if (data.length > MAX_FILE_BYTES) throw new OutboxException("OUTBOX_FULL");
        // The directory is created on the first write.
        File parent = file.getParentFile(); if (!parent.isDirectory() && !parent.mkdirs()) throw new OutboxException("OUTBOX_STORAGE_FAILED");
        // The temp file sits in the same directory, so the rename stays on one file system and
        // replaces the vault in one step.
        File temp = File.createTempFile(file.getName() + ".tmp-", ".json", parent);
        try {
            // sync pushes the bytes to disk before the rename, so the vault never points at
            // unwritten data.
            try (FileOutputStream out = new FileOutputStream(temp)) { out.write(data); out.getFD().sync(); }
            // The rename runs inside runAuthorized after one more check. Readers see either the
            // old document or the new one, never a partial write.
            access.runAuthorized(() -> { check.run(); Os.rename(temp.getPath(), file.getPath()); });
        } finally { if (temp.exists() && !temp.delete()) throw new OutboxException("OUTBOX_STORAGE_FAILED"); }
    }
}
