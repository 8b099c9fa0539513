/*
 * Decides whether a signed device grant envelope may be accepted, returning true only after every
 * check passes and false on any mismatch or thrown exception. verify first demands exact key sets
 * on the envelope, on the caller's expected values and on the payload. It then checks field types,
 * formats, the time window and the issuer, and compares the payload with the expected values.
 * Last, it looks up the pinned issuer key by keyId and verifies an ECDSA signature over a prefixed
 * canonical form of the payload. Helpers are static with no shared mutable state; shape failures
 * surface as JSONException and verify's catch turns them into false.
 */
package top.weldeza.xiangshao.device;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Verifies a Xiangshao device grant with a pinned local issuer key. */
public final class DeviceGrantVerifier {
    /**
     * Must equal the envelope's algorithm, and is also placed in the descriptor and proof objects
     * handed to DeviceSigningIdentity.
     */
    private static final String ALGORITHM = "ECDSA-P256-SHA256-DER";
    private static final String CAPABILITY = "fitness-score-correction-v1";
    private static final String ISSUER = "xiangshao-device-grant";
    /**
     * Fixed device id filled into descriptor and proof objects whose own device id is not under
     * test: the issuer key check and the signature shape check.
     */
    private static final String TEST_DEVICE_ID =
            "00000000-0000-4000-8000-000000000001";
    /**
     * Fixed nonce for the proof object built in proofShape; only that object's signature field
     * comes from the envelope.
     */
    private static final String TEST_NONCE =
            "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
    /**
     * 24 hours: expiresAt - issuedAt of 86_400_000 ms is accepted, 86_400_001 ms is rejected.
     */
    private static final long MAX_LIFETIME_MS = 24L * 60L * 60L * 1000L;
    /**
     * Two minutes: issuedAt may lie up to 120_000 ms after nowMs, allowing for clock drift.
     */
    private static final long CLOCK_SKEW_TOLERANCE_MS = 2L * 60L * 1000L;

    private DeviceGrantVerifier() {
    }

    /**
     * Returns true only when the envelope carries a grant that is signed by the issuer key pinned
     * under its keyId, matches expected, and is valid at nowMs in epoch milliseconds. A null
     * envelope, expected or key map, a missing field or a malformed value ends in false rather
     * than an exception.
     */
    public static boolean verify(
            JSONObject envelope,
            Map<String, String> trustedIssuerKeys,
            JSONObject expected,
            long nowMs
    ) {
        try {
            // Each exact call throws on extra or missing keys, so unknown fields cannot ride
            // inside a signed payload.
            exact(envelope, "payload", "keyId", "algorithm", "signature");
            exact(
                    expected,
                    "accountId",
                    "workspaceId",
                    "sourceDeviceId",
                    "targetDeviceId",
                    "sourcePublicKeySpki",
                    "targetPublicKeySpki",
                    "capability"
            );
            JSONObject p = envelope.getJSONObject("payload");
            exact(
                    p,
                    "version",
                    "grantId",
                    "issuer",
                    "accountId",
                    "workspaceId",
                    "sourceDeviceId",
                    "targetDeviceId",
                    "sourcePublicKeySpki",
                    "targetPublicKeySpki",
                    "capabilities",
                    "approvalRequestId",
                    "issuedAt",
                    "expiresAt"
            );
            // instanceof runs before getString because org.json's getString converts non-strings
            // to text; without it, a numeric keyId could pass the pattern.
            if (!(envelope.get("algorithm") instanceof String)
                    || !ALGORITHM.equals(envelope.getString("algorithm"))
                    || !(envelope.get("keyId") instanceof String)
                    || !envelope.getString("keyId").matches("^[A-Za-z0-9_-]{1,64}$")
                    || !(envelope.get("signature") instanceof String)) {
                return false;
            }
            JSONArray capabilities = p.getJSONArray("capabilities");
            // Exactly one capability is allowed, and source and target must be different device
            // UUIDs. nowMs must be within the safe-integer range, so adding the skew tolerance
            // below cannot overflow.
            if (capabilities.length() != 1
                    || !(capabilities.get(0) instanceof String)
                    || !CAPABILITY.equals(capabilities.getString(0))
                    || !number(p, "version", 1)
                    || !uuid(p, "grantId")
                    || !opaque(p, "accountId")
                    || !opaque(p, "workspaceId")
                    || !uuid(p, "sourceDeviceId")
                    || !uuid(p, "targetDeviceId")
                    || p.getString("sourceDeviceId")
                    .equals(p.getString("targetDeviceId"))
                    || !uuid(p, "approvalRequestId")
                    || !number(p, "issuedAt")
                    || !number(p, "expiresAt")
                    || nowMs < 0L
                    || !safe(nowMs)) {
                return false;
            }
            // getLong is exact here because number() already confirmed integral values within 0 to
            // 2^53 - 1.
            long issuedAt = p.getLong("issuedAt");
            long expiresAt = p.getLong("expiresAt");
            // With nowMs = 1_000_000, issuedAt 1_120_000 passes but 1_120_001 fails. expiresAt
            // 1_000_000 fails because expiry is exclusive.
            if (issuedAt < 0L
                    || expiresAt < 0L
                    || issuedAt > nowMs + CLOCK_SKEW_TOLERANCE_MS
                    || nowMs >= expiresAt
                    || expiresAt <= issuedAt
                    || expiresAt - issuedAt > MAX_LIFETIME_MS
                    || !(p.get("issuer") instanceof String)
                    || !ISSUER.equals(p.getString("issuer"))
                    || !strings(
                    p,
                    "sourcePublicKeySpki",
                    "targetPublicKeySpki"
            )
                    || !strings(
                    expected,
                    "accountId",
                    "workspaceId",
                    "sourceDeviceId",
                    "targetDeviceId",
                    "sourcePublicKeySpki",
                    "targetPublicKeySpki",
                    "capability"
            )) {
                return false;
            }
            String sourceKey = p.getString("sourcePublicKeySpki");
            String targetKey = p.getString("targetPublicKeySpki");
            // Each device id is bound to its public key through a version-1 descriptor check. The
            // signature string must also pass the proof shape check before any cryptography runs.
            if (!key(p.getString("sourceDeviceId"), sourceKey)
                    || !key(p.getString("targetDeviceId"), targetKey)
                    || !DeviceSigningIdentity.isValidProofShape(
                    proofShape(envelope.getString("signature"))
            )) {
                return false;
            }
            // All comparisons are exact string equality. expected's capability is checked against
            // the constant, which the payload's single entry already equals.
            if (!expected.getString("accountId").equals(p.getString("accountId"))
                    || !expected.getString("workspaceId")
                    .equals(p.getString("workspaceId"))
                    || !expected.getString("sourceDeviceId")
                    .equals(p.getString("sourceDeviceId"))
                    || !expected.getString("targetDeviceId")
                    .equals(p.getString("targetDeviceId"))
                    || !expected.getString("sourcePublicKeySpki").equals(sourceKey)
                    || !expected.getString("targetPublicKeySpki").equals(targetKey)
                    || !CAPABILITY.equals(expected.getString("capability"))) {
                return false;
            }
            // A null map yields no key and so false. The lookup happens only after every cheaper
            // check has passed.
            String pinnedIssuerKey = trustedIssuerKeys instanceof Map
                    ? trustedIssuerKeys.get(envelope.getString("keyId"))
                    : null;
            if (pinnedIssuerKey == null) return false;
            // decodeIssuerKey throws on a malformed pinned key, and the catch turns that into
            // false.
            PublicKey issuerKey = decodeIssuerKey(
                    pinnedIssuerKey
            );
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(issuerKey);
            // The fixed prefix and newline are signed together with the canonical payload, so the
            // issuer must produce exactly these UTF-8 bytes for verification to succeed.
            verifier.update(
                    ("xiangshao/device-grant/v1\n" + canonical(p))
                            .getBytes(StandardCharsets.UTF_8)
            );
            // SHA256withECDSA expects the DER encoding that ALGORITHM names; decode rejects
            // non-canonical base64url by returning null.
            byte[] signature = decode(envelope.getString("signature"));
            return signature != null && verifier.verify(signature);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * For version 1, the values 1, 1L and 1.0 all pass; 1.5 fails the safe check.
     */
    private static boolean number(
            JSONObject object,
            String name,
            long value
    ) throws JSONException {
        Object raw = object.get(name);
        if (!(raw instanceof Number)) return false;
        Number number = (Number) raw;
        return safe(number) && number.longValue() == value;
    }

    private static boolean number(JSONObject object, String name)
            throws JSONException {
        Object raw = object.get(name);
        return raw instanceof Number && safe((Number) raw);
    }

    /**
     * Rejects NaN, infinities, negatives, anything above 2^53 - 1, and fractions, since a
     * fractional double differs from its truncated longValue: 3.7 becomes 3 and fails.
     */
    private static boolean safe(Number number) {
        double value = number.doubleValue();
        return Double.isFinite(value)
                && value >= 0
                && value <= 9_007_199_254_740_991d
                && value == (double) number.longValue();
    }

    /**
     * Accepts 1 to 64 letters, digits, underscores or hyphens; instanceof stops a number from
     * being converted and accepted.
     */
    private static boolean opaque(JSONObject object, String name)
            throws JSONException {
        return object.get(name) instanceof String
                && object.getString(name)
                .matches("^[A-Za-z0-9_-]{1,64}$");
    }

    /**
     * Accepts only lowercase version-4 UUIDs whose variant nibble is 8, 9, a or b; uppercase ids
     * fail.
     */
    private static boolean uuid(JSONObject object, String name)
            throws JSONException {
        return object.get(name) instanceof String
                && object.getString(name)
                .matches(
                        "^[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}"
                                + "-[89ab][0-9a-f]{3}-[0-9a-f]{12}$"
                );
    }

    /**
     * Wraps the key in a version-1 descriptor for DeviceSigningIdentity.isValidDescriptor; a
     * JSONException from put becomes false.
     */
    private static boolean key(String deviceId, String publicKey) {
        try {
            return DeviceSigningIdentity.isValidDescriptor(
                    new JSONObject()
                            .put("version", 1)
                            .put("deviceId", deviceId)
                            .put("algorithm", ALGORITHM)
                            .put("publicKeySpki", publicKey)
            );
        } catch (JSONException error) {
            return false;
        }
    }

    /**
     * Only the signature comes from the caller; the other fields are fixed, so isValidProofShape
     * judges the signature's format.
     */
    private static JSONObject proofShape(String signature)
            throws JSONException {
        return new JSONObject()
                .put("version", 1)
                .put("deviceId", TEST_DEVICE_ID)
                .put("algorithm", ALGORITHM)
                .put("nonce", TEST_NONCE)
                .put("signature", signature);
    }

    /**
     * Requires canonical base64url and the same descriptor check as device keys before parsing the
     * bytes as an X.509 EC public key.
     */
    private static PublicKey decodeIssuerKey(String publicKey)
            throws Exception {
        byte[] encoded = decode(publicKey);
        if (encoded == null) throw new IllegalArgumentException();
        if (!key(TEST_DEVICE_ID, publicKey)) {
            throw new IllegalArgumentException();
        }
        return KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(encoded)
        );
    }

    /**
     * Decodes unpadded URL-safe base64, but returns null unless re-encoding yields the exact
     * input, so padded or other non-canonical spellings are refused.
     */
    private static byte[] decode(String value) {
        try {
            byte[] bytes = Base64.decode(
                    value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            return value.equals(
                    Base64.encodeToString(
                            bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)
            )
                    ? bytes
                    : null;
        } catch (IllegalArgumentException error) {
            return null;
        }
    }

    /**
     * Requires exactly the named keys, by equal count plus presence of each name; a null object
     * fails the same way.
     */
    private static void exact(JSONObject object, String... names)
            throws JSONException {
        if (object == null || object.length() != names.length) {
            throw new JSONException("shape");
        }
        for (String name : names) if (!object.has(name)) {
            throw new JSONException("shape");
        }
    }

    /**
     * A missing key makes object.get throw rather than return false; callers run exact first.
     */
    private static boolean strings(JSONObject object, String... names)
            throws JSONException {
        for (String name : names) {
            if (!(object.get(name) instanceof String)) return false;
        }
        return true;
    }

    /**
     * Builds the signed text: object keys sorted in String order, no whitespace, array order kept,
     * strings quoted by JSONObject.quote. For example {"b":1,"a":"x"} becomes {"a":"x","b":1}.
     */
    public static String canonical(Object value) throws JSONException {
        if (value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> i = object.keys(); i.hasNext(); ) {
                keys.add(i.next());
            }
            Collections.sort(keys);
            StringBuilder result = new StringBuilder("{");
            for (String key : keys) {
                // A length above 1 means an entry already follows the opening brace, so a comma is
                // needed.
                if (result.length() > 1) result.append(',');
                result.append(JSONObject.quote(key)).append(':')
                        .append(canonical(object.get(key)));
            }
            return result.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder result = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) result.append(',');
                result.append(canonical(array.get(i)));
            }
            return result.append(']').toString();
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        // Remaining values are cast to Number; a Boolean would throw ClassCastException, which
        // verify turns into false.
        return JSONObject.numberToString((Number) value);
    }

    /**
     * Same bound as the Number overload, applied to the raw nowMs argument.
     */
    private static boolean safe(long value) {
        return value >= 0 && value <= 9_007_199_254_740_991L;
    }
}
