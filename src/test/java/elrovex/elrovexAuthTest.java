/*
 * Runs elrovexAuth's main against a local KeyResponder that refuses the product key, then checks
 * that no output file exists afterwards. While open, the responder points ping.daemon at itself.
 */
package elrovex;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.KeyResponder;

class elrovexAuthTest {
    @TempDir Path dir;

    @Test
    void refusedKeyWritesNoOutputFile() throws Exception {
        Path out = dir.resolve("auth.txt");
        try (KeyResponder daemon = new KeyResponder(KeyResponder.refusal("", "", ""))) {
            elrovexAuth.main(new String[] {out.toString(), KeyResponder.IP});
        }
        assertFalse(out.toFile().exists());
    }
}
