package elrovex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import testutil.KeyResponder;

class PollTaskLicenceTest {
    @AfterEach
    void noDaemon() {
        System.clearProperty("ping.daemon");
    }

    @Test
    void refusedKeyAllowsNoNodesAndTurnsDemoModeOn() throws Exception {
        PollTask poller = new PollTask();
        poller.demoMode = false; // as if an earlier check had passed
        try (KeyResponder daemon = new KeyResponder(KeyResponder.reply(0, "", "", ""))) {
            poller.performIntravuePKNodeCountCheck(false);
        }
        assertEquals(0, poller.nodeCountAllowed);
        assertTrue(poller.demoMode);
    }
}
