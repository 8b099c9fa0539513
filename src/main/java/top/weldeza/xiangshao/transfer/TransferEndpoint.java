package top.weldeza.xiangshao.transfer;

import java.net.URI;

/** Validates and canonicalizes a private-network or loopback HTTP transfer endpoint. */
public final class TransferEndpoint {
    private TransferEndpoint() {
    }

    public static String parse(String value) throws Exception {
        if (value == null || !value.equals(value.trim()) || value.length() > 64) {
            throw new Exception("TRANSFER_ENDPOINT_INVALID");
        }
        URI uri;
        try {
            uri = new URI(value);
        } catch (Exception e) {
            throw new Exception("TRANSFER_ENDPOINT_INVALID");
        }
        if (!"http".equals(uri.getScheme()) || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || uri.getPort() < 1025 || uri.getPort() > 65535
                || (uri.getRawPath() != null && !uri.getRawPath().isEmpty()) || uri.getRawAuthority() == null) {
            throw new Exception("TRANSFER_ENDPOINT_INVALID");
        }
        String host = uri.getHost();
        if (host == null || !host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
            throw new Exception("TRANSFER_ENDPOINT_INVALID");
        }
        String[] parts = host.split("\\.");
        int[] groups = new int[4];
        for (int index = 0; index < 4; index++) {
            // A lone "0" passes, but "010" is refused.
            if (parts[index].length() > 1 && parts[index].startsWith("0")) {
                throw new Exception("TRANSFER_ENDPOINT_INVALID");
            }
            try {
                groups[index] = Integer.parseInt(parts[index]);
            } catch (Exception e) {
                throw new Exception("TRANSFER_ENDPOINT_INVALID");
            }
            // The regex allows up to three digits, so a value like 999 only fails here.
            if (groups[index] < 0 || groups[index] > 255) {
                throw new Exception("TRANSFER_ENDPOINT_INVALID");
            }
        }
        // && binds tighter than ||, so each range is a separate clause.
        boolean privateLan = groups[0] == 10 || groups[0] == 172 && groups[1] >= 16 && groups[1] <= 31
                || groups[0] == 192 && groups[1] == 168
                || groups[0] == 127 && groups[1] == 0 && groups[2] == 0 && groups[3] == 1;
        if (!privateLan) {
            throw new Exception("TRANSFER_ENDPOINT_INVALID");
        }
        return "http://" + host + ":" + uri.getPort();
    }
}
