/*
 * Checks that ProductKeyInfoFromPingDaemon sends a 500-byte request to a KeyResponder and copies
 * the reply's key fields. A later instance that gets no reply is then checked for fresh defaults.
 */
package Util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import testutil.KeyResponder;

class ProductKeyInfoFromPingDaemonTest {
    @Test
    void readsTheReplyThenDefaultsWhenNoReplyComes() throws Exception {
        ProductKeyInfoFromPingDaemon pk;
        try (KeyResponder daemon = new KeyResponder(KeyResponder.refusal("PK-01234", "RG5", "KC"))) {
            pk = new ProductKeyInfoFromPingDaemon();
            // By the time the constructor returns, its request has already been sent, so the
            // responder holds it.
            byte[] req = daemon.requests.get(0);
            assertEquals(500, req.length);
            assertEquals("daemonRequest", new String(req, 0, 13));
            assertEquals(7, req[13]);
        }
        assertEquals(0, pk.verifies);
        assertEquals("PK-01234", pk.productKey);
        assertEquals("RG5", pk.regnCode);
        assertEquals("KC", pk.keyCode);

        // no daemon reply: nothing of the last answer remains
        try (KeyResponder daemon = new KeyResponder(null)) {
            pk = new ProductKeyInfoFromPingDaemon();
        }
        // When no reply comes, verifies is 0xfe and the key is empty rather than left over from
        // the first instance.
        assertEquals(0xfe, pk.verifies);
        assertEquals("", pk.productKey);
    }
}
