package top.weldeza.xiangshao.transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import top.weldeza.xiangshao.account.TransferAccess;

/**
 * Finds the computer of one transfer grant: the endpoints that answered a handshake for the
 * grant's storage id while the app runs, newest first. Nothing is written to storage.
 */
public final class TransferDiscovery {
    private static final Map<String, Set<String>> SEEN = new ConcurrentHashMap<>();

    private TransferDiscovery() {
    }

    public static List<String> find(TransferAccess access) throws Exception {
        Set<String> seen = SEEN.get(access.storageId());
        List<String> found = new ArrayList<>();
        if (seen != null) synchronized (seen) { found.addAll(seen); }
        Collections.reverse(found);
        return found;
    }

    static void remember(String storageId, String endpoint) {
        Set<String> seen = SEEN.computeIfAbsent(storageId, k -> new LinkedHashSet<>());
        synchronized (seen) { seen.remove(endpoint); seen.add(endpoint); }
    }
}
