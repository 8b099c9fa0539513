/*
 * Stand-in for the account service (a sign-in service, not rebuilt: a plain stand-in that lets the
 * app's code run). It serves the paths AccountTransport calls, from memory, on a loopback port:
 * password sign-in for the accounts added with addAccount, the password actions of teachers and
 * parents (texted codes that textedCode reads as the phone's owner would, register, reset, recover
 * with a support ticket from recoveryTicket, bind/migrate of the signed-in account to a phone,
 * schools joined by invite code or created at sign-in, a teacher's name), app-link sign-in (a link code the
 * phone shows and a signed-in teacher approves, see approveLink), sessions, account status, H5 tickets, activity,
 * logout, device enrolment checked against the proof the device signs, approval requests that a
 * computer opens with openApprovalRequest, and device revoke. Approvals are a paid feature and no
 * account is paid here, so they answer WORKBENCH_MEMBERSHIP_REQUIRED. When the computer finishes an
 * approval (completeApproval), the grant is signed with this server's own issuer key, which the app
 * trusts through the system property xiangshao.grantKey (grantKey()). Answers use the envelope {"success":true,"data":{...}}, errors
 * {"success":false,"code":"..."}.
 * Start: java -cp <test classpath> server.AccountServer PORT PHONE PASSWORD, then run the app with
 * the two system properties it prints.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.weldeza.xiangshao.device.DeviceGrantVerifier;
import top.weldeza.xiangshao.device.DeviceSigningIdentity;

public final class AccountServer implements AutoCloseable {
    private static final long TICKET_MS = 10 * 60_000L;
    private static final long SESSION_MS = 12 * 60 * 60_000L;
    private static final long CHALLENGE_MS = 5 * 60_000L;
    private static final long APPROVAL_MS = 30 * 60_000L;

    /** Account ids with a paid membership; nothing in the stand-in adds one. */
    public final Set<String> paidAccounts = ConcurrentHashMap.newKeySet();
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair issuer;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> tickets = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Approval> approvals = new HashMap<>();
    private final Map<String, Link> links = new HashMap<>();
    private final Map<String, School> schools = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> texted = new HashMap<>();
    private final Map<String, String> recoveryTickets = new HashMap<>();

    public AccountServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            issuer = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        newSchool("学校");
        http.start();
    }

    public static void main(String[] args) throws Exception {
        AccountServer server = new AccountServer(Integer.parseInt(args[0]));
        server.addAccount(args[1], args[2], "teacher");
        System.out.println("-Dxiangshao.origin=" + server.origin() + " -Dxiangshao.grantKey=" + server.grantKey());
    }

    /** The origin to give the app in the system property xiangshao.origin. */
    public String origin() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Adds an account in one school and returns its account id. */
    public synchronized String addAccount(String phone, String password, String role) {
        Account account = new Account(phone, password, role, "a" + accounts.size());
        account.schools.add("school-1");
        account.schoolId = "school-1";
        accounts.put(phone, account);
        return account.accountId;
    }

    /** The last code texted to phone, as its owner reads it from the text message. */
    public synchronized String textedCode(String phone) {
        return texted.get(phone);
    }

    /** The invite code a teacher of the school hands out. */
    public synchronized String inviteCode(String schoolId) {
        return schools.get(schoolId).inviteCode;
    }

    /** What support gives the owner of phone who lost access: the ticket a recover code needs. */
    public synchronized String recoveryTicket(String phone) {
        String ticket = nonce();
        recoveryTickets.put(phone, ticket);
        return ticket;
    }

    /** What the teacher of account phone does on a signed-in device with the code the phone shows. */
    public synchronized void approveLink(String code, String phone) {
        for (Link link : links.values()) {
            if (code.equals(link.code) && "pending".equals(link.status)) {
                link.account = accounts.get(phone);
                link.status = "approved";
                return;
            }
        }
        throw new IllegalArgumentException("LINK_NOT_FOUND");
    }

    /**
     * What a computer signed in to the same account does to ask the phone with targetDeviceId to
     * confirm it: the computer is enrolled and its request waits for the phone.
     */
    public synchronized String openApprovalRequest(JSONObject sourceDescriptor, String targetDeviceId) {
        Device target = devices.get(targetDeviceId);
        if (target == null) throw new IllegalArgumentException("DEVICE_NOT_FOUND");
        devices.put(sourceDescriptor.optString("deviceId"), new Device(target.account, sourceDescriptor));
        String id = UUID.randomUUID().toString();
        approvals.put(id, new Approval(target.account, sourceDescriptor, target.descriptor,
                System.currentTimeMillis() + APPROVAL_MS));
        return id;
    }

    /** The value for the system property xiangshao.grantKey: "keyId=publicKey" of this server's issuer key. */
    public String grantKey() {
        return "local-issuer=" + base64(issuer.getPublic().getEncoded());
    }

    /**
     * What the computer does once the phone has confirmed it: the request becomes approved and
     * carries a grant for the fitness-score-correction capability, valid for up to 24 hours.
     */
    public synchronized void completeApproval(String approvalRequestId) throws Exception {
        Approval approval = approvals.get(approvalRequestId);
        if (approval == null || !"targetApproved".equals(approval.status)) throw new IllegalStateException("APPROVAL_NOT_CONFIRMED");
        long now = System.currentTimeMillis();
        approval.expiresAt = now + 24 * 60 * 60_000L;
        JSONObject payload = new JSONObject().put("version", 1).put("grantId", UUID.randomUUID().toString())
                .put("issuer", "xiangshao-device-grant").put("accountId", approval.account.accountId)
                .put("workspaceId", approval.account.schoolId)
                .put("sourceDeviceId", approval.source.getString("deviceId"))
                .put("targetDeviceId", approval.target.getString("deviceId"))
                .put("sourcePublicKeySpki", approval.source.getString("publicKeySpki"))
                .put("targetPublicKeySpki", approval.target.getString("publicKeySpki"))
                .put("capabilities", new JSONArray().put("fitness-score-correction-v1"))
                .put("approvalRequestId", approvalRequestId).put("issuedAt", now).put("expiresAt", approval.expiresAt);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(issuer.getPrivate());
        signer.update(("xiangshao/device-grant/v1\n" + DeviceGrantVerifier.canonical(payload))
                .getBytes(StandardCharsets.UTF_8));
        approval.grant = new JSONObject().put("payload", payload).put("keyId", "local-issuer")
                .put("algorithm", "ECDSA-P256-SHA256-DER").put("signature", base64(signer.sign()));
        approval.status = "approved";
    }

    /** The device ids enrolled for the account with this id. */
    public synchronized Set<String> devicesOf(String accountId) {
        Set<String> ids = new java.util.TreeSet<>();
        for (Map.Entry<String, Device> entry : devices.entrySet()) {
            if (entry.getValue().account.accountId.equals(accountId)) ids.add(entry.getKey());
        }
        return ids;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject envelope = new JSONObject();
        try {
            try (InputStream input = exchange.getRequestBody()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                input.transferTo(bytes);
                String text = bytes.toString(StandardCharsets.UTF_8.name());
                JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                JSONObject data;
                synchronized (this) {
                    data = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                            body, exchange.getRequestHeaders().getFirst("X-App-Session"));
                }
                envelope.put("success", true).put("data", data);
            } catch (Failure failure) {
                status = failure.status;
                envelope.put("success", false).put("code", failure.getMessage());
            } catch (JSONException | RuntimeException invalid) {
                status = 400;
                envelope.put("success", false).put("code", "INPUT_INVALID");
            }
        } catch (JSONException impossible) {
            status = 500;
        }
        byte[] out = envelope.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(out);
        }
    }

    private JSONObject answer(String method, String path, JSONObject body, String token)
            throws Failure, JSONException {
        long now = System.currentTimeMillis();
        if (path.startsWith("/api/auth/password/")) {
            return password("teacher", path.substring("/api/auth/password/".length()), body, token, now);
        }
        if (path.startsWith("/api/parent-password/")) {
            return password("parent", path.substring("/api/parent-password/".length()), body, token, now);
        }
        if (path.startsWith("/api/commerce/")) {
            return commerce(path.substring("/api/commerce/".length()), body, token, now);
        }
        if ("DELETE".equals(method) && path.startsWith("/api/sync/devices/")) {
            Session session = session(token, now);
            Device device = devices.get(path.substring("/api/sync/devices/".length()));
            if (device == null || device.account != session.account) throw new Failure(404, "DEVICE_NOT_FOUND");
            devices.values().remove(device);
            for (Approval approval : approvals.values()) {
                if (approval.source.optString("deviceId").equals(device.descriptor.optString("deviceId"))) {
                    approval.expiresAt = now;
                }
            }
            return new JSONObject().put("revoked", true);
        }
        if (path.startsWith("/api/app-link-v2/")) {
            return link(path.substring("/api/app-link-v2/".length()), body, token, now);
        }
        switch (path) {
            case "/api/app-account/status": {
                Session session = session(token, now);
                return new JSONObject().put("accountId", session.account.accountId)
                        .put("workspaceId", session.account.schoolId)
                        .put("role", session.account.role).put("expiresAt", session.expiresAt);
            }
            case "/api/app-account/h5-ticket":
                session(token, now);
                return new JSONObject().put("ticket", nonce()).put("expiresAt", now + 60_000L);
            case "/api/app/account/activity": {
                Session session = session(token, now);
                sessions.remove(token);
                String next = newSession(session.account, now);
                return new JSONObject().put("sessionToken", next)
                        .put("accountId", session.account.accountId)
                        .put("workspaceId", session.account.schoolId)
                        .put("role", session.account.role)
                        .put("expiresAt", sessions.get(next).expiresAt);
            }
            case "/api/app-link/logout":
                session(token, now);
                sessions.remove(token);
                return new JSONObject().put("revoked", true);
            case "/api/sync/devices/challenges": {
                Session session = session(token, now);
                JSONObject descriptor = body.getJSONObject("descriptor");
                if (!DeviceSigningIdentity.isValidDescriptor(descriptor)) throw new Failure(400, "DESCRIPTOR_INVALID");
                String id = UUID.randomUUID().toString();
                Challenge challenge = new Challenge(session.account, descriptor, nonce(), now + CHALLENGE_MS);
                challenges.put(id, challenge);
                return new JSONObject().put("challengeId", id).put("nonce", challenge.nonce)
                        .put("expiresAt", challenge.expiresAt);
            }
            case "/api/sync/devices/complete": {
                Session session = session(token, now);
                Challenge challenge = challenges.remove(body.getString("challengeId"));
                JSONObject proof = body.getJSONObject("proof");
                if (challenge == null || challenge.account != session.account || challenge.expiresAt <= now
                        || !challenge.nonce.equals(proof.optString("nonce"))
                        || !DeviceSigningIdentity.verifyDeviceProof(challenge.descriptor, proof)) {
                    throw new Failure(401, "DEVICE_PROOF_INVALID");
                }
                String deviceId = challenge.descriptor.getString("deviceId");
                devices.put(deviceId, new Device(session.account, challenge.descriptor));
                return new JSONObject().put("deviceId", deviceId).put("enrolled", true);
            }
            case "/api/sync/device-approvals/pending": {
                Session session = member(token, now);
                JSONArray requests = new JSONArray();
                for (Map.Entry<String, Approval> entry : approvals.entrySet()) {
                    Approval approval = entry.getValue();
                    if (approval.account == session.account && "pending".equals(approval.status)
                            && approval.expiresAt > now && approval.target.optString("deviceId")
                            .equals(body.getString("targetDeviceId"))) {
                        requests.put(new JSONObject().put("approvalRequestId", entry.getKey())
                                .put("sourceDescriptor", approval.source)
                                .put("targetDescriptor", approval.target)
                                .put("expiresAt", Math.min(approval.expiresAt, session.expiresAt)));
                    }
                }
                return new JSONObject().put("requests", requests);
            }
            case "/api/sync/device-approvals/respond-challenge": {
                Approval approval = approval(member(token, now), body.getString("approvalRequestId"),
                        body.getString("targetDeviceId"), now);
                approval.nonce = nonce();
                return new JSONObject().put("approvalRequestId", body.getString("approvalRequestId"))
                        .put("nonce", approval.nonce).put("expiresAt", approval.expiresAt);
            }
            case "/api/sync/device-approvals/respond": {
                Session session = member(token, now);
                JSONObject proof = body.getJSONObject("proof");
                Approval approval = approval(session, body.getString("approvalRequestId"),
                        proof.optString("deviceId"), now);
                if (approval.nonce == null || !approval.nonce.equals(proof.optString("nonce"))
                        || !DeviceSigningIdentity.verifyDeviceProof(approval.target, proof)) {
                    throw new Failure(401, "APPROVAL_PROOF_INVALID");
                }
                approval.nonce = null;
                approval.status = "approve".equals(body.getString("decision")) ? "targetApproved" : "rejected";
                return new JSONObject().put("status", approval.status);
            }
            case "/api/sync/device-approvals/status": {
                Session session = member(token, now);
                Approval approval = approvals.get(body.getString("approvalRequestId"));
                if (approval == null || approval.account != session.account
                        || !approval.target.optString("deviceId").equals(body.getString("deviceId"))) {
                    throw new Failure(404, "APPROVAL_NOT_FOUND");
                }
                return new JSONObject().put("status", approval.expiresAt <= now ? "expired" : approval.status)
                        .put("expiresAt", approval.expiresAt)
                        .put("grant", approval.expiresAt <= now || approval.grant == null ? JSONObject.NULL : approval.grant);
            }
            default:
                throw new Failure(404, "NOT_FOUND");
        }
    }

    /**
     * App-link sign-in: start gives a verifier and a code; once approveLink ran, exchange prepares
     * a session for the verifier, and resolve confirms it (with that session) or cancels the link.
     */
    private JSONObject link(String step, JSONObject body, String token, long now) throws Failure, JSONException {
        if ("start".equals(step)) {
            String verifier = nonce();
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
            Link link = new Link(code.toString(), now + TICKET_MS);
            links.put(verifier, link);
            return new JSONObject().put("verifier", verifier).put("code", link.code).put("expiresAt", link.expiresAt);
        }
        Link link = links.get(body.getString("verifier"));
        if (link == null) throw new Failure(404, "LINK_NOT_FOUND");
        if (link.expiresAt <= now && !"confirmed".equals(link.status)) link.status = "expired";
        switch (step) {
            case "status":
                return new JSONObject().put("status", link.status);
            case "exchange":
                if (!"approved".equals(link.status)) throw new Failure(409, "LINK_NOT_APPROVED");
                link.token = newSession(link.account, now);
                link.status = "prepared";
                return new JSONObject().put("sessionToken", link.token).put("leaseUntil", link.expiresAt)
                        .put("expiresAt", sessions.get(link.token).expiresAt);
            case "resolve":
                if ("cancel".equals(body.getString("decision"))) {
                    if (link.token != null) sessions.remove(link.token);
                    link.status = "cancelled";
                    return new JSONObject().put("status", "cancelled");
                }
                if (!"prepared".equals(link.status) || !link.token.equals(token)) throw new Failure(410, "LINK_GONE");
                link.status = "confirmed";
                Session session = sessions.get(token);
                return new JSONObject().put("status", "confirmed").put("accountId", session.account.accountId)
                        .put("workspaceId", session.account.schoolId).put("role", session.account.role)
                        .put("expiresAt", session.expiresAt);
            default:
                throw new Failure(404, "NOT_FOUND");
        }
    }

    private JSONObject password(String role, String action, JSONObject body, String token, long now)
            throws Failure, JSONException {
        switch (action) {
            case "login": {
                String phone = body.optString("phone");
                if (phone.isEmpty() || body.optString("password").isEmpty()) throw new Failure(400, "INPUT_INVALID");
                Account account = accounts.get(phone);
                if (account == null || !account.role.equals(role)
                        || !account.password.equals(body.getString("password"))) {
                    throw new Failure(401, "PASSWORD_INVALID");
                }
                String ticket = nonce();
                tickets.put(ticket, new Session(account, now + TICKET_MS));
                return new JSONObject().put("loginTicket", ticket).put("expiresAt", now + TICKET_MS)
                        .put("schools", schoolsOf(account));
            }
            case "session": {
                Session ticket = tickets.remove(body.optString("loginTicket"));
                if (ticket == null || ticket.expiresAt <= now || !ticket.account.role.equals(role)) {
                    throw new Failure(401, "TICKET_INVALID");
                }
                Account account = ticket.account;
                if ("create".equals(body.optString("action"))) {
                    if (body.optString("name").isEmpty()) throw new Failure(400, "INPUT_INVALID");
                    account.schoolId = newSchool(body.getString("name"));
                    account.schools.add(account.schoolId);
                } else if ("join".equals(body.optString("action"))) {
                    account.schoolId = join(account, body.optString("inviteCode"));
                } else if (account.schools.contains(body.optString("schoolId"))) {
                    account.schoolId = body.getString("schoolId");
                } else {
                    throw new Failure(403, "SCHOOL_INVALID");
                }
                String next = newSession(account, now);
                return new JSONObject().put("sessionToken", next)
                        .put("expiresAt", sessions.get(next).expiresAt)
                        .put("teacher".equals(role) ? "accountId" : "parentId", account.accountId)
                        .put("schoolId", account.schoolId).put("role", role);
            }
            case "code": {
                String phone = body.optString("phone"), purpose = body.optString("purpose");
                Account owner = null;
                if ("bind".equals(purpose) || "migrate".equals(purpose)) {
                    owner = session(token, now).account;
                } else if ("recover".equals(purpose)) {
                    if (!body.optString("recoveryTicket").equals(recoveryTickets.get(phone))) {
                        throw new Failure(401, "RECOVERY_TICKET_INVALID");
                    }
                } else if (!"register".equals(purpose) && !"reset".equals(purpose)) {
                    throw new Failure(400, "INPUT_INVALID");
                }
                if (!phone.matches("1[0-9]{10}")) throw new Failure(400, "PHONE_INVALID");
                String id = UUID.randomUUID().toString();
                Code code = new Code(role, purpose, phone, String.format("%06d", random.nextInt(1_000_000)),
                        owner, now + CHALLENGE_MS);
                codes.put(id, code);
                texted.put(phone, code.code);
                return new JSONObject().put("challengeId", id).put("expiresAt", code.expiresAt)
                        .put("retryAfterSeconds", 60);
            }
            case "register": {
                checkCode(role, "register", body, null, now);
                if (body.optString("password").length() < 6) throw new Failure(400, "PASSWORD_WEAK");
                Account account = new Account(body.getString("phone"), body.getString("password"), role,
                        "a" + accounts.size());
                account.name = body.optString("name");
                if ("parent".equals(role) && body.has("inviteCode")) join(account, body.getString("inviteCode"));
                accounts.put(account.phone, account);
                return new JSONObject().put("registered", true);
            }
            case "reset":
            case "recover": {
                checkCode(role, action, body, null, now);
                if (body.optString("password").length() < 6) throw new Failure(400, "PASSWORD_WEAK");
                Account account = accounts.get(body.getString("phone"));
                if (account == null || !account.role.equals(role)) throw new Failure(404, "ACCOUNT_NOT_FOUND");
                account.password = body.getString("password");
                recoveryTickets.remove(account.phone);
                sessions.values().removeIf(item -> item.account == account);
                return new JSONObject().put("reset", true);
            }
            case "bind":
            case "migrate": {
                Account account = session(token, now).account;
                checkCode(role, action, body, account, now);
                accounts.values().remove(account);
                account.phone = body.getString("phone");
                account.password = body.getString("password");
                accounts.put(account.phone, account);
                return new JSONObject().put("bound", true);
            }
            case "schools": {
                Account account = session(token, now).account;
                join(account, body.optString("inviteCode"));
                return new JSONObject().put("schools", schoolsOf(account));
            }
            case "name": {
                Account account = session(token, now).account;
                String name = body.optString("name").trim();
                if (name.isEmpty() || name.length() > 64) throw new Failure(400, "NAME_INVALID");
                account.name = name;
                return new JSONObject().put("name", name);
            }
            case "close": {
                Session session = session(token, now);
                if (!session.account.password.equals(body.optString("password"))) {
                    throw new Failure(401, "PASSWORD_INVALID");
                }
                accounts.values().remove(session.account);
                sessions.values().removeIf(item -> item.account == session.account);
                return new JSONObject().put("closed", true);
            }
            default:
                throw new Failure(404, "ACTION_UNAVAILABLE");
        }
    }

    /**
     * Takes the texted code of challengeId for role and purpose: it must match the phone and code
     * in body (and the signed-in owner for bind or migrate), and a register needs a free phone.
     */
    private void checkCode(String role, String purpose, JSONObject body, Account owner, long now) throws Failure {
        String phone = body.optString("phone");
        Code code = codes.get(body.optString("challengeId"));
        if (code == null || code.expiresAt <= now || !code.role.equals(role) || !code.purpose.equals(purpose)
                || !code.phone.equals(phone) || code.owner != owner || !code.code.equals(body.optString("code"))
                || "recover".equals(purpose) && !body.optString("recoveryTicket").equals(recoveryTickets.get(phone))) {
            throw new Failure(401, "CODE_INVALID");
        }
        if (("register".equals(purpose) || owner != null) && accounts.containsKey(phone)) {
            throw new Failure(409, "PHONE_TAKEN");
        }
        codes.remove(body.optString("challengeId"));
    }

    /** Adds the school of inviteCode to the account and returns its id. */
    private String join(Account account, String inviteCode) throws Failure {
        for (Map.Entry<String, School> school : schools.entrySet()) {
            if (school.getValue().inviteCode.equals(inviteCode)) {
                if (!account.schools.contains(school.getKey())) account.schools.add(school.getKey());
                return school.getKey();
            }
        }
        throw new Failure(404, "INVITE_CODE_INVALID");
    }

    private String newSchool(String name) {
        String id = "school-" + (schools.size() + 1);
        schools.put(id, new School(name, String.format("%08d", random.nextInt(100_000_000))));
        return id;
    }

    private JSONArray schoolsOf(Account account) throws JSONException {
        JSONArray list = new JSONArray();
        for (String id : account.schools) {
            list.put(new JSONObject().put("schoolId", id).put("name", schools.get(id).name).put("role", account.role));
        }
        return list;
    }

    /**
     * The billing side: workbench sign-in with the same accounts, an empty wallet, no membership,
     * and a catalog that is not ready, so no purchase can start.
     */
    private JSONObject commerce(String endpoint, JSONObject body, String token, long now)
            throws Failure, JSONException {
        switch (endpoint) {
            case "login": {
                JSONObject credentials = body.getJSONObject("body");
                Account account = accounts.get(credentials.optString("phone"));
                if (account == null || !account.password.equals(credentials.optString("password"))) {
                    throw new Failure(401, "PASSWORD_INVALID");
                }
                String ticket = nonce();
                tickets.put(ticket, new Session(account, now + TICKET_MS));
                return new JSONObject().put("loginTicket", ticket);
            }
            case "exchange": {
                Session ticket = tickets.remove(body.getJSONObject("body").optString("loginTicket"));
                if (ticket == null || ticket.expiresAt <= now) throw new Failure(401, "TICKET_INVALID");
                String next = newSession(ticket.account, now);
                return new JSONObject().put("sessionToken", next).put("accountId", ticket.account.accountId)
                        .put("expiresAt", sessions.get(next).expiresAt).put("product", "workbench");
            }
            case "catalog":
                return new JSONObject().put("workbenchCatalog", new JSONObject().put("version", 1)
                        .put("ready", false).put("paymentsEnabled", false));
            case "wallet":
                session(token, now);
                return new JSONObject().put("available", 0);
            case "membership":
                session(token, now);
                return new JSONObject().put("activeThrough", JSONObject.NULL).put("pendingOrderId", JSONObject.NULL);
            case "logout":
                session(token, now);
                sessions.remove(token);
                return new JSONObject().put("revoked", true);
            default:
                session(token, now);
                throw new Failure(403, "PAYMENTS_DISABLED");
        }
    }

    private Session session(String token, long now) throws Failure {
        Session session = token == null ? null : sessions.get(token);
        if (session == null || session.expiresAt <= now) throw new Failure(401, "SESSION_REVOKED");
        return session;
    }

    private Session member(String token, long now) throws Failure {
        Session session = session(token, now);
        if (!paidAccounts.contains(session.account.accountId)) {
            throw new Failure(402, "WORKBENCH_MEMBERSHIP_REQUIRED");
        }
        return session;
    }

    private Approval approval(Session session, String id, String targetDeviceId, long now) throws Failure {
        Approval approval = approvals.get(id);
        if (approval == null || approval.account != session.account || approval.expiresAt <= now
                || !"pending".equals(approval.status)
                || !approval.target.optString("deviceId").equals(targetDeviceId)) {
            throw new Failure(409, "APPROVAL_NOT_PENDING");
        }
        return approval;
    }

    private String newSession(Account account, long now) {
        String token = nonce() + "." + nonce() + "." + nonce();
        sessions.put(token, new Session(account, now + SESSION_MS));
        return token;
    }

    /** 32 random bytes as 43 characters of unpadded base64url. */
    private String nonce() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return base64(bytes);
    }

    /** Unpadded base64url, the encoding of every key, nonce and signature here. */
    static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static final class Failure extends Exception {
        final int status;
        Failure(int status, String code) { super(code); this.status = status; }
    }

    private static final class Account {
        final String role, accountId;
        final List<String> schools = new ArrayList<>();
        String phone, password, name, schoolId;
        Account(String phone, String password, String role, String accountId) {
            this.phone = phone; this.password = password; this.role = role; this.accountId = accountId;
        }
    }

    private static final class School {
        final String name, inviteCode;
        School(String name, String inviteCode) { this.name = name; this.inviteCode = inviteCode; }
    }

    private static final class Code {
        final String role, purpose, phone, code;
        final Account owner;
        final long expiresAt;
        Code(String role, String purpose, String phone, String code, Account owner, long expiresAt) {
            this.role = role; this.purpose = purpose; this.phone = phone; this.code = code;
            this.owner = owner; this.expiresAt = expiresAt;
        }
    }

    private static final class Session {
        final Account account;
        final long expiresAt;
        Session(Account account, long expiresAt) { this.account = account; this.expiresAt = expiresAt; }
    }

    private static final class Challenge {
        final Account account;
        final JSONObject descriptor;
        final String nonce;
        final long expiresAt;
        Challenge(Account account, JSONObject descriptor, String nonce, long expiresAt) {
            this.account = account; this.descriptor = descriptor; this.nonce = nonce; this.expiresAt = expiresAt;
        }
    }

    private static final class Device {
        final Account account;
        final JSONObject descriptor;
        Device(Account account, JSONObject descriptor) { this.account = account; this.descriptor = descriptor; }
    }

    private static final class Link {
        final String code;
        final long expiresAt;
        String status = "pending";
        Account account;
        String token;
        Link(String code, long expiresAt) { this.code = code; this.expiresAt = expiresAt; }
    }

    private static final class Approval {
        final Account account;
        final JSONObject source, target;
        long expiresAt;
        String status = "pending";
        String nonce;
        JSONObject grant;
        Approval(Account account, JSONObject source, JSONObject target, long expiresAt) {
            this.account = account; this.source = source; this.target = target; this.expiresAt = expiresAt;
        }
    }
}
