package SetupUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.ChildJvm;

class PropertiesSetupTest {
    @TempDir Path dir;

    @Test
    void mergesOriginalValuesIntoNewFile() throws Exception {
        Path orig = Files.write(dir.resolve("orig.properties"), List.of(
                "# old", "db.host=10.1.1.1", "site.license.key=abc", "poll.interval=30", "custom.key=keep"));
        Path ref = Files.write(dir.resolve("ref.properties"), List.of(
                "# new", "db.host=127.0.0.1", "poll.interval=60", "new.key=x"));
        Path result = dir.resolve("result.properties");

        PropertiesSetup.main(new String[] {orig.toString(), ref.toString(), result.toString()});

        String bar = "#".repeat(81);
        assertEquals(List.of(bar, "# site license data - do not edit", "site.license.key=abc",
                "# end of site license data", bar,
                "# new", "db.host=10.1.1.1", "poll.interval=30", "new.key=x",
                "", "### values carried from original elrovex.properties", "", "custom.key=keep"),
                Files.readAllLines(result));
    }

    @Test
    void missingArgumentGivesUsage() throws Exception {
        ChildJvm.Result r = ChildJvm.run(dir, "SetupUtil.PropertiesSetup", "orig.properties");
        assertEquals(1, r.status());
        assertTrue(r.out().startsWith("usage: PropertiesSetup origFile refFile resultFile"), r.out());
    }
}
