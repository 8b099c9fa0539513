/*
 * Holds a copy of one transfer grant and allows its use only until it is invalidated, with every
 * use passing through a Gate. The binding is a JSON array of a fixed label plus the grant's
 * account, workspace and device fields, and storageId is the SHA-256 hex of that array.
 * beginRequest registers a close callback that invalidate later runs. fork makes a child whose
 * gate is this access's runAuthorized, so the child stops working once the parent is revoked, and
 * closing the parent also closes the child.
 */
package top.weldeza.xiangshao.account;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Authorization for one queue-key grant; invalidation closes individual lock requests. */
public final class TransferAccess implements AutoCloseable {
    /**
     * Runs the action under whatever outer condition the owner imposes; a fork's gate is its
     * parent's runAuthorized.
     */
    interface Gate { void run(Action action) throws Exception; }
    private final Gate gate;
    private final JSONObject grant;
    private final long deadline;
    /**
     * Holds the close callbacks of open requests; invalidate runs them and then clears the set.
     */
    private final Set<Runnable> requests = new HashSet<>();
    private final String binding;
    private final String storageId;
    private boolean invalidated;
    /**
     * Handle that removes this access from its parent's request set; it is set only on forks.
     */
    private AutoCloseable parentRegistration;
    TransferAccess(JSONObject grant, long deadline, Gate gate) throws Exception {
        // Reparsing copies the grant, so later changes to the caller's object have no effect here.
        this.grant = new JSONObject(grant.toString());
        this.gate = gate;
        this.deadline = deadline;
        JSONObject p = this.grant.getJSONObject("payload");
        JSONArray fields = new JSONArray()
                .put("xiangshao/private-transfer-queue/v1")
                .put(p.getString("accountId"))
                .put(p.getString("workspaceId"))
                .put(p.getString("sourceDeviceId"))
                .put(p.getString("sourcePublicKeySpki"))
                .put(p.getString("targetDeviceId"))
                .put(p.getString("targetPublicKeySpki"));
        binding = fields.toString();
        StringBuilder h = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256")
                .digest(binding.getBytes(StandardCharsets.UTF_8))) {
            h.append(String.format(Locale.US, "%02x", b));
        }
        storageId = h.toString();
        // The constructor fails if the gate already refuses, for example when forking from a
        // revoked parent.
        check();
    }
    public void check() throws Exception { runAuthorized(() -> {}); }
    public void runAuthorized(Action action) throws Exception {
        // The revoked flag is read under the lock, but the action runs outside it, so invalidation
        // can happen while an action is in progress.
        gate.run(() -> {
            synchronized (this) {
                if (invalidated) throw new Exception("TRANSFER_ACCESS_REVOKED");
            }
            action.run();
        });
    }
    /**
     * The callback is registered only if the access is still authorized, checked again under the
     * lock that invalidate takes. The returned handle removes it, and removing one that has
     * already run or been cleared does nothing.
     */
    public AutoCloseable beginRequest(Runnable close) throws Exception {
        runAuthorized(() -> {
            synchronized (this) {
                if (invalidated) throw new Exception("TRANSFER_ACCESS_REVOKED");
                requests.add(close);
            }
        });
        return () -> {
            synchronized (this) { requests.remove(close); }
        };
    }
    /** Creates a child access that is closed when this access is invalidated. */
    public TransferAccess fork() throws Exception {
        TransferAccess child = new TransferAccess(grant, deadline, this::runAuthorized);
        AutoCloseable registration = beginRequest(child::close);
        // If the parent was invalidated between beginRequest and this point, child.close has
        // already run. The registration is then dropped and the fork fails.
        synchronized (child) {
            if (!child.invalidated) {
                child.parentRegistration = registration;
                return child;
            }
        }
        ResourceCloser.close(registration);
        throw new Exception("TRANSFER_ACCESS_REVOKED");
    }
    /**
     * Callbacks run after the lock is released, each one once and in no fixed order. A second call
     * finds the set empty.
     */
    void invalidate() {
        Runnable[] snapshot;
        synchronized (this) {
            invalidated = true;
            snapshot = requests.toArray(new Runnable[0]);
            requests.clear();
        }
        for (Runnable r : snapshot) r.run();
    }
    @Override public void close() {
        // Invalidating first closes this access's own requests and forks, and only then does it
        // detach from its parent.
        invalidate();
        AutoCloseable registration;
        synchronized (this) {
            registration = parentRegistration;
            parentRegistration = null;
        }
        if (registration != null) {
            try { ResourceCloser.close(registration); } catch (Exception fatal) {
                throw new IllegalStateException("TRANSFER_DETACH_FAILED", fatal);
            }
        }
    }
    // Raw values are deliberately available only after check().
    public long deadline() throws Exception { check(); return deadline; }
    public JSONObject grant() throws Exception {
        // Returns a fresh copy on each call.
        check(); return new JSONObject(grant.toString());
    }
    public String storageId() throws Exception { check(); return storageId; }
    public byte[] binding() throws Exception {
        check(); return binding.getBytes(StandardCharsets.UTF_8);
    }
    public interface Action { void run() throws Exception; }
}
