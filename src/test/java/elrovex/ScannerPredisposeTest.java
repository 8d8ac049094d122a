/*
 * Writes predispose.txt into a temporary working folder and seeds three devices. It then checks
 * that building a Scanner and flushing stores SNMP.suppress properties from the file. An IP entry
 * beats a MAC entry for the same device. Deleting the file and refreshing properties must leave no
 * overrides.
 */
package elrovex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import IvUtil.DatabaseConnection;
import IvUtil.Predispose;
import testutil.TestDb;

/** predispose.txt as the first scanner start applies it to the devices already in the database. */
class ScannerPredisposeTest {
    @Test
    void firstStartAppliesPredisposeByIpBeforeMac(@TempDir Path dir) throws Exception {
        String userDir = System.getProperty("user.dir");
        Scanner scanner = null;
        try {
            TestDb.fresh("dbt_predisp");
            // user.dir points at the temporary folder before the Scanner is built, which is where
            // the test expects the file to be found. The finally block restores it.
            System.setProperty("user.dir", dir.toString());
            Files.writeString(dir.resolve("predispose.txt"), "# address  SNMP.suppress\n10.1.1.5 1\n"
                    + "02:00:00:00:00:06\t2\n02:00:00:00:00:05 2   # the IP entry wins\n");
            Connection con = DatabaseConnection.openNewConnection();
            try (Statement s = con.createStatement()) {
                // devices 10, 20, 30 under the root, each with one pinged interface
                for (int d = 10; d <= 30; d += 10) {
                    // n is 5, 6 and 7 for devices 10, 20 and 30, giving interfaces 10.1.1.n with
                    // MAC 02:00:00:00:00:0n.
                    int n = d / 10 + 4;
                    s.executeUpdate("insert into descriptor (descid,networkid,desctype) values (" + d + ",1,'D'),(" + (d + 1) + ",1,'If')");
                    s.executeUpdate("insert into desclink (linkid,parent,child) values (" + d + ",1," + d + "),(" + (d + 1) + "," + d + "," + (d + 1) + ")");
                    s.executeUpdate("insert into devicedesc (deviceid,descid) values (" + d + "," + d + ")");
                    s.executeUpdate("insert into ifdesc (ifid,descid,ipaddress,macaddress,ifwaspinged) values (" + d + "," + (d + 1)
                            + ",'10.1.1." + n + "','02:00:00:00:00:0" + n + "',1)");
                }
            }
            scanner = new Scanner(false, null, "test", false);
            scanner.flushToSQL();
            Map<Integer, String> suppress = new HashMap<Integer, String>();
            try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery(
                    "select refid,value from properties where reftype='Desc' and refname='SNMP' and name='suppress'")) {
                while (rs.next()) suppress.put(rs.getInt(1), rs.getString(2));
            }
            assertEquals(Map.of(10, "1", 20, "2"), suppress);

            Files.delete(dir.resolve("predispose.txt"));
            // The refresh rereads the folder, where the file no longer exists.
            scanner.refreshProperties();
            assertFalse(Predispose.hasOverrides());
        }
        finally {
            if (scanner != null) scanner.shutdown();
            DatabaseConnection.closeConnection();
            System.setProperty("user.dir", userDir);
            System.clearProperty("db.name");
        }
    }
}
