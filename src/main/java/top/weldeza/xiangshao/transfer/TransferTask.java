/*
 * The task a batch of records belongs to: the class session and the rule it is scored by, taken
 * from a computer's manifest. Two tasks are the same when both fields match.
 */
package top.weldeza.xiangshao.transfer;

import org.json.JSONObject;

final class TransferTask {
    private TransferTask() { }

    static JSONObject fromManifest(JSONObject manifest) throws Exception {
        if (manifest == null) throw new Exception("TRANSFER_TASK_INVALID");
        JSONObject task = new JSONObject()
                .put("classSessionId", manifest.opt("classSessionId"))
                .put("ruleRef", manifest.opt("ruleRef"));
        validate(task);
        return task;
    }

    static void validate(JSONObject task) throws Exception {
        if (task == null || task.length() != 2
                || !(task.opt("classSessionId") instanceof String)
                || !(task.opt("ruleRef") instanceof String)
                || task.getString("classSessionId").isEmpty()
                || task.getString("ruleRef").isEmpty()) throw new Exception("TRANSFER_TASK_INVALID");
    }

    static boolean same(JSONObject first, JSONObject second) throws Exception {
        validate(first);
        validate(second);
        return first.getString("classSessionId").equals(second.getString("classSessionId"))
                && first.getString("ruleRef").equals(second.getString("ruleRef"));
    }
}
