package top.weldeza.xiangshao.transfer;

import org.json.JSONObject;

import top.weldeza.xiangshao.account.TransferAccess;
import top.weldeza.xiangshao.device.DeviceSigningIdentity;

/**
 * One analysis read of the snapshot a computer holds: read shakes hands with the computer at the
 * given address and fetches the snapshot (or one entrance snapshot), deliver hands the document on
 * while the access still holds, close ends the read's own fork of the access, which also cancels
 * a request still running.
 */
public final class AnalysisSnapshotReadOperation implements AutoCloseable {
    private final TransferAccess access;
    private final StudentTransferClient client;
    private final String entranceSnapshotKey;

    public AnalysisSnapshotReadOperation(TransferAccess access, DeviceSigningIdentity identity,
                                         String address, String entranceSnapshotKey)
            throws Exception {
        this.access = access.fork();
        try {
            this.client = new StudentTransferClient(identity, this.access, address);
        } catch (Exception invalidAddress) {
            this.access.close();
            throw invalidAddress;
        }
        this.entranceSnapshotKey = entranceSnapshotKey;
    }

    public JSONObject read() throws Exception {
        return client.readSnapshot(client.handshake(), entranceSnapshotKey);
    }

    public void deliver(JSONObject document, TransferAccess.Action action) throws Exception {
        access.runAuthorized(action);
    }

    @Override public void close() { access.close(); }
}
