/*
 * Checks account commands and server replies against fixed rules for each action. body takes a
 * command carrying role and action and works out which field names that pair allows. It returns
 * just those fields, with actionName renamed to action, and throws JSONException on any unknown
 * role, action or field rather than dropping it. result builds a success reply for a role and
 * action, copying only listed fields from a source object after checking each field's type, range
 * and pattern. Both methods are static and keep no state.
 */
package top.weldeza.xiangshao.account;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PasswordAccountProtocol {
    /**
     * role and action must both be present. String.matches needs the whole string to match, so
     * "teachers" is rejected.
     */
    static JSONObject body(JSONObject command) throws JSONException {
        String role = command.getString("role");
        String action = command.getString("action");
        if (!role.matches("teacher|parent")) {
            throw new JSONException("role");
        }
        String allowed;
        // Each case fixes the comma-separated field names allowed for this action. addSchool is
        // allowed only for parents and name only for teachers.
        switch (action) {
            case "register":
                allowed = "phone,password,name,code,challengeId,agreementVersion" + (role.equals("parent") ? ",inviteCode" : ",referralCode");
                break;
            case "login":
                allowed = "phone,password";
                break;
            case "recover":
                allowed = "phone,password,code,challengeId,recoveryTicket";
                break;
            case "reset":
            case "bind":
                allowed = "phone,password,code,challengeId";
                break;
            case "code":
                allowed = "phone,purpose,recoveryTicket";
                break;
            case "session":
                allowed = role.equals("parent") ? "schoolId" : "schoolId,actionName,name,inviteCode";
                break;
            case "addSchool":
                if (!role.equals("parent")) {
                    throw new JSONException("role");
                }
                allowed = "inviteCode,name";
                break;
            case "name":
                if (!role.equals("teacher")) {
                    throw new JSONException("role");
                }
                allowed = "name";
                break;
            case "close":
                allowed = "password";
                break;
            case "cancel":
                allowed = "";
                break;
            default:
                throw new JSONException("action");
        }
        // A set lookup keeps the per-key check constant time.
        Set<String> names = new HashSet<>(Arrays.asList(allowed.split(",")));
        JSONObject fields = new JSONObject();
        Iterator<String> keys = command.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = command.get(key);
            // The type and length check runs before role and action are skipped, so those two must
            // also be strings of at most 1024 chars.
            if (!(value instanceof String) || ((String) value).length() > 1024) {
                throw new JSONException("field");
            }
            if (key.equals("role") || key.equals("action")) {
                continue;
            }
            if (!names.contains(key)) {
                throw new JSONException("field");
            }
            // Example: {role:"teacher", action:"session", schoolId:"s1", actionName:"join"} yields
            // {schoolId:"s1", action:"join"}.
            fields.put(key.equals("actionName") ? "action" : key, value);
        }
        return fields;
    }

    static JSONObject result(String role, String action, JSONObject source) throws JSONException {
        // outcome is always success here; failures surface only as thrown exceptions.
        JSONObject result = new JSONObject().put("role", role).put("action", action).put("outcome", "success");
        String[] numericFields = new String[]{"expiresAt", "retryAfterSeconds"};
        for (String field : numericFields) {
            if (source.has(field)) {
                Object value = source.get(field);
                // Only non-negative whole numbers pass. 30 is accepted, while 12.5 fails because
                // its double value differs from its long value 12.
                if (!(value instanceof Number) || ((Number) value).longValue() < 0
                        || ((Number) value).doubleValue() != ((Number) value).longValue()) {
                    throw new JSONException("number");
                }
                result.put(field, value);
            }
        }
        if (source.has("challengeId")) {
            String challenge = source.getString("challengeId");
            // challengeId must be 1 to 128 chars of letters, digits, underscore or hyphen.
            if (!challenge.matches("[A-Za-z0-9_-]{1,128}")) {
                throw new JSONException("challenge");
            }
            result.put("challengeId", challenge);
        }
        // Only the name action carries a name, and it must be a non-empty string of at most 64
        // chars.
        if ("name".equals(action)) {
            if (!(source.opt("name") instanceof String)) {
                throw new JSONException("name");
            }
            String name = source.getString("name");
            if (name.isEmpty() || name.length() > 64) {
                throw new JSONException("name");
            }
            result.put("name", name);
        }
        if (source.has("schools")) {
            JSONArray schools = source.getJSONArray("schools");
            JSONArray copied = new JSONArray();
            // More than 200 schools rejects the whole reply.
            if (schools.length() > 200) {
                throw new JSONException("schools");
            }
            for (int i = 0; i < schools.length(); i++) {
                JSONObject school = schools.getJSONObject(i);
                JSONObject item = new JSONObject();
                // A school without a well-formed schoolId rejects the whole reply. A name or role
                // that is not a string, or is longer than 128 chars, is dropped silently instead.
                String id = school.getString("schoolId");
                if (!id.matches("[A-Za-z0-9_-]{1,64}")) {
                    throw new JSONException("school");
                }
                item.put("schoolId", id);
                for (String field : new String[]{"name", "role"}) {
                    if (school.has(field) && school.opt(field) instanceof String
                            && school.getString(field).length() <= 128) {
                        item.put(field, school.getString(field));
                    }
                }
                copied.put(item);
            }
            result.put("schools", copied);
        }
        return result;
    }
}
