/*
 * Stand-in for the teacher's computer (the desktop program is not rebuilt: a plain stand-in that
 * receives what the phone sends). It serves StudentTransferClient's calls, in memory, on a
 * loopback port: /v1/challenge gives a nonce; /v1/session admits a phone that presents a device
 * grant signed by the issuer key this computer trusts, naming this computer as source and the
 * phone's own descriptor as target, together with that phone's signature of the nonce;
 * /v1/batches keeps each batch once and answers a business receipt per record; /v1/task-recovery
 * keeps the offered task for the teacher to check; /v1/task answers the task the teacher holds
 * open (the manifest given to setTask: class session, rule reference and roster), or no manifest
 * while none is open; /v1/snapshot answers the analysis snapshot given to setSnapshot under the
 * asked entranceSnapshotKey (the last one given when none is asked; an unknown key is not
 * found). Its descriptor is what the computer sends when it asks the phone to
 * confirm it (AccountServer.openApprovalRequest).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import top.weldeza.xiangshao.device.DeviceGrantVerifier;
import top.weldeza.xiangshao.device.DeviceSigningIdentity;

public final class DesktopPeer implements AutoCloseable {
    private final HttpServer http;
    private final JSONObject descriptor;
    private final Map<String, String> trustedIssuerKeys;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> batches = new LinkedHashMap<>();
    private final List<JSONObject> offeredTasks = new ArrayList<>();
    private final Map<String, JSONObject> snapshots = new HashMap<>();
    private JSONObject snapshot = new JSONObject();
    private JSONObject task;

    /** A computer trusting the grant issuer key given as "keyId=publicKey" (AccountServer.grantKey). */
    public DesktopPeer(String grantKey) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        descriptor = new JSONObject().put("version", 1).put("deviceId", UUID.randomUUID().toString())
                .put("algorithm", "ECDSA-P256-SHA256-DER").put("publicKeySpki",
                        AccountServer.base64(generator.generateKeyPair().getPublic().getEncoded()));
        trustedIssuerKeys = Map.of(grantKey.substring(0, grantKey.indexOf('=')),
                grantKey.substring(grantKey.indexOf('=') + 1));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public JSONObject descriptor() { return descriptor; }

    /** The address a phone types or finds: http://127.0.0.1:PORT. */
    public String endpoint() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** Every record received, in arrival order. */
    public synchronized List<JSONObject> records() {
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject batch : batches.values()) {
            JSONArray records = batch.optJSONArray("records");
            for (int i = 0; i < records.length(); i++) all.add(records.optJSONObject(i));
        }
        return all;
    }

    /** The task manifests phones offered for recovery, waiting for the teacher to check them. */
    public synchronized List<JSONObject> offeredTasks() { return new ArrayList<>(offeredTasks); }

    /** Keeps value as the entrance snapshot of key, and as the current one. */
    public synchronized void setSnapshot(String key, JSONObject value) {
        snapshots.put(key, value);
        snapshot = value;
    }

    /** The task the teacher opens on this computer. */
    public synchronized void setTask(JSONObject manifest) { task = manifest; }

    @Override
    public void close() { http.stop(0); }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try (InputStream input = exchange.getRequestBody()) {
            JSONObject body = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                answer = answer(exchange.getRequestURI().getPath(), body).toString();
            }
        } catch (Exception refused) {
            status = "NOT_FOUND".equals(refused.getMessage()) ? 404 : 403;
            answer = "{}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(out);
        }
    }

    private JSONObject answer(String path, JSONObject body) throws Exception {
        if ("/v1/challenge".equals(path)) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            String nonce = AccountServer.base64(bytes);
            nonces.add(nonce);
            return new JSONObject().put("nonce", nonce);
        }
        if ("/v1/session".equals(path)) {
            JSONObject grant = body.getJSONObject("grant"), phone = body.getJSONObject("descriptor");
            JSONObject proof = body.getJSONObject("proof"), payload = grant.getJSONObject("payload");
            JSONObject expected = new JSONObject().put("accountId", payload.getString("accountId"))
                    .put("workspaceId", payload.getString("workspaceId"))
                    .put("sourceDeviceId", descriptor.getString("deviceId"))
                    .put("targetDeviceId", phone.getString("deviceId"))
                    .put("sourcePublicKeySpki", descriptor.getString("publicKeySpki"))
                    .put("targetPublicKeySpki", phone.getString("publicKeySpki"))
                    .put("capability", "fitness-score-correction-v1");
            if (!nonces.remove(proof.optString("nonce"))
                    || !DeviceGrantVerifier.verify(grant, trustedIssuerKeys, expected, System.currentTimeMillis())
                    || !DeviceSigningIdentity.verifyDeviceProof(phone, proof)) {
                throw new SecurityException("SESSION_REFUSED");
            }
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, payload);
            return new JSONObject().put("sessionId", sessionId);
        }
        if (!sessions.containsKey(body.getString("sessionId"))) throw new SecurityException("SESSION_UNKNOWN");
        switch (path) {
            case "/v1/batches": {
                batches.putIfAbsent(body.getString("batchId"), body);
                JSONArray records = batches.get(body.getString("batchId")).getJSONArray("records");
                JSONObject receipts = new JSONObject();
                for (int i = 0; i < records.length(); i++) {
                    receipts.put(records.getJSONObject(i).getString("recordId"), new JSONObject()
                            .put("batchId", body.getString("batchId")).put("committedAt", System.currentTimeMillis()));
                }
                return new JSONObject().put("receipts", receipts);
            }
            case "/v1/task-recovery":
                offeredTasks.add(body.getJSONObject("manifest"));
                return new JSONObject().put("offered", true);
            case "/v1/task":
                return new JSONObject().put("manifest", task);
            case "/v1/snapshot": {
                JSONObject found = body.has("entranceSnapshotKey")
                        ? snapshots.get(body.getString("entranceSnapshotKey")) : snapshot;
                if (found == null) throw new IllegalArgumentException("NOT_FOUND");
                return new JSONObject().put("snapshot", found);
            }
            default:
                throw new IllegalArgumentException("NOT_FOUND");
        }
    }
}
