/*
 * Sends CommerceSession's requests to the same origin as AccountTransport: POST
 * {origin}/api/commerce/{endpoint} with the request as JSON, the "token" field also sent as the
 * X-App-Session header, and returns the data object of a {"success": true, "data": {...}}
 * envelope. A failure becomes the CommerceSession.Failure that the session reads: the server's
 * code and the HTTP status, or COMMERCE_NETWORK_ERROR / RESPONSE_INVALID with status 0.
 */
package top.weldeza.xiangshao.commerce;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import top.weldeza.xiangshao.account.AccountTransport;

final class CommerceTransport implements CommerceSession.Transport {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .followRedirects(false).retryOnConnectionFailure(false)
            .callTimeout(10_000, TimeUnit.MILLISECONDS).build();
    private final String origin = AccountTransport.origin();

    @Override
    public JSONObject request(String endpoint, JSONObject body) throws Exception {
        if (!endpoint.matches("[A-Za-z]{1,32}")) throw new CommerceSession.Failure("INPUT_INVALID", 0);
        Request.Builder builder = new Request.Builder().url(origin + "/api/commerce/" + endpoint)
                .header("Accept", "application/json")
                .post(RequestBody.create(body.toString(), JSON));
        if (body.has("token")) builder.header("X-App-Session", body.getString("token"));
        try (Response response = CLIENT.newCall(builder.build()).execute()) {
            JSONObject envelope = new JSONObject(response.body() == null ? "" : response.body().string());
            if (!response.isSuccessful()) {
                String code = envelope.optString("code");
                throw new CommerceSession.Failure(code.matches("[A-Z_]{1,64}") ? code : "COMMERCE_UNAVAILABLE",
                        response.code());
            }
            if (!Boolean.TRUE.equals(envelope.opt("success")) || !(envelope.opt("data") instanceof JSONObject)) {
                throw new CommerceSession.Failure("RESPONSE_INVALID", 0);
            }
            return envelope.getJSONObject("data");
        } catch (JSONException e) {
            throw new CommerceSession.Failure("RESPONSE_INVALID", 0);
        } catch (IOException e) {
            throw new CommerceSession.Failure("COMMERCE_NETWORK_ERROR", 0);
        }
    }
}
