/*
 * Checks that when a local key responder refuses the key, one licence check takes the poller from
 * an allowed state down to zero allowed nodes and switches demo mode back on.
 */
package elrovex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import testutil.KeyResponder;

class PollTaskLicenceTest {
    @Test
    void refusedKeyAllowsNoNodesAndTurnsDemoModeOn() throws Exception {
        PollTask poller = new PollTask();
        poller.demoMode = false; // as if an earlier check had passed
        try (KeyResponder daemon = new KeyResponder(KeyResponder.refusal("", "", ""))) {
            poller.performIntravuePKNodeCountCheck(false);
        }
        assertEquals(0, poller.nodeCountAllowed);
        assertTrue(poller.demoMode);
    }
}
