/*
 * Registers this device's signing key with the signed-in teacher's account: it asks the server for
 * a challenge on the device descriptor, signs the challenge's nonce with DeviceSigningIdentity and
 * completes the enrollment with that proof. The server's answer to the completion is returned.
 */
package top.weldeza.xiangshao.account;

import org.json.JSONObject;

import top.weldeza.xiangshao.device.DeviceSigningIdentity;

final class DeviceEnrollment {
    private final DeviceSigningIdentity identity;
    private final AccountTransport transport;

    DeviceEnrollment(DeviceSigningIdentity identity, AccountTransport transport) {
        this.identity = identity;
        this.transport = transport;
    }

    JSONObject enroll(String token, String accountId, String workspaceId, long expiresAt,
                      AccountTransport.Cancellation cancellation) throws Exception {
        JSONObject challenge = transport.execute("deviceChallenge",
                new JSONObject().put("descriptor", identity.getOrCreateDescriptor()), token, cancellation);
        // A missing nonce fails in signChallenge, and a malformed challenge id in the transport's
        // request check, before anything is sent.
        JSONObject proof = identity.signChallenge(challenge.optString("nonce", null));
        return transport.execute("deviceComplete", new JSONObject()
                .put("challengeId", challenge.optString("challengeId", null))
                .put("proof", proof), token, cancellation);
    }
}
