/*
 * Seals a transfer store's bytes with AES-GCM under an AndroidKeyStore key of this app; the grant
 * binding of the access is the associated data, so a file opens only under the grant that wrote it.
 */
package top.weldeza.xiangshao.transfer;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import top.weldeza.xiangshao.account.AccountVault;
import top.weldeza.xiangshao.account.TransferAccess;

final class SecureQueueCodec implements TransferOutbox.Codec {
    private static final int IV_BYTES = 12;
    private final String alias;
    private final TransferAccess access;

    SecureQueueCodec(String packageName, TransferAccess access) {
        this.alias = packageName + ".transfer-queue";
        this.access = access;
    }

    @Override public byte[] encode(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(access.binding());
        byte[] body = cipher.doFinal(plain);
        return ByteBuffer.allocate(IV_BYTES + body.length).put(cipher.getIV()).put(body).array();
    }

    @Override public byte[] decode(byte[] sealed) throws Exception {
        if (sealed.length <= IV_BYTES) throw new TransferOutbox.OutboxException("OUTBOX_INVALID");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOf(sealed, IV_BYTES)));
        cipher.updateAAD(access.binding());
        return cipher.doFinal(sealed, IV_BYTES, sealed.length - IV_BYTES);
    }

    private SecretKey key() throws Exception {
        return AccountVault.secretKey(alias);
    }
}
