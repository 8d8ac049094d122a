/*
 * Checks subst, which copies infile to outfile with each patt=val replacement applied. It runs
 * once in-process and twice in a child JVM, so that a hang can be timed out and the exit status
 * and usage text can be read.
 */
package elrovex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.ChildJvm;

class substTest {
    @TempDir Path dir;

    @Test
    void replacesEveryPatternInOrder() throws Exception {
        Path in = Files.write(dir.resolve("in.txt"), List.of("host=@HOST@ port=@PORT@", "url=http://@HOST@:@PORT@/"));
        Path out = dir.resolve("out.txt");

        // Pairs apply in argument order to the whole text. @PORT@ first becomes @P@, which the
        // later pair turns into a=b. Only the first = splits a pair, and the argument without =
        // leaves the output unchanged.
        subst.main(new String[] {in.toString(), out.toString(), "@HOST@=127.0.0.1", "@PORT@=@P@", "@P@=a=b", "ignored"});

        assertEquals(List.of("host=127.0.0.1 port=a=b", "url=http://127.0.0.1:a=b/"), Files.readAllLines(out));
    }

    @Test
    void valueHoldingItsPatternAndEmptyPatternEnd() throws Exception {
        Files.write(dir.resolve("in.txt"), List.of("a@X@b@X@"));
        // A value that contains its own pattern must not be replaced again, and an empty pattern
        // must not hang the run. The output goes to log.txt.
        Process p = ChildJvm.start(dir, dir.resolve("log.txt"), "elrovex.subst", "in.txt", "out.txt", "@X@=[@X@]", "=y");
        boolean ended = p.waitFor(20, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended, "subst did not end");
        assertEquals(List.of("a[@X@]b[@X@]"), Files.readAllLines(dir.resolve("out.txt")));
    }

    @Test
    void missingArgumentGivesUsage() throws Exception {
        ChildJvm.Result r = ChildJvm.run(dir, "elrovex.subst", "in.txt", "out.txt");
        // With only infile and outfile given, subst exits with status 1 and prints its usage.
        assertEquals(1, r.status());
        assertTrue(r.out().startsWith("usage: infile outfile patt=val [patt=val].."), r.out());
    }
}
