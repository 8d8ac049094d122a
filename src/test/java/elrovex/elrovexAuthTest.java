package elrovex;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.KeyResponder;

class elrovexAuthTest {
    @TempDir Path dir;

    @AfterEach
    void noDaemon() {
        System.clearProperty("ping.daemon");
    }

    @Test
    void refusedKeyWritesNoOutputFile() throws Exception {
        Path out = dir.resolve("auth.txt");
        try (KeyResponder daemon = new KeyResponder(KeyResponder.reply(0, "", "", ""))) {
            elrovexAuth.main(new String[] {out.toString(), KeyResponder.IP});
        }
        assertFalse(out.toFile().exists());
    }
}
