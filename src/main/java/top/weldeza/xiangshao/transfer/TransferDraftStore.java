package top.weldeza.xiangshao.transfer;

import android.content.Context;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import top.weldeza.xiangshao.account.TransferAccess;

public final class TransferDraftStore {

    static final long EXPIRY_MS = 604_800_000L;
    private static final int MAX_SLOTS = 8;
    private static final int MAX_FILE_BYTES = 131_072;
    private static final int MAX_ENTRIES_BYTES = 65_536;
    private static final int MAX_DEPTH = 3;
    private static final int MAX_ARRAY_ITEMS = 32;
    private static final int MAX_LEAF_TEXT = 32;
    private static final ConcurrentHashMap<String, Object> FILE_LOCKS = new ConcurrentHashMap<>();
    private final File file;
    private final Object lock;
    private final RenameFile rename;
    private final TransferOutbox.Codec codec;
    private final TransferOutbox.AccessCheck check;
    private final TransferAccess access;
    private final int storedLimit;
    LongSupplier clock = System::currentTimeMillis;

    @FunctionalInterface interface RenameFile { void replace(File from, File to) throws Exception; }

    TransferDraftStore(File file, RenameFile rename) throws Exception { this(file, rename, null, () -> {
    }, null); }

    TransferDraftStore(File file, RenameFile rename, TransferOutbox.Codec codec,
                       TransferOutbox.AccessCheck check, TransferAccess access) throws Exception {
        this.codec = codec; this.check = check; this.access = access;
        storedLimit = MAX_FILE_BYTES + (codec == null ? 0 : 32);
        check.run();
        if (rename == null || file == null) throw new DraftException("DRAFT_INVALID");
        this.rename = rename; this.file = file.getCanonicalFile();
        synchronized (FILE_LOCKS) {
            Object key = FILE_LOCKS.get(this.file.getPath());
            if (key == null) key = new Object();
            FILE_LOCKS.put(this.file.getPath(), key);
            lock = key;
        }
    }

    public static TransferDraftStore open(Context context, TransferAccess tokenAccess) throws Exception {
        if (context == null || tokenAccess == null) throw new DraftException("DRAFT_INVALID");
        File root = context.getNoBackupFilesDir().getCanonicalFile();
        File parent = new File(root, "student-transfer-queues");
        File target = new File(parent, tokenAccess.storageId() + ".draft.vault");
        TransferOutbox.AccessCheck paths = () -> { tokenAccess.check(); if (!parent.getCanonicalFile().equals(parent.getAbsoluteFile())
                || !target.getCanonicalFile().equals(target.getAbsoluteFile())) throw new DraftException("DRAFT_UNSAFE_PATH"); };
        paths.run();
        return new TransferDraftStore(target, (a, b) -> Os.rename(a.getPath(), b.getPath()),
                new SecureQueueCodec(context.getPackageName(), tokenAccess), paths, tokenAccess);
    }

    public static final class DraftException extends Exception { public DraftException(String c) { super(c); } }
    public enum Status { FOUND, NONE, EXPIRED, KEPT_OTHER, UNAVAILABLE }

    public static final class Snapshot {
        public final Status status; public final JSONObject entries; public final JSONObject task;
        Snapshot(Status s, JSONObject e) { this(s, e, null); }
        Snapshot(Status s, JSONObject e, JSONObject t) { status = s; entries = e; task = s == Status.FOUND ? t : null; }
    }

    static final class SlotKey {
        final String text; final String members; final JSONObject task;
        static SlotKey of(String kind, JSONObject m) throws Exception {
            if (kind == null || !kind.matches("[a-z0-9_]{1,32}")) throw new DraftException("DRAFT_INVALID");
            JSONObject task = TransferTask.fromManifest(m);
            JSONArray r = m.getJSONArray("roster"); List<String> a = new ArrayList<>();
            for (int i = 0; i < r.length(); i++) {
                JSONObject s = r.getJSONObject(i);
                a.add(s.getString("localStudentId") + "\u0000" + s.getString("name"));
            }
            Collections.sort(a);
            return of(kind, task, digest(String.join("\n", a)));
        }

        static SlotKey of(String kind, JSONObject task, String members) throws Exception {
            return new SlotKey(kind + "|" + digest(task.getString("classSessionId") + "\n" + task.getString("ruleRef")
                    + "\n" + members), members, task);
        }

        private SlotKey(String text, String members, JSONObject task) {
            this.text = text; this.members = members; this.task = task;
        }
    }

    public Snapshot read(String kind, JSONObject m) {
        try {
            SlotKey key = SlotKey.of(kind, m); JSONObject slots; JSONObject slot;
            synchronized (lock) {
                JSONObject root = load(); slots = root.optJSONObject("slots");
                if (slots == null) slots = new JSONObject();
                slot = slots.optJSONObject(key.text);
                if (slot != null && expired(slot)) {
                    try { slots.remove(key.text); root.put("slots", slots); persist(root); }
                    catch (Exception ignored) { return new Snapshot(Status.UNAVAILABLE, null); }
                    return new Snapshot(Status.EXPIRED, null);
                }
            }
            if (slot == null) {
                for (String k : keys(slots)) if (k.startsWith(kind + "|") && !expired(slots.getJSONObject(k)))
                    return new Snapshot(Status.KEPT_OTHER, null);
                return new Snapshot(Status.NONE, null);
            }
            return new Snapshot(Status.FOUND, new JSONObject(slot.getJSONObject("entries").toString()),
                    new JSONObject(slot.getJSONObject("task").toString()));
        } catch (Exception ignored) { return new Snapshot(Status.UNAVAILABLE, null); }
    }

    public void write(String kind, JSONObject m, JSONObject entries) throws Exception {
        SlotKey key = SlotKey.of(kind, m);
        JSONObject copy = entries == null ? new JSONObject() : new JSONObject(entries.toString());
        if (copy.length() > 0) validateEntries(copy, 0);
        synchronized (lock) {
            JSONObject root = load(); JSONObject slots = root.optJSONObject("slots");
            if (slots == null) { slots = new JSONObject(); root.put("slots", slots); }
            prune(slots, key.text, copy.length() > 0 && !slots.has(key.text));
            if (copy.length() > 0) slots.put(key.text, new JSONObject().put("task", key.task).put("members", key.members)
                    .put("entries", copy).put("savedAt", clock.getAsLong()));
            else slots.remove(key.text);
            persist(root);
        }
    }

    public void clear(String kind, JSONObject m) throws Exception {
        SlotKey key = SlotKey.of(kind, m);
        synchronized (lock) {
            JSONObject root = load(); JSONObject slots = root.optJSONObject("slots");
            if (slots == null || !slots.has(key.text)) return;
            slots.remove(key.text); persist(root);
        }
    }

    public void completeSubmission(String kind, JSONObject m, JSONObject sent) throws Exception {
        SlotKey key = SlotKey.of(kind, m); if (sent == null) throw new DraftException("DRAFT_INVALID");
        JSONObject sentCopy = new JSONObject(sent.toString()); validateEntries(sentCopy, 0);
        synchronized (lock) {
            JSONObject root = load(); JSONObject slots = root.getJSONObject("slots");
            JSONObject slot = slots.optJSONObject(key.text); if (slot == null) return;
            JSONObject current = slot.getJSONObject("entries");
            String before = TransferReceiptPolicy.canonical(current); boolean oldSecret = current.has("values");
            // Drop stored entries that were submitted unchanged and carry a valid receipt.
            for (String k : keys(sentCopy)) {
                if ("measured_entry".equals(kind)) continue;
                JSONObject drafted = sentCopy.optJSONObject(k); JSONObject stored = current.optJSONObject(k);
                if (drafted != null && stored != null && validReceipt(drafted.opt("r"))
                        && TransferReceiptPolicy.canonical(drafted).equals(TransferReceiptPolicy.canonical(stored)))
                    current.remove(k);
            }
            JSONObject draftedValues = sentCopy.optJSONObject("receipts"); JSONObject currentValues = current.optJSONObject("receipts");
            if ("measured_entry".equals(kind) && draftedValues != null && currentValues != null) for (String k : keys(draftedValues)) {
                JSONObject then = draftedValues.optJSONObject(k); JSONObject now = currentValues.optJSONObject(k);
                if (then == null || now == null) continue;
                for (String f : keys(then)) if (validReceipt(then.opt(f)) && then.getString(f).equals(now.optString(f, null))
                        && sameField(sentCopy, current, "values", k, f) && sameField(sentCopy, current, "times", k, f)) {
                    removeField(current, "values", k, f); removeField(current, "times", k, f);
                    removeField(current, "receipts", k, f);
                }
            }
            if ("measured_entry".equals(kind) && oldSecret && !current.has("values")) current.remove("items");
            if (before.equals(TransferReceiptPolicy.canonical(current))) return;
            if (current.length() == 0) slots.remove(key.text);
            persist(root);
        }
    }

    private static boolean sameField(JSONObject drafted, JSONObject current, String section, String entry, String field) throws Exception {
        JSONObject a = drafted.optJSONObject(section); JSONObject b = current.optJSONObject(section);
        Object then = a == null || a.optJSONObject(entry) == null ? JSONObject.NULL : a.getJSONObject(entry).opt(field);
        Object now = b == null || b.optJSONObject(entry) == null ? JSONObject.NULL : b.getJSONObject(entry).opt(field);
        if (then == null) then = JSONObject.NULL;
        if (now == null) now = JSONObject.NULL;
        return TransferReceiptPolicy.canonical(then).equals(TransferReceiptPolicy.canonical(now));
    }

    private static void removeField(JSONObject root, String section, String entry, String field) throws Exception {
        JSONObject s = root.optJSONObject(section); if (s == null) return;
        JSONObject e = s.optJSONObject(entry); if (e == null) return;
        e.remove(field); if (e.length() == 0) s.remove(entry); if (s.length() == 0) root.remove(section);
    }

    private static boolean validReceipt(Object v) { return v instanceof String && ((String) v).matches("[0-9a-fA-F]{32}"); }

    private static boolean receiptLayer(JSONObject o) {
        for (String k : keys(o)) {
            Object v = o.opt(k);
            if (validReceipt(v) || (v instanceof JSONObject && receiptLayer((JSONObject) v))) return true;
        }
        return false;
    }

    private static boolean hasReceipt(JSONObject o) {
        if (o.optJSONObject("receipts") != null && receiptLayer(o.optJSONObject("receipts"))) return true;
        for (String k : keys(o)) {
            JSONObject c = o.optJSONObject(k);
            if (c != null && (validReceipt(c.opt("r")) || hasReceipt(c))) return true;
        }
        return false;
    }

    private boolean expired(JSONObject slot) throws Exception {
        return clock.getAsLong() - slot.getLong("savedAt") > EXPIRY_MS && !hasReceipt(slot.getJSONObject("entries"));
    }

    public JSONArray slotsForMigration() throws Exception {
        synchronized (lock) {
            JSONObject root = load(); JSONObject slots = root.optJSONObject("slots"); JSONArray out = new JSONArray();
            if (slots == null) return out; boolean changed = false;
            for (String key : keys(slots)) {
                JSONObject slot = slots.optJSONObject(key); if (slot == null) continue;
                if (expired(slot)) { slots.remove(key); changed = true; }
                else out.put(new JSONObject().put("migrationId", key).put("slotId", key)
                        .put("task", slot.optJSONObject("task") == null ? new JSONObject() : slot.getJSONObject("task"))
                        .put("members", slot.optString("members"))
                        .put("entries", slot.optJSONObject("entries") == null ? new JSONObject() : slot.getJSONObject("entries"))
                        .put("savedAt", slot.optLong("savedAt", 0L)));
            }
            if (changed) persist(root); return out;
        }
    }

    private void prune(JSONObject slots, String key, boolean adding) throws Exception {
        List<String> expired = new ArrayList<>();
        for (String k : keys(slots)) if (!k.equals(key) && expired(slots.getJSONObject(k))) expired.add(k);
        for (String k : expired) slots.remove(k);
        if (slots.length() + (adding ? 1 : 0) > MAX_SLOTS) throw new DraftException("DRAFT_FULL");
    }

    private static List<String> keys(JSONObject object) {
        List<String> out = new ArrayList<>(); Iterator<String> it = object.keys();
        while (it.hasNext()) out.add(it.next()); Collections.sort(out); return out;
    }

    private JSONObject load() throws Exception {
        check.run(); ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                if (bytes.size() + read > storedLimit) throw new DraftException("DRAFT_INVALID");
                bytes.write(buffer, 0, read);
            }
        } catch (FileNotFoundException missing) { if (file.exists()) throw missing;
            return new JSONObject().put("v", 1).put("slots", new JSONObject()); }
        byte[] data = bytes.toByteArray();
        if (codec != null) data = codec.decode(data);
        if (data.length > MAX_FILE_BYTES) throw new DraftException("DRAFT_INVALID");
        JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8)); validate(root); check.run(); return root;
    }

    private static void validate(JSONObject root) throws Exception {
        if (root.length() != 2 || root.optInt("v", 0) != 1 || !(root.opt("slots") instanceof JSONObject))
            throw new DraftException("DRAFT_INVALID");
        JSONObject slots = root.getJSONObject("slots"); if (slots.length() > MAX_SLOTS * 2) throw new DraftException("DRAFT_INVALID");
        for (String key : keys(slots)) {
            JSONObject slot = slots.optJSONObject(key); if (slot == null || slot.length() != 4) throw new DraftException("DRAFT_INVALID");
            TransferTask.validate(slot.getJSONObject("task"));
            if (!(slot.opt("members") instanceof String) || !slot.getString("members").matches("[0-9a-f]{64}"))
                throw new DraftException("DRAFT_INVALID");
            JSONObject entries = slot.optJSONObject("entries"); if (entries == null) throw new DraftException("DRAFT_INVALID");
            validateEntries(entries, 0);
            if (!(slot.opt("savedAt") instanceof Number) || slot.getLong("savedAt") < 0) throw new DraftException("DRAFT_INVALID");
            String kind = key.substring(0, key.indexOf('|'));
            SlotKey expected = SlotKey.of(kind, slot.getJSONObject("task"), slot.getString("members"));
            if (!expected.text.equals(key)) throw new DraftException("DRAFT_INVALID");
        }
    }

    private static void validateEntries(Object value, int depth) throws Exception {
        if (value instanceof String) { if (((String) value).length() > MAX_LEAF_TEXT) throw new DraftException("DRAFT_INVALID"); }
        else if (value instanceof Number) { double n = ((Number) value).doubleValue(); if (n < 0 || n > Integer.MAX_VALUE || n != Math.floor(n)) throw new DraftException("DRAFT_INVALID"); }
        else if (depth >= MAX_DEPTH) throw new DraftException("DRAFT_INVALID");
        else if (value instanceof JSONArray) { JSONArray a = (JSONArray) value; if (a.length() > MAX_ARRAY_ITEMS) throw new DraftException("DRAFT_INVALID");
            for (int i = 0; i < a.length(); i++) validateEntries(a.get(i), depth + 1); }
        else if (value instanceof JSONObject) for (String k : keys((JSONObject) value)) {
            if (!k.matches("[A-Za-z0-9_-]{1,64}")) throw new DraftException("DRAFT_INVALID");
            validateEntries(((JSONObject) value).get(k), depth + 1);
        } else throw new DraftException("DRAFT_INVALID");
    }

    private void persist(JSONObject root) throws Exception {
        check.run(); byte[] entries = root.getJSONObject("slots").toString().getBytes(StandardCharsets.UTF_8);
        if (entries.length > MAX_ENTRIES_BYTES) throw new DraftException("DRAFT_FULL");
        byte[] plain = root.toString().getBytes(StandardCharsets.UTF_8);
        if (plain.length > MAX_FILE_BYTES) throw new DraftException("DRAFT_FULL");
        byte[] data = codec == null ? plain : codec.encode(plain);
        if (data.length > storedLimit) throw new DraftException("DRAFT_FULL");
        File parent = file.getParentFile(); if (!parent.isDirectory() && !parent.mkdirs()) throw new DraftException("DRAFT_STORAGE_FAILED");
        File temp = File.createTempFile(file.getName() + ".tmp-", ".json", parent);
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) { out.write(data); out.getFD().sync(); }
            TransferAccess.Action replace = () -> { check.run(); rename.replace(temp, file); };
            if (access == null) replace.run(); else access.runAuthorized(replace);
        } finally { if (temp.exists() && !temp.delete()) throw new DraftException("DRAFT_STORAGE_FAILED"); }
    }

    static String digest(String input) {
        try { StringBuilder b = new StringBuilder();
            for (byte v : MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format(Locale.US, "%02x", v));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
