/*
 * Checks that TransferEndpoint.parse returns accepted addresses unchanged and refuses each listed
 * one with the message TRANSFER_ENDPOINT_INVALID.
 */
package top.weldeza.xiangshao.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TransferEndpointTest {
    @Test
    public void onlyPrivateOrLoopbackHttpAddressesWithAHighPortPass() throws Exception {
        assertEquals("http://192.168.1.20:8080", TransferEndpoint.parse("http://192.168.1.20:8080"));
        assertEquals("http://127.0.0.1:5000", TransferEndpoint.parse("http://127.0.0.1:5000"));
        // Refused cases are a public host, https, port 80, a zero-padded octet, a trailing path,
        // 172.32 outside the private block, and a leading space.
        for (String refused : new String[] {"http://8.8.8.8:8080", "https://192.168.1.20:8080",
                "http://192.168.1.20:80", "http://192.168.01.20:8080", "http://192.168.1.20:8080/x",
                "http://172.32.0.1:8080", " http://10.0.0.1:8080"}) {
            try {
                TransferEndpoint.parse(refused);
                // fail throws an AssertionError, which is not an Exception, so the catch below
                // does not swallow it.
                fail(refused);
            } catch (Exception expected) {
                assertEquals("TRANSFER_ENDPOINT_INVALID", expected.getMessage());
            }
        }
    }
}
