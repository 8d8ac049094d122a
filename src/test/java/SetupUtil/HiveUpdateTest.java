/*
 * Runs HiveUpdate in a child JVM inside a working directory. That directory holds an
 * snmp.credentials store and an elrovex.properties file naming a fresh test database. The test
 * checks that read communities found in the database's properties table are appended to the store
 * when it lacks them, and that the existing line is kept unchanged.
 */
package SetupUtil;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import IvUtil.DatabaseConnection;
import testutil.ChildJvm;
import testutil.TestDb;

class HiveUpdateTest {
    @AfterEach
    void reset() {
        System.clearProperty("db.name");
    }

    @Test
    void addsTheDatabasesCommunitiesTheStoreLacks(@TempDir Path dir) throws Exception {
        String db = TestDb.fresh("mib_hive");
        try (Connection con = DatabaseConnection.openLocalConnection(); Statement s = con.createStatement()) {
            // the schema's System row holds "public"; device 12 has its own community, 13 rotates
            s.executeUpdate("insert into properties (reftype,refid,refname,name,value) values"
                    + " ('Desc',12,'SNMP','readCommunity','plant7'),('Desc',13,'SNMP','readCommunity','@')");
        }
        // The fields are tab-separated. The store already holds "public", so the System row of the
        // schema adds no line.
        String kept = "public\t1\tpublic\t\t0\t\t0\t\t0\t1";
        Files.writeString(dir.resolve("snmp.credentials"), kept);
        Files.writeString(dir.resolve("elrovex.properties"), "db.name=" + db + "\n");

        ChildJvm.Result r = ChildJvm.run(dir, "SetupUtil.HiveUpdate");
        assertEquals(0, r.status(), r.out());
        assertTrue(r.out().contains("Hive Updated"), r.out());
        // Only plant7 is appended: "public" is already present and "@" (device 13) gives no line.
        // The new entry's second field is 2, following the existing line's 1.
        assertEquals(List.of(kept, "plant7\t2\tplant7\t\t0\t\t0\t\t1\t0"),
                Files.readAllLines(dir.resolve("snmp.credentials")));
    }
}
