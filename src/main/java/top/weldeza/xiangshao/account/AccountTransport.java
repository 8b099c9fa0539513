/*
 * Sends validated JSON requests for account, sign-in link, device approval and password flows to
 * one fixed origin, and returns the server's data object. Every failure becomes a
 * TransportException that carries an HTTP status and a code. execute looks the operation up in the
 * ENDPOINTS table and checks the request and token with validateRequest. It then adds headers that
 * depend on the operation and runs the request through a shared OkHttp client that has no
 * redirects, cookies, cache or retries. The caller's Cancellation is checked before sending, holds
 * the live Call so cancel can abort it, and is checked again before data is returned. The response
 * body is read up to 32 KiB and must be exactly the success envelope.
 */
package top.weldeza.xiangshao.account;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import top.weldeza.xiangshao.device.DeviceSigningIdentity;

/**
 * Each instance is bound to a single origin for its whole lifetime and keeps no other state, so
 * one instance can serve concurrent calls.
 */
public final class AccountTransport implements TeacherAccountBroker.Transport {
    private static final String PRODUCTION_ORIGIN = "https://api.service.example";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Applied to the connect, read, write and whole-call timeouts of CLIENT, so one call is capped
     * at 10 seconds end to end.
     */
    private static final int TIMEOUT_MS = 10_000;
    /**
     * 32 * 1024 = 32768 bytes; readLimited fails once the running total exceeds this, so a
     * 32768-byte body passes and a 32769-byte body fails.
     */
    private static final int MAX_RESPONSE_BYTES = 32 * 1024;
    /**
     * Redirects are disabled so a 3xx response reaches execute, which rejects it instead of
     * following it; with retries off, a failed request is never re-sent on a new connection.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .protocols(Collections.singletonList(Protocol.HTTP_1_1))
            .cookieJar(CookieJar.NO_COOKIES)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .cache(null)
            .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build();
    // Shorter timeouts for the account status probe.
    private static final OkHttpClient STATUS_CLIENT = CLIENT.newBuilder()
            .connectTimeout(3000, TimeUnit.MILLISECONDS)
            .readTimeout(3000, TimeUnit.MILLISECONDS)
            .callTimeout(3000, TimeUnit.MILLISECONDS)
            .build();

    /**
     * status is the HTTP status, or 0 when the failure is not an HTTP answer; the code is also the
     * exception message.
     */
    public static final class TransportException extends Exception {
        private final int status;
        private final String code;
        /**
         * Milliseconds the server asked the caller to wait on a 429, or 0 when the header is
         * absent or out of range.
         */
        private final long retryAfterMs;
        TransportException(int status, String code) {
            this(status, code, 0L);
        }
        TransportException(int status, String code, long retryAfterMs) {
            super(code);
            this.status = status;
            this.code = code;
            this.retryAfterMs = retryAfterMs;
        }
        public int getStatus() { return status; }
        public String getCode() { return code; }
        public long getRetryAfterMs() { return retryAfterMs; }
    }

    /**
     * Lets another thread abort a request. The flag is never reset, so once cancelled, every later
     * execute that uses this instance also ends as cancelled.
     */
    public static final class Cancellation {
        private Call attached;
        private boolean cancelled;

        /**
         * The flag is set before the call is cancelled, so execute sees it when it checks again
         * after the resulting IOException and reports a cancellation rather than an outage.
         */
        public synchronized void cancel() {
            cancelled = true;
            Call call = attached;
            if (call != null) call.cancel();
        }

        /**
         * Checking and storing under one lock closes the gap where cancel runs between the
         * pre-send check and the attach: either cancel sees the call or attach sees the flag.
         */
        synchronized void attach(Call call) throws CancelledException {
            if (cancelled) throw new CancelledException();
            attached = call;
        }

        /**
         * Clears only when the same call is still attached, so finishing one request does not drop
         * a newer call that a concurrent execute attached to this Cancellation.
         */
        synchronized void detach(Call call) {
            if (attached == call) attached = null;
        }

        synchronized void throwIfCancelled() throws CancelledException {
            if (cancelled) throw new CancelledException();
        }
    }

    /**
     * Internal signal only; execute maps it to TRANSPORT_CANCELLED before anything leaves this
     * class.
     */
    private static final class CancelledException extends Exception {
    }

    /**
     * Maps operation names to a method and path; any name missing from this table fails with
     * TRANSPORT_INVALID_OPERATION before validation.
     */
    private static final Map<String, Endpoint> ENDPOINTS;
    static {
        Map<String, Endpoint> map = new HashMap<>();
        map.put("v2Start", new Endpoint("POST", "/api/app-link-v2/start"));
        map.put("v2Status", new Endpoint("POST", "/api/app-link-v2/status"));
        map.put("v2Exchange", new Endpoint("POST", "/api/app-link-v2/exchange"));
        map.put("v2Resolve", new Endpoint("POST", "/api/app-link-v2/resolve"));
        map.put("h5Ticket", new Endpoint("POST", "/api/app-account/h5-ticket"));
        map.put("account", new Endpoint("GET", "/api/app-account/status"));
        map.put("activity", new Endpoint("POST", "/api/app/account/activity"));
        map.put("logout", new Endpoint("POST", "/api/app-link/logout"));
        map.put("deviceChallenge", new Endpoint("POST", "/api/sync/devices/challenges"));
        map.put("deviceComplete", new Endpoint("POST", "/api/sync/devices/complete"));
        map.put("approvalPending", new Endpoint("POST", "/api/sync/device-approvals/pending"));
        map.put("approvalRespondChallenge", new Endpoint("POST", "/api/sync/device-approvals/respond-challenge"));
        map.put("approvalRespond", new Endpoint("POST", "/api/sync/device-approvals/respond"));
        map.put("approvalStatus", new Endpoint("POST", "/api/sync/device-approvals/status"));
        map.put("renewalChallenge", new Endpoint("POST", "/api/sync/device-approvals/renewal/challenges"));
        map.put("renewalComplete", new Endpoint("POST", "/api/sync/device-approvals/renewal/complete"));
        // The path ends with a slash because execute appends the validated deviceId as the last
        // segment.
        map.put("deviceRevoke", new Endpoint("DELETE", "/api/sync/devices/"));
        // Adds 20 password entries, for example "password.parent.login" maps to POST
        // /api/parent-password/login and "password.teacher.login" maps to POST
        // /api/auth/password/login.
        for (String role : new String[]{"teacher", "parent"}) {
            String prefix = "teacher".equals(role) ? "/api/auth/password/" : "/api/parent-password/";
            for (String action : new String[]{"code", "register", "login", "session", "bind", "migrate", "reset", "recover", "schools", "close"}) {
                map.put("password." + role + "." + action, new Endpoint("POST", prefix + action));
            }
        }
        // The name action is registered for the teacher role only.
        map.put("password.teacher.name", new Endpoint("POST", "/api/auth/password/name"));
        // The table is read-only after class initialisation, so every thread sees the same
        // lookups.
        ENDPOINTS = Collections.unmodifiableMap(map);
    }

    private final String origin;

    public AccountTransport() {
        origin = origin();
    }

    /**
     * The origin that transports use: the loopback origin named by the system property
     * "xiangshao.origin" when it is set, else the production origin.
     */
    public static String origin() {
        String local = System.getProperty("xiangshao.origin");
        return local == null ? PRODUCTION_ORIGIN : requireLoopbackOrigin(local);
    }

    /**
     * Constructor for local test servers; it accepts only a plain http origin with an explicit
     * port on a loopback address.
     */
    AccountTransport(String loopbackOrigin) {
        origin = requireLoopbackOrigin(loopbackOrigin);
    }

    @Override
    public JSONObject execute(String operation, JSONObject request, String token, Cancellation cancellation) throws TransportException {
        Endpoint endpoint = ENDPOINTS.get(operation);
        if (endpoint == null) throw new TransportException(0, "TRANSPORT_INVALID_OPERATION");
        // Validation runs before any network work, so a request with the wrong shape never reaches
        // the client.
        validateRequest(operation, request, token);
        Call call = null;
        try {
            cancellation.throwIfCancelled();
            String target = origin + endpoint.path;
            // validateRequest has already required deviceId to be a lowercase UUID, so appending
            // it adds exactly one path segment.
            if ("deviceRevoke".equals(operation)) target += request.optString("deviceId");
            Request.Builder builder = new Request.Builder().url(target)
                    .header("Accept", "application/json");
            // A null token is allowed only where validation permits it, namely the unauthenticated
            // link steps and password flows.
            if (token != null) {
                builder.header("X-App-Session", token);
                if ("h5Ticket".equals(operation)) builder.header("X-PE-Session-Rotation", "1");
                // Password operations carry the token twice, once as the session header and once
                // as a bearer credential.
                if (operation.startsWith("password.")) builder.header("Authorization", "Bearer " + token);
            }
            if ("POST".equals(endpoint.method)) {
                // DELETE and GET requests send no body, so for deviceRevoke the request data
                // travels only in the path.
                builder.post(RequestBody.create(request.toString(), JSON));
            } else if ("DELETE".equals(endpoint.method)) {
                builder.delete();
            } else {
                builder.get();
            }
            // Only the status probe uses the 3-second client; newBuilder keeps every other
            // setting, including the 10-second write timeout.
            OkHttpClient client = "account".equals(operation) ? STATUS_CLIENT : CLIENT;
            call = client.newCall(builder.build());
            // If cancel has already run, attach throws here and the request is never sent.
            cancellation.attach(call);
            Response response = call.execute();
            try {
                int status = response.code();
                if (status >= 300 && status < 400) {
                    throw new TransportException(status, "TRANSPORT_REDIRECT_REJECTED");
                }
                if (status == 429) {
                    throw new TransportException(status, "TRANSPORT_RATE_LIMITED", retryAfterMs(response.header("Retry-After")));
                }
                // For the status probe a 5xx fails before the body is read, so a non-JSON error
                // page counts as an HTTP error rather than an invalid response.
                if ("account".equals(operation) && status >= 500) {
                    throw new TransportException(status, "TRANSPORT_HTTP_ERROR");
                }
                ResponseBody responseBody = response.body();
                byte[] bytes = readLimited(responseBody == null ? null : responseBody.byteStream());
                // The body is parsed before the status check so that error responses can supply
                // their code; a body that is not JSON ends as TRANSPORT_INVALID_RESPONSE through
                // the JSONException catch.
                JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                if (status < 200 || status >= 300) {
                    Object code = envelope.opt("code");
                    // A missing code, or one that is not a string, collapses to the generic HTTP
                    // error.
                    String publicCode = code instanceof String ? (String) code : "TRANSPORT_HTTP_ERROR";
                    // Approval and renewal operations pass these membership codes through only
                    // with the matching status: 402 with REQUIRED and 503 with UNAVAILABLE; any
                    // other pairing falls through to the filtering below.
                    if (approvalOperation(operation) && status == 402 && "WORKBENCH_MEMBERSHIP_REQUIRED".equals(publicCode)) {
                        throw new TransportException(status, publicCode);
                    }
                    if (approvalOperation(operation) && status == 503 && "WORKBENCH_MEMBERSHIP_UNAVAILABLE".equals(publicCode)) {
                        throw new TransportException(status, publicCode);
                    }
                    // Server codes are only passed through for password flows and idle expiry, and only if well-formed.
                    String safe = operation.startsWith("password.") || "SESSION_IDLE_EXPIRED".equals(publicCode)
                            ? publicCode.matches("[A-Z_]{1,64}") ? publicCode : "TRANSPORT_HTTP_ERROR"
                            : "TRANSPORT_HTTP_ERROR";
                    // For example, a password login that gets 401 with "BAD_CODE" keeps that code,
                    // while "bad-code" becomes TRANSPORT_HTTP_ERROR; for v2Status, any code other
                    // than SESSION_IDLE_EXPIRED is replaced.
                    throw new TransportException(status, safe);
                }
                // The envelope must be exactly {"success": true, "data": {...}}.
                if (envelope.length() != 2 || envelope.opt("success") instanceof Boolean == false
                        || !Boolean.TRUE.equals(envelope.opt("success"))) {
                    // A missing or false "success", a non-boolean "success", or any extra key ends
                    // here with status 0.
                    throw new TransportException(0, "TRANSPORT_INVALID_RESPONSE");
                }
                Object data = envelope.opt("data");
                if (!(data instanceof JSONObject)) throw new TransportException(0, "TRANSPORT_INVALID_RESPONSE");
                // A cancel that lands after the response arrives still wins over returning data.
                cancellation.throwIfCancelled();
                return (JSONObject) data;
            } finally {
                response.close();
            }
        } catch (CancelledException e) {
            throw new TransportException(0, "TRANSPORT_CANCELLED");
        } catch (JSONException | RuntimeException e) {
            throw new TransportException(0, "TRANSPORT_INVALID_RESPONSE");
        } catch (IOException e) {
            try {
                cancellation.throwIfCancelled();
            } catch (CancelledException cancelled) {
                throw new TransportException(0, "TRANSPORT_CANCELLED");
            }
            throw new TransportException(503, "TRANSPORT_UNAVAILABLE");
        } finally {
            // call is still null if the failure came before newCall; detach then clears only an
            // attachment that is also null.
            cancellation.detach(call);
        }
    }

    /**
     * Each non-password operation needs an exact key count, so one extra field rejects it.
     * Password operations are only limited to 2048 UTF-8 bytes of serialized JSON, plus a
     * well-formed token when one is given.
     */
    private static void validateRequest(String operation, JSONObject request, String token) throws TransportException {
        if (request == null) throw new TransportException(0, "TRANSPORT_INVALID_REQUEST");
        if (operation.startsWith("password.")) {
            if (request.toString().getBytes(StandardCharsets.UTF_8).length > 2048
                    || (token != null && !validToken(token))) {
                throw new TransportException(0, "TRANSPORT_INVALID_REQUEST");
            }
            return;
        }
        boolean valid;
        switch (operation) {
            case "v2Start": valid = request.length() == 1 && "teacher".equals(request.optString("role", null)) && token == null; break;
            case "v2Status": case "v2Exchange": valid = request.length() == 1 && validVerifier(request.optString("verifier", null)) && token == null; break;
            // cancel must come without a token, while confirm needs a prepared token in three
            // dot-separated parts.
            case "v2Resolve": valid = request.length() == 2 && validVerifier(request.optString("verifier", null)) && ("cancel".equals(request.optString("decision", null)) && token == null || "confirm".equals(request.optString("decision", null)) && validPreparedToken(token)); break;
            // These four operations take an empty object and need a session token.
            case "h5Ticket": case "account": case "activity": case "logout":
                valid = request.length() == 0 && validToken(token); break;
            case "deviceChallenge":
                valid = request.length() == 1 && request.has("descriptor")
                        && request.opt("descriptor") instanceof JSONObject
                        && exactDescriptor(request.optJSONObject("descriptor"))
                        && validToken(token);
                break;
            case "deviceComplete":
                valid = request.length() == 2
                        && validChallengeId(request.optString("challengeId", null))
                        && request.has("proof") && request.opt("proof") instanceof JSONObject
                        && exactProof(request.optJSONObject("proof"))
                        && validToken(token);
                break;
            case "deviceRevoke":
                valid = request.length() == 1 && exactString(request, "deviceId")
                        && validDeviceId(request.optString("deviceId")) && validToken(token);
                break;
            case "approvalPending":
                valid = request.length() == 1 && exactString(request, "targetDeviceId")
                        && validDeviceId(request.optString("targetDeviceId")) && validToken(token);
                break;
            case "approvalRespond":
                valid = request.length() == 3 && request.opt("approvalRequestId") instanceof String
                        && request.opt("proof") instanceof JSONObject && request.opt("decision") instanceof String
                        && validUuid(request.optString("approvalRequestId"))
                        && exactProof(request.optJSONObject("proof"))
                        && ("approve".equals(request.opt("decision")) || "reject".equals(request.opt("decision")))
                        && validToken(token);
                break;
            case "approvalRespondChallenge":
                valid = request.length() == 2 && exactString(request, "approvalRequestId", "targetDeviceId")
                        && validUuid(request.optString("approvalRequestId"))
                        && validDeviceId(request.optString("targetDeviceId")) && validToken(token);
                break;
            case "approvalStatus":
                valid = request.length() == 2 && exactString(request, "approvalRequestId", "deviceId")
                        && validUuid(request.optString("approvalRequestId"))
                        && validDeviceId(request.optString("deviceId")) && validToken(token);
                break;
            // Any other operation name is rejected.
            default: valid = false;
        }
        if (!valid) throw new TransportException(0, "TRANSPORT_INVALID_REQUEST");
    }

    /**
     * Accepts exactly 43 characters from letters, digits, underscore and hyphen.
     */
    private static boolean validVerifier(String value) { return value != null && value.matches("^[A-Za-z0-9_-]{43}$"); }
    /**
     * True for every operation name that starts with approval or renewal, and the approval
     * membership codes above depend on this.
     */
    private static boolean approvalOperation(String operation) {
        return operation != null && (operation.startsWith("approval") || operation.startsWith("renewal"));
    }
    /**
     * A non-empty token of at most 8192 URL-safe characters, which also allows dots and tildes.
     */
    private static boolean validToken(String value) { return value != null && !value.isEmpty() && value.length() <= 8192 && value.matches("^[A-Za-z0-9._~-]+$"); }
    /**
     * Three non-empty segments separated by dots, up to 8192 characters in total; unlike
     * validToken, a tilde anywhere fails.
     */
    private static boolean validPreparedToken(String value) {
        return value != null && value.length() <= 8192
                && value.matches("^[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$");
    }
    private static boolean exactDescriptor(JSONObject d) {
        return DeviceSigningIdentity.isValidDescriptor(d);
    }
    private static boolean exactProof(JSONObject p) {
        return DeviceSigningIdentity.isValidProofShape(p);
    }
    /**
     * A lowercase version-4 UUID whose variant character is 8, 9, a or b, so an uppercase form is
     * rejected.
     */
    private static boolean validChallengeId(String v) {
        return v != null && v.matches("^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$");
    }
    /**
     * Both the field count and the types must match, so {"deviceId": 5} fails and so does a
     * second, extra key.
     */
    private static boolean exactString(JSONObject o, String... fields) {
        if (o == null || o.length() != fields.length) return false;
        for (String field : fields) if (!(o.opt(field) instanceof String)) return false;
        return true;
    }
    private static boolean validUuid(String v) {
        return v != null && v.matches("^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$");
    }
    private static boolean validDeviceId(String v) { return validUuid(v); }

    /**
     * Only a whole number of seconds from 1 to 600 is used: "30" gives 30000, while "0", "601" or
     * a date form gives 0.
     */
    private static long retryAfterMs(String header) {
        if (header == null || !header.matches("[0-9]{1,4}")) return 0L;
        try {
            long seconds = Long.parseLong(header);
            return seconds >= 1 && seconds <= 600 ? seconds * 1000L : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * A null stream is treated as a malformed response rather than as an empty body.
     */
    private static byte[] readLimited(InputStream raw) throws IOException, TransportException {
        if (raw == null) throw new TransportException(0, "TRANSPORT_INVALID_RESPONSE");
        // try-with-resources closes the body stream on every path, including the too-large throw.
        try (InputStream input = raw; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[2048];
            int total = 0;
            int read;
            while ((read = input.read(chunk)) != -1) {
                total += read;
                if (total > MAX_RESPONSE_BYTES) {
                    throw new TransportException(0, "TRANSPORT_RESPONSE_TOO_LARGE");
                }
                output.write(chunk, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static String requireLoopbackOrigin(String value) {
        try {
            URL url = new URL(value);
            if (!"http".equals(url.getProtocol()) || url.getPort() <= 0 || !url.getPath().isEmpty()
                    || url.getQuery() != null || url.getUserInfo() != null
                    || !InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
                throw new IllegalArgumentException("TRANSPORT_TEST_ORIGIN_REJECTED");
            }
            return value;
        } catch (Exception error) {
            throw new IllegalArgumentException("TRANSPORT_TEST_ORIGIN_REJECTED");
        }
    }

    private static final class Endpoint {
        final String method;
        final String path;
        Endpoint(String method, String path) { this.method = method; this.path = path; }
    }
}
