package Util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import testutil.KeyResponder;

class ProductKeyInfoFromPingDaemonTest {
    @AfterEach
    void noDaemon() {
        System.clearProperty("ping.daemon");
    }

    @Test
    void readsTheReplyThenDefaultsWhenNoReplyComes() throws Exception {
        ProductKeyInfoFromPingDaemon pk;
        try (KeyResponder daemon = new KeyResponder(KeyResponder.reply(0x80, "PK-01234", "RG5", "KC"))) {
            pk = new ProductKeyInfoFromPingDaemon();
            byte[] req = daemon.requests.get(0);
            assertEquals(500, req.length);
            assertEquals("daemonRequest", new String(req, 0, 13));
            assertEquals(7, req[13]);
        }
        assertEquals(0x80, pk.verifies);
        assertEquals("PK-01234", pk.productKey);
        assertEquals("RG5", pk.regnCode);
        assertEquals("KC", pk.keyCode);
        assertTrue(pk.expiredSubscription());

        // no daemon reply: nothing of the last answer remains
        try (KeyResponder daemon = new KeyResponder(null)) {
            pk = new ProductKeyInfoFromPingDaemon();
        }
        assertEquals(0xfe, pk.verifies);
        assertEquals("", pk.productKey);
        assertEquals("", pk.regnCode);
        assertEquals("", pk.keyCode);
        assertTrue(pk.expiredSubscription());
    }
}
