/*
 * Stand-in for the account service (a sign-in service, not rebuilt: a plain stand-in that lets the
 * app's code run). It serves the paths AccountTransport calls, from memory, on a loopback port:
 * password sign-in for the accounts added with addAccount, the password actions of teachers and
 * parents (texted codes that textedCode reads as the phone's owner would, register, reset, recover
 * with a support ticket from recoveryTicket, bind/migrate of the signed-in account to a phone,
 * schools joined by invite code or created at sign-in, a teacher's name), app-link sign-in (a link code the
 * phone shows and a signed-in teacher approves, see approveLink), sessions, account status, H5 tickets, activity,
 * logout, device enrolment checked against the proof the device signs, approval requests that a
 * computer opens with openApprovalRequest, device revoke, and the billing side under /api/commerce/
 * (see commerce: it answers unpaid). Approvals are a paid feature and no account is paid here, so they answer WORKBENCH_MEMBERSHIP_REQUIRED. When the computer finishes an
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
    private static final int PAGE = 20;

    private static final String SALE_PRICE_VERSION = "stand-in-1";
    private static final Map<String, Integer> PRICES = Map.ofEntries(Map.entry("workbench_annual_49", 4900),
            Map.entry("launch_ambassador", 9900), Map.entry("lifetime_license", 39900),
            Map.entry("lifetime_upgrade_ambassador", 29900), Map.entry("recharge_1990", 1990),
            Map.entry("recharge_2990", 2990), Map.entry("recharge_5990", 5990), Map.entry("recharge_15900", 15900),
            Map.entry("workbench_s_annual", 19900), Map.entry("workbench_splus_annual", 39900),
            Map.entry("workbench_pro_buyout", 99900), Map.entry("workbench_meet_annual", 9900),
            Map.entry("workbench_ai_3900", 3900), Map.entry("workbench_openclass_annual", 9900),
            Map.entry("workbench_training_annual", 9900));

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
    private final Map<String, Legacy> legacyAccounts = new HashMap<>();
    private final Map<String, JSONObject> coupons = new HashMap<>();
    private final List<JSONObject> broadcasts = new ArrayList<>();
    private int accountsMade;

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
        Account account = newAccount(phone, password, role, null);
        account.schools.add("school-1");
        account.schoolId = "school-1";
        return account.accountId;
    }

    /** Keeps a new account of role under phone, in no school yet. */
    private Account newAccount(String phone, String password, String role, String name) {
        Account account = new Account(phone, password, role, "a" + accountsMade++);
        account.name = name;
        accounts.put(phone, account);
        return account;
    }

    /** The last code texted to phone, as its owner reads it from the text message. */
    public synchronized String textedCode(String phone) {
        return texted.get(phone);
    }

    /** The invite code a teacher of the school hands out. */
    public synchronized String inviteCode(String schoolId) {
        return schools.get(schoolId).inviteCode;
    }

    /** An account of the source product ("unit" or "paper") that a workbench account may link or enrol from. */
    public synchronized void addLegacyAccount(String product, String phone, String password) {
        legacyAccounts.put(product + "/" + phone, new Legacy(product, phone, password));
    }

    /** A coupon code handed out for redeeming: valueCents off any order, granting nothing else. */
    public synchronized void addCoupon(String code, long valueCents) throws JSONException {
        coupons.put(code, new JSONObject().put("couponId", UUID.randomUUID().toString()).put("code", code)
                .put("status", "redeemed").put("type", "amount_off").put("scope", "all").put("rechargeSku", JSONObject.NULL)
                .put("thresholdCents", 0).put("valueCents", valueCents).put("capCents", JSONObject.NULL)
                .put("usedAt", JSONObject.NULL).put("usedOrderId", JSONObject.NULL).put("voidedAt", JSONObject.NULL));
    }

    /** A message broadcast to every workbench account; returns its id. */
    public synchronized String addBroadcast(String title, String content) throws JSONException {
        String id = UUID.randomUUID().toString();
        broadcasts.add(new JSONObject().put("broadcastId", id).put("title", title).put("content", content)
                .put("products", new JSONArray().put("workbench")).put("createdAt", System.currentTimeMillis()));
        broadcasts.sort((a, b) -> a.optLong("createdAt") != b.optLong("createdAt")
                ? Long.compare(a.optLong("createdAt"), b.optLong("createdAt"))
                : a.optString("broadcastId").compareTo(b.optString("broadcastId")));
        return id;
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
                Session ticket = tickets.get(body.optString("loginTicket"));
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
                tickets.remove(body.optString("loginTicket"));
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
                return textCode(role, purpose, phone, owner, now);
            }
            case "register": {
                if (body.optString("password").length() < 6) throw new Failure(400, "PASSWORD_WEAK");
                String school = "parent".equals(role) && body.has("inviteCode") ? schoolOf(body.getString("inviteCode")) : null;
                checkCode(role, "register", body, null, now);
                Account account = newAccount(body.getString("phone"), body.getString("password"), role, body.optString("name"));
                if (school != null) account.schools.add(school);
                return new JSONObject().put("registered", true);
            }
            case "reset":
            case "recover": {
                if (body.optString("password").length() < 6) throw new Failure(400, "PASSWORD_WEAK");
                checkCode(role, action, body, null, now);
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
                if (body.optString("password").length() < 6) throw new Failure(400, "PASSWORD_WEAK");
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

    /** Texts a new code for role and purpose to phone, and answers its challenge. */
    private JSONObject textCode(String role, String purpose, String phone, Account owner, long now)
            throws Failure, JSONException {
        if (!phone.matches("1[0-9]{10}")) throw new Failure(400, "PHONE_INVALID");
        String id = UUID.randomUUID().toString();
        Code code = new Code(role, purpose, phone, String.format("%06d", random.nextInt(1_000_000)), owner, now + CHALLENGE_MS);
        codes.put(id, code);
        // The code is not sent anywhere. It is only kept for textedCode, in place of the text
        // message its owner would receive.
        texted.put(phone, code.code);
        return new JSONObject().put("challengeId", id).put("expiresAt", code.expiresAt).put("retryAfterSeconds", 60);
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
        String id = schoolOf(inviteCode);
        if (!account.schools.contains(id)) account.schools.add(id);
        return id;
    }

    /** The id of the school whose invite code is inviteCode. */
    private String schoolOf(String inviteCode) throws Failure {
        for (Map.Entry<String, School> school : schools.entrySet()) {
            if (school.getValue().inviteCode.equals(inviteCode)) return school.getKey();
        }
        throw new Failure(404, "INVITE_CODE_INVALID");
    }

    /** Opens a new school named name, with its own invite code, and returns its id. */
    public synchronized String newSchool(String name) {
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
     * The billing side: workbench accounts (the same accounts, or new ones registered with a texted
     * code), legacy accounts of the source products proved by their password and linked or
     * enrolled, an empty wallet, no membership, a ready catalog, orders that stay pending (unpaid)
     * until they expire or are closed, coupons, referrals and broadcast messages.
     */
    private JSONObject commerce(String endpoint, JSONObject body, String token, long now)
            throws Failure, JSONException {
        JSONObject in = body.optJSONObject("body");
        switch (endpoint) {
            case "code":
                return textCode("workbench", in.getString("purpose"), in.getString("phone"), null, now);
            case "register": {
                checkCode("workbench", "register", in, null, now);
                Account account = newAccount(in.getString("phone"), in.getString("password"), "teacher", in.optString("name"));
                for (Account referrer : accounts.values()) {
                    if (referrer.referralCode().equals(in.optString("referralCode"))) referrer.referred++;
                }
                return new JSONObject().put("accountId", account.accountId).put("bound", true);
            }
            case "reset": {
                checkCode("workbench", "reset", in, null, now);
                Account account = accounts.get(in.getString("phone"));
                if (account == null) throw new Failure(404, "ACCOUNT_NOT_FOUND");
                account.password = in.getString("password");
                return new JSONObject().put("accountId", account.accountId).put("passwordChanged", true);
            }
            case "login": {
                Account account = accounts.get(in.optString("phone"));
                if (account == null || !account.password.equals(in.optString("password"))) {
                    throw new Failure(401, "PASSWORD_INVALID");
                }
                String ticket = nonce();
                tickets.put(ticket, new Session(account, now + TICKET_MS));
                return new JSONObject().put("loginTicket", ticket);
            }
            case "exchange": {
                Session ticket = tickets.remove(in.optString("loginTicket"));
                if (ticket == null || ticket.expiresAt <= now) throw new Failure(401, "TICKET_INVALID");
                String next = newSession(ticket.account, now);
                return new JSONObject().put("sessionToken", next).put("accountId", ticket.account.accountId)
                        .put("expiresAt", sessions.get(next).expiresAt).put("product", "workbench");
            }
            case "legacyChallenge": {
                Legacy legacy = legacyAccounts.get(in.getString("sourceProduct") + "/" + in.getString("phone"));
                if (legacy == null) throw new Failure(404, "LEGACY_ACCOUNT_NOT_FOUND");
                String challengeToken = nonce() + "." + nonce() + "." + nonce();
                legacy.challengeToken = challengeToken;
                legacy.codeChallenge = in.getString("codeChallenge");
                legacy.expiresAt = now + CHALLENGE_MS;
                return new JSONObject().put("challengeToken", challengeToken).put("expiresAt", legacy.expiresAt)
                        .put("sourceProduct", legacy.product).put("targetProduct", "workbench");
            }
            case "legacyProof": {
                Legacy legacy = legacy(in.getString("challengeToken"), null, now);
                if (!legacy.password.equals(in.optString("password"))) throw new Failure(401, "LEGACY_PASSWORD_INVALID");
                legacy.proofToken = nonce() + "." + nonce() + "." + nonce();
                return new JSONObject().put("proofToken", legacy.proofToken).put("expiresAt", legacy.expiresAt / 1000);
            }
            case "legacyLink":
            case "legacyEnroll": {
                Legacy legacy = legacy(null, in.getString("proofToken"), now);
                if (!legacy.codeChallenge.equals(base64(sha256(in.getString("codeVerifier"))))) {
                    throw new Failure(401, "LEGACY_PROOF_INVALID");
                }
                Account account;
                if ("legacyLink".equals(endpoint)) {
                    Session ticket = tickets.remove(in.getString("loginTicket"));
                    if (ticket == null || ticket.expiresAt <= now) throw new Failure(401, "TICKET_INVALID");
                    account = ticket.account;
                } else {
                    checkCode("workbench", "register", new JSONObject().put("phone", legacy.phone)
                            .put("code", in.getString("code")).put("challengeId", in.getString("smsChallengeId")), null, now);
                    account = newAccount(legacy.phone, in.getString("password"), "teacher", in.optString("name"));
                }
                legacy.proofToken = null;
                String ticket = nonce();
                tickets.put(ticket, new Session(account, now + TICKET_MS));
                return new JSONObject().put("linked", true).put("sourceProduct", legacy.product)
                        .put("targetProduct", "workbench").put("expiresAt", now + TICKET_MS)
                        .put("accountId", account.accountId).put("loginTicket", ticket);
            }
            case "catalog":
                return catalog();
            case "messagesSession": {
                Session session = session(token, now);
                String messagesToken = newSession(session.account, now);
                sessions.put(messagesToken, new Session(session.account, Math.min(now + CHALLENGE_MS, session.expiresAt)));
                return new JSONObject().put("sessionToken", messagesToken).put("accountId", session.account.accountId)
                        .put("workspaceId", session.account.schoolId).put("product", "workbench")
                        .put("expiresAt", sessions.get(messagesToken).expiresAt);
            }
            case "logout":
                session(token, now);
                sessions.remove(token);
                return new JSONObject().put("revoked", true);
            default:
                return account(endpoint, body, session(token, now).account, now);
        }
    }

    /** The billing endpoints of a signed-in account. */
    private JSONObject account(String endpoint, JSONObject body, Account account, long now)
            throws Failure, JSONException {
        switch (endpoint) {
            case "wallet":
                return new JSONObject().put("available", 0);
            case "membership": {
                Object pending = JSONObject.NULL;
                for (Order order : account.orders) if ("pending".equals(order.status(now))) pending = order.orderId;
                return new JSONObject().put("activeThrough", JSONObject.NULL).put("pendingOrderId", pending);
            }
            case "purchase": {
                JSONObject in = body.getJSONObject("body");
                for (Order order : account.orders) if (order.requestId.equals(in.getString("requestId"))) return order.value(now);
                String sku = in.getString("sku");
                JSONObject catalog = catalog();
                if (!catalog.getString("salePriceVersion").equals(in.optString("salePriceVersion"))) {
                    throw new Failure(409, "SALE_PRICE_VERSION_CHANGED");
                }
                long price = PRICES.containsKey(sku) ? PRICES.get(sku) : 0;
                if (price == 0) throw new Failure(400, "INPUT_INVALID");
                if (in.has("couponCode")) {
                    JSONObject coupon = null;
                    for (JSONObject held : account.coupons) if (held.getString("code").equals(in.getString("couponCode"))) coupon = held;
                    if (coupon == null) throw new Failure(404, "COUPON_NOT_FOUND");
                    price = Math.max(1, price - coupon.getLong("valueCents"));
                }
                Order order = new Order(UUID.randomUUID().toString(), in.getString("requestId"), sku, price,
                        sku.startsWith("recharge_") ? price : "workbench_splus_annual".equals(sku) || "workbench_ai_3900".equals(sku) ? 3900 : 0, now);
                account.orders.add(order);
                return order.value(now);
            }
            case "order":
            case "check":
            case "orderDetail":
            case "close": {
                Order found = null;
                for (Order order : account.orders) if (order.orderId.equals(body.getString("orderId"))) found = order;
                if (found == null) throw new Failure(404, "ORDER_NOT_FOUND");
                if ("close".equals(endpoint) && "pending".equals(found.status(now))) found.closed = true;
                JSONObject value = found.value(now);
                return "orderDetail".equals(endpoint) ? value.put("requestId", found.requestId) : value;
            }
            case "history": {
                List<Order> orders = new ArrayList<>(account.orders);
                orders.sort((a, b) -> a.createdAt != b.createdAt ? Long.compare(b.createdAt, a.createdAt) : b.orderId.compareTo(a.orderId));
                int from = offset(body);
                JSONArray page = new JSONArray();
                for (int i = from; i < Math.min(from + PAGE, orders.size()); i++) page.put(orders.get(i).value(now).getJSONObject("order"));
                return new JSONObject().put("orders", page).put("nextCursor", nextCursor(from, orders.size()));
            }
            case "redeemCoupon": {
                JSONObject offered = coupons.remove(body.getString("code"));
                if (offered == null) throw new Failure(404, "COUPON_NOT_FOUND");
                account.coupons.add(offered.put("redeemedAt", now).put("expiresAt", now + 30L * 24 * 60 * 60_000L));
                return new JSONObject().put("code", offered.getString("code")).put("couponId", offered.getString("couponId"));
            }
            case "coupons":
                return new JSONObject().put("coupons", new JSONArray(account.coupons));
            case "referrals":
                return new JSONObject().put("code", account.referralCode()).put("rewards", new JSONArray())
                        .put("stats", new JSONObject().put("invited", account.referred).put("registered", account.referred)
                                .put("paid", 0).put("rewardPoints", 0));
            case "messages": {
                int from = offset(body);
                JSONArray page = new JSONArray();
                for (int i = from; i < Math.min(from + PAGE, broadcasts.size()); i++) {
                    JSONObject broadcast = broadcasts.get(broadcasts.size() - 1 - i);
                    account.fetched.putIfAbsent(broadcast.getString("broadcastId"), now);
                    page.put(new JSONObject(broadcast.toString()).put("fetchedAt", account.fetched.get(broadcast.getString("broadcastId")))
                            .put("readAt", account.read.containsKey(broadcast.getString("broadcastId")) ? account.read.get(broadcast.getString("broadcastId")) : JSONObject.NULL));
                }
                return new JSONObject().put("items", page).put("nextCursor", nextCursor(from, broadcasts.size()));
            }
            case "readMessage": {
                String id = body.getString("broadcastId");
                if (!account.fetched.containsKey(id)) throw new Failure(404, "BROADCAST_NOT_FOUND");
                boolean replay = account.read.containsKey(id);
                account.read.putIfAbsent(id, now);
                return new JSONObject().put("broadcastId", id).put("readAt", account.read.get(id)).put("replay", replay);
            }
            default:
                throw new Failure(404, "NOT_FOUND");
        }
    }

    /** Where the page that body's cursor names starts: pages of PAGE items, the cursor "p" + offset. */
    private static int offset(JSONObject body) throws JSONException {
        return body.isNull("cursor") ? 0 : Integer.parseInt(body.getString("cursor").substring(1));
    }

    /** The cursor of the page after the one at from in a list of size items, or null after the last. */
    private static Object nextCursor(int from, int size) {
        return from + PAGE < size ? "p" + (from + PAGE) : JSONObject.NULL;
    }

    /** The catalog, ready, with every offer priced from PRICES and payments on. */
    private static JSONObject catalog() throws JSONException {
        JSONArray recharges = new JSONArray();
        for (String sku : new String[] {"recharge_1990", "recharge_2990", "recharge_5990", "recharge_15900"}) {
            recharges.put(new JSONObject().put("id", sku).put("priceCents", PRICES.get(sku)).put("generalPoints", PRICES.get(sku)));
        }
        JSONObject plans = new JSONObject(), standalone = new JSONObject();
        String[] names = {"s", "plus", "buyout", "meet", "ai", "openclass", "training"};
        String[] skus = {"workbench_s_annual", "workbench_splus_annual", "workbench_pro_buyout", "workbench_meet_annual",
                "workbench_ai_3900", "workbench_openclass_annual", "workbench_training_annual"};
        String[] points = {"onlineMeetPerYear", "generalGrantPoints", "openClassPerYear", "faceSignPerMonth"};
        for (int i = 0; i < 7; i++) {
            JSONObject offer = new JSONObject().put("sku", skus[i]).put("priceCents", PRICES.get(skus[i]));
            if (i < 3) {
                plans.put(names[i], offer.put("entitlements", new JSONObject().put("deviceLink", i > 0)
                        .put("proLocalAnalysis", i > 0).put("bulkReports", i > 0).put("detailedReports", true)
                        .put("monthlyAiPoints", 0).put("generalGrantPoints", i == 1 ? 3900 : 0).put("openClassPerYear", 0)
                        .put("onlineMeetPerYear", 0).put("faceSignPerMonth", 0).put("trainingCloud", i > 0)
                        .put("duration", i == 2 ? "perpetual" : "annual")));
            } else {
                offer.put("validMonths", 12).put(points[i - 3], i == 4 ? 3900 : 10);
                standalone.put(names[i], i == 6 ? offer.put("trainingCloud", true) : offer);
            }
        }
        return new JSONObject().put("salePriceVersion", SALE_PRICE_VERSION)
                .put("membership", new JSONObject().put("id", "workbench_annual_49").put("priceYearCents", PRICES.get("workbench_annual_49"))
                        .put("initialGrant", new JSONObject().put("generalPoints", 4900))
                        .put("renewal", new JSONObject().put("priceCents", PRICES.get("workbench_annual_49")).put("generalPoints", 4900)))
                .put("launchOffer", new JSONObject().put("sku", "launch_ambassador").put("totalLimit", 100)
                        .put("priceCents", PRICES.get("launch_ambassador")).put("points", 9900))
                .put("licenses", new JSONObject()
                        .put("lifetime", new JSONObject().put("sku", "lifetime_license").put("priceCents", PRICES.get("lifetime_license")))
                        .put("launchUpgrade", new JSONObject().put("sku", "lifetime_upgrade_ambassador")
                                .put("priceCents", PRICES.get("lifetime_upgrade_ambassador"))))
                .put("availability", new JSONObject().put("paymentsEnabled", true).put("launchRemaining", 100))
                .put("recharges", recharges)
                .put("workbenchCatalog", new JSONObject().put("version", 1).put("paymentsEnabled", true)
                        .put("salePriceVersion", SALE_PRICE_VERSION).put("plans", plans).put("standalone", standalone));
    }

    /** The legacy account whose live challenge token or proof token is given. */
    private Legacy legacy(String challengeToken, String proofToken, long now) throws Failure {
        for (Legacy legacy : legacyAccounts.values()) {
            if (legacy.expiresAt > now && (challengeToken != null && challengeToken.equals(legacy.challengeToken)
                    || proofToken != null && proofToken.equals(legacy.proofToken))) return legacy;
        }
        throw new Failure(401, "LEGACY_CHALLENGE_INVALID");
    }

    private static byte[] sha256(String text) throws Failure {
        try {
            return java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new Failure(500, "DIGEST_UNAVAILABLE");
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
        final List<Order> orders = new ArrayList<>();
        final List<JSONObject> coupons = new ArrayList<>();
        final Map<String, Long> fetched = new HashMap<>(), read = new HashMap<>();
        String phone, password, name, schoolId;
        int referred;
        Account(String phone, String password, String role, String accountId) {
            this.phone = phone; this.password = password; this.role = role; this.accountId = accountId;
        }
        String referralCode() { return "XSHAO" + accountId.toUpperCase(java.util.Locale.ROOT); }
    }

    /** A workbench order: pending, with a QR code to pay, until it is closed or 15 minutes pass; nothing here pays it. */
    private static final class Order {
        final String orderId, requestId, sku;
        final long amountCents, points, createdAt;
        boolean closed;
        Order(String orderId, String requestId, String sku, long amountCents, long points, long createdAt) {
            this.orderId = orderId; this.requestId = requestId; this.sku = sku;
            this.amountCents = amountCents; this.points = points; this.createdAt = createdAt;
        }
        String status(long now) { return closed || now >= createdAt + 900_000L ? "closed" : "pending"; }
        JSONObject value(long now) throws JSONException {
            return new JSONObject().put("order", new JSONObject().put("orderId", orderId).put("sku", sku)
                    .put("amountCents", amountCents).put("points", points).put("status", status(now)).put("createdAt", createdAt))
                    .put("expiresAt", createdAt + 900_000L)
                    .put("qrCodeContent", "pending".equals(status(now)) ? "stand-in-pay://order/" + orderId : JSONObject.NULL);
        }
    }

    private static final class Legacy {
        final String product, phone, password;
        String challengeToken, codeChallenge, proofToken;
        long expiresAt;
        Legacy(String product, String phone, String password) { this.product = product; this.phone = phone; this.password = password; }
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
