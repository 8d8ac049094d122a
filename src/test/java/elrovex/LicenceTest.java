/*
 * Checks that the licence checks refuse unsigned or mismatched data: a site licence whose sig does
 * not match, registration files that leave the service in demo mode, and evaluation dates without
 * a valid signature. Two tests start the dataserver service in its own JVM on a fresh database and
 * read its output file. One expects the poller to stop on an altered evaluation date, and the
 * other expects it to keep running when no evaluation lines are given.
 */
package elrovex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import IvUtil.Utils;
import testutil.ChildJvm;
import testutil.TestDb;

/** Each licence check refuses what it must. No test here makes a valid key. */
class LicenceTest {
    static final String HEX = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08";

    /**
     * The evaluation tests set these properties in this JVM, so they are cleared after each test.
     */
    @AfterEach
    void reset() {
        System.clearProperty("db.name");
        System.clearProperty("site.license.expires");
        System.clearProperty("site.license.sig");
    }

    @Test
    void siteLicenceWithoutMatchingSigIsRefused() throws Exception {
        String lic = "<elrovex><sitelicense sig='" + HEX + "' val='7'><line c='Plant 1'/></sitelicense></elrovex>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(lic.getBytes()));
        assertFalse(PollTask.validSiteLicense(doc));
    }

    @Test
    void regnKeyEmptyMissingOrNotForThisMachineMeansDemoMode(@TempDir Path dir) throws Exception {
        Path regn = dir.resolve("ivserverregn.xml");
        for (String file : new String[] {"<ivserverregn regnKey='" + HEX + "'/>", "<ivserverregn regnKey=''/>", "<ivserverregn/>"}) {
            Files.writeString(regn, file);
            // checkRegnFile returns true for a key for another machine, for an empty key and for
            // no key, which the test treats as demo mode.
            assertTrue(new PollTask().checkRegnFile(regn.toString()), file);
        }
    }

    @Test
    void evaluationDateCountsOnlyWhenSigned() {
        System.setProperty("site.license.expires", "2999-12-31");
        assertTrue(Utils.evalLicenseDaysLeft() < 0, "unsigned");
        System.setProperty("site.license.sig", HEX);
        System.clearProperty("site.license.expires");
        assertTrue(Utils.evalLicenseDaysLeft() < 0, "signature without date");
    }

    /** Starts the service in its own JVM in dir, on a fresh database, with its output in dir/out.txt. */
    static Process startService(Path dir, String props) throws Exception {
        // TestDb.fresh returns the name of the database it created, which the child reads from
        // db.name, and the Modbus and trap mailer services are switched off.
        props += "db.name=" + TestDb.fresh("dbt_lic") + "\nmodbus.service=false\ntrapmailer.service=false\ndebug.var=1\n";
        // Database connection properties set for this JVM are copied so the child reaches the same
        // server.
        for (String k : new String[] {"host", "port", "user", "password"}) {
            if (System.getProperty("db." + k) != null) props += "db." + k + "=" + System.getProperty("db." + k) + "\n";
        }
        Files.writeString(dir.resolve("elrovex.properties"), props);
        Files.writeString(dir.resolve("elrovex.xml"), "<elrovex/>");
        return ChildJvm.start(dir, dir.resolve("out.txt"), "elrovex.dataserver");
    }

    @Test
    void alteredEvaluationDateStopsThePoller(@TempDir Path dir) throws Exception {
        Process p = startService(dir, "site.license.expires=2999-12-31\nsite.license.sig=" + HEX + "\n");
        try {
            // The child must end by itself within 90 seconds with status 0, having logged why it
            // stopped.
            assertTrue(p.waitFor(90, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
            assertTrue(Files.readString(dir.resolve("out.txt")).contains("scanner aborting because evaluation time limit expired"));
        }
        finally {
            p.destroyForcibly();
        }
    }

    @Test
    void withoutEvaluationLinesThePollerRuns(@TempDir Path dir) throws Exception {
        Process p = startService(dir, "");
        try {
            String out = "";
            // Logged only when the stop latch (PollTask.run) stayed closed through a pass.
            for (int i = 0; i < 450 && !out.contains("DatabaseConnection.closeConnectionIfDatabaseBeingRestored() start"); i++) {
                assertTrue(p.isAlive(), out);
                Thread.sleep(200);
                out = Files.readString(dir.resolve("out.txt"));
            }
            assertTrue(p.isAlive(), out);
            assertFalse(out.contains("evaluation time limit expired"), out);
        }
        finally {
            p.destroyForcibly();
        }
    }
}
