package top.weldeza.xiangshao.transfer;

import java.util.List;

import top.weldeza.xiangshao.account.TransferAccess;
import top.weldeza.xiangshao.device.DeviceSigningIdentity;

/**
 * Sends the batches still pending for one grant to its computer, after a restart or from the
 * transfer centre. Returns null when
 * nothing is left, or the notice to show when a batch must first be checked on the transfer page;
 * a computer that can't be found or refuses throws (a refusal before not found), and the queue
 * stays as it is.
 */
public final class TransferPendingResume {
    private TransferPendingResume() {
    }

    public static String run(TransferOutbox outbox, TransferAccess access,
                             DeviceSigningIdentity identity) throws Exception {
        return run(outbox, access, identity, TransferDiscovery.find(access));
    }

    /** The same, trying the computer at each of endpoints in turn. */
    static String run(TransferOutbox outbox, TransferAccess access, DeviceSigningIdentity identity,
                      List<String> endpoints) throws Exception {
        List<TransferOutbox.PendingBatch> pending = outbox.pending();
        if (pending.isEmpty()) return null;
        for (TransferOutbox.PendingBatch batch : pending) {
            if (batch.needsRecheck) return "有记录需要先在电脑连接中核对，未自动续传。本机记录已保留。";
        }
        Exception failure = new Exception("TRANSFER_DESKTOP_NOT_FOUND");
        for (String endpoint : endpoints) {
            access.check();
            StudentTransferClient client = new StudentTransferClient(identity, access, endpoint);
            StudentTransferClient.Session session;
            try {
                session = client.handshake();
            } catch (Exception unreachable) {
                if (String.valueOf(unreachable.getMessage()).startsWith("TRANSFER_DESKTOP_REFUSED")) failure = unreachable;
                continue;
            }
            for (TransferOutbox.PendingBatch batch : pending) {
                outbox.markDelivered(batch.batchId, client.sendBatch(session, batch));
            }
            return null;
        }
        throw failure;
    }
}
