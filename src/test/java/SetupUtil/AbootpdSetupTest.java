/*
 * Runs AbootpdSetup.main on an original, a reference and a result XML file in a temporary
 * directory, then checks the merged output. Settings come from the reference file, the original's
 * iprange elements take the place of the reference's, and the original's targets follow the
 * reference's own. A third test runs the tool in a child JVM with the original file missing. It
 * expects exit status 1, the usage text and no result file.
 */
package SetupUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.ChildJvm;

class AbootpdSetupTest {
    @TempDir Path dir;

    @Test
    void carriesRangesAndTargetsIntoNewFile() throws Exception {
        // The original's settings port="67" does not appear in the expected output, so only its
        // ranges and targets are carried over.
        Path orig = Files.writeString(dir.resolve("orig.xml"), "<?xml version=\"1.0\"?>\n<abootpd>\n"
                + " <settings port=\"67\"/>\n <iprange start=\"192.168.5.10\"/>\n <iprange start=\"192.168.6.10\"/>\n"
                + " <target mac=\"00:11:22:33:44:55\"/>\n</abootpd>\n");
        Path ref = Files.writeString(dir.resolve("ref.xml"), "<?xml version=\"1.0\"?>\n<abootpd>\n"
                + " <settings retries=\"3\"/>\n <iprange start=\"10.0.0.1\"/>\n <target mac=\"aa:bb:cc:dd:ee:ff\"/>\n</abootpd>\n");
        Path result = dir.resolve("result.xml");

        AbootpdSetup.main(new String[] {orig.toString(), ref.toString(), result.toString()});

        // The old ranges take the place of the new file's range; targets are added after its own.
        String out = Files.readString(result);
        // endsWith skips the head of the output, whose XML declaration is not checked. The closing
        // tag comes out indented by one space.
        assertTrue(out.endsWith("<abootpd>\n <settings retries=\"3\"/>\n"
                + " <iprange start=\"192.168.5.10\"/>\n <iprange start=\"192.168.6.10\"/>\n"
                + " <target mac=\"aa:bb:cc:dd:ee:ff\"/>\n <target mac=\"00:11:22:33:44:55\"/>\n </abootpd>"), out);
    }

    @Test
    void replacesRangeThatEndsItsParent() throws Exception {
        Path orig = Files.writeString(dir.resolve("orig.xml"), "<abootpd>\n <iprange start=\"192.168.5.10\"/>\n</abootpd>\n");
        // Here the reference's only iprange is directly followed by the closing tag on the same
        // line. The expected output still has the replaced range and the closing tag on separate
        // lines.
        Path ref = Files.writeString(dir.resolve("ref.xml"), "<abootpd>\n <settings retries=\"3\"/>\n <iprange start=\"10.0.0.1\"/></abootpd>\n");
        Path result = dir.resolve("result.xml");

        AbootpdSetup.main(new String[] {orig.toString(), ref.toString(), result.toString()});

        String out = Files.readString(result);
        assertTrue(out.endsWith("<abootpd>\n <settings retries=\"3\"/>\n <iprange start=\"192.168.5.10\"/>\n </abootpd>"), out);
    }

    @Test
    void missingFileGivesUsage() throws Exception {
        Files.writeString(dir.resolve("ref.xml"), "<abootpd/>");
        // A child JVM lets the test read the exit status without ending its own JVM. Only ref.xml
        // exists, so orig.xml is missing.
        ChildJvm.Result r = ChildJvm.run(dir, "SetupUtil.AbootpdSetup", "orig.xml", "ref.xml", "result.xml");
        assertEquals(1, r.status());
        assertTrue(r.out().contains("usage: AbootpdSetup origFile refFile resultFile"), r.out());
        assertFalse(Files.exists(dir.resolve("result.xml")));
    }
}
