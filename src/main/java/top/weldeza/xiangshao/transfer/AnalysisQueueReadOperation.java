package top.weldeza.xiangshao.transfer;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import top.weldeza.xiangshao.account.TransferAccess;

/**
 * One analysis read of the records queued for a computer: read lists the pending and delivered
 * batches of its outbox, deliver hands the document on while the access still holds, close ends
 * the read's own fork of the access.
 */
public final class AnalysisQueueReadOperation implements AutoCloseable {
    private final Context context;
    private final TransferAccess access;

    public AnalysisQueueReadOperation(Context context, TransferAccess access) throws Exception {
        this.context = context;
        this.access = access.fork();
    }

    public JSONObject read() throws Exception {
        TransferOutbox outbox = TransferOutbox.open(context, access);
        return new JSONObject().put("pending", batches(outbox.pending()))
                .put("delivered", batches(outbox.delivered()));
    }

    private static JSONArray batches(List<TransferOutbox.PendingBatch> list)
            throws Exception {
        JSONArray out = new JSONArray();
        for (TransferOutbox.PendingBatch batch : list) {
            out.put(new JSONObject().put("batchId", batch.batchId).put("task", batch.task)
                    .put("records", batch.records));
        }
        return out;
    }

    public void deliver(JSONObject document, TransferAccess.Action action) throws Exception {
        access.runAuthorized(action);
    }

    @Override public void close() { access.close(); }
}
