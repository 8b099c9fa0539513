package top.weldeza.xiangshao.transfer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import top.weldeza.xiangshao.account.TransferAccess;
import top.weldeza.xiangshao.device.DeviceSigningIdentity;

/**
 * Talks JSON over HTTP to the teacher's computer at one TransferEndpoint. handshake asks the
 * computer for a nonce, signs it with this device's identity and presents the transfer grant; the
 * computer answers with a session id that the later calls carry. Every call is a request of the
 * access, so revoking the access cancels it, and a computer that answered a handshake is
 * remembered for TransferDiscovery.
 */
public final class StudentTransferClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .callTimeout(10, TimeUnit.SECONDS).followRedirects(false).retryOnConnectionFailure(false)
            .build();
    private final DeviceSigningIdentity identity;
    private final TransferAccess access;
    private final String endpoint;

    /** One session on the computer, good for the calls that follow its handshake. */
    public static final class Session {
        final String sessionId;
        Session(String sessionId) { this.sessionId = sessionId; }
    }

    public StudentTransferClient(DeviceSigningIdentity identity, TransferAccess access,
                                 String endpoint) throws Exception {
        this.identity = identity;
        this.access = access;
        this.endpoint = TransferEndpoint.parse(endpoint);
    }

    public Session handshake() throws Exception {
        String nonce = post("/v1/challenge", new JSONObject()).getString("nonce");
        JSONObject session = post("/v1/session", new JSONObject()
                .put("grant", access.grant())
                .put("descriptor", identity.getOrCreateDescriptor())
                .put("proof", identity.signChallenge(nonce)));
        TransferDiscovery.remember(access.storageId(), endpoint);
        return new Session(session.getString("sessionId"));
    }

    /**
     * The task the computer holds now: its manifest with class session, rule reference and roster,
     * or null while its teacher has opened none.
     */
    JSONObject currentTask(Session session) throws Exception {
        return post("/v1/task", new JSONObject().put("sessionId", session.sessionId)).optJSONObject("manifest");
    }

    /** Offers a saved task snapshot so the teacher can check it and restore the task there. */
    public void offerTaskRecovery(Session session, JSONObject manifest) throws Exception {
        post("/v1/task-recovery", new JSONObject().put("sessionId", session.sessionId)
                .put("manifest", manifest));
    }

    /** Sends one queued batch; returns the computer's business receipts keyed by record id. */
    JSONObject sendBatch(Session session, TransferOutbox.PendingBatch batch) throws Exception {
        return post("/v1/batches", new JSONObject().put("sessionId", session.sessionId)
                .put("batchId", batch.batchId).put("task", batch.task)
                .put("records", batch.records)).getJSONObject("receipts");
    }

    /** Reads the analysis snapshot the computer holds, or one entrance snapshot when a key is given. */
    JSONObject readSnapshot(Session session, String entranceSnapshotKey) throws Exception {
        JSONObject body = new JSONObject().put("sessionId", session.sessionId);
        if (entranceSnapshotKey != null) body.put("entranceSnapshotKey", entranceSnapshotKey);
        return post("/v1/snapshot", body).getJSONObject("snapshot");
    }

    private JSONObject post(String path, JSONObject body) throws Exception {
        Call call = CLIENT.newCall(new Request.Builder().url(endpoint + path)
                .post(RequestBody.create(body.toString(), JSON)).build());
        try (AutoCloseable request = access.beginRequest(call::cancel);
             Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("TRANSFER_DESKTOP_REFUSED_" + response.code());
            }
            JSONObject data = new JSONObject(response.body().string());
            access.check();
            return data;
        } catch (IOException failed) {
            access.check();
            throw new Exception("TRANSFER_DESKTOP_UNREACHABLE", failed);
        }
    }
}
