/*
 * The comparison rule the transfer stores use for receipts and drafts: two JSON values count as the
 * same when their canonical texts (keys sorted, no whitespace) are equal, the form the device
 * grant is signed in.
 */
package top.weldeza.xiangshao.transfer;

import org.json.JSONException;

import top.weldeza.xiangshao.device.DeviceGrantVerifier;

final class TransferReceiptPolicy {
    private TransferReceiptPolicy() { }

    static String canonical(Object value) throws JSONException {
        return DeviceGrantVerifier.canonical(value);
    }
}
