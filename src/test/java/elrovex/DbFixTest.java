/*
 * Runs DbFix.main on a fresh database holding a device linked under a descriptor that does not
 * exist. It checks that the device is moved under the interface whose address is 'Unresolved' in
 * the same network, with its port fields updated. A second run adds a link cycle below the root
 * and shows the search still finishes.
 */
package elrovex;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import IvUtil.DatabaseConnection;
import testutil.TestDb;

class DbFixTest {
    @AfterEach
    void reset() {
        System.clearProperty("db.name");
    }

    @Test
    void orphanDeviceMovesUnderItsNetworksUnresolvedInterfaceAlsoPastALinkCycle() throws Exception {
        TestDb.fresh("dbt_dbfix");
        try (Connection con = DatabaseConnection.openLocalConnection(); Statement s = con.createStatement()) {
            // device 10 with interface 11 'Unresolved' under the root; device 20 hangs under missing 99
            s.executeUpdate("insert into descriptor (descid,networkid,desctype) values (10,1,'D'),(11,1,'If'),(20,1,'D')");
            s.executeUpdate("insert into desclink (linkid,parent,child) values (2,1,10),(3,10,11),(4,99,20)");
            s.executeUpdate("insert into ifdesc (ifid,descid,ipaddress) values (1,11,'Unresolved')");
            // Device 20 starts with parentifport 99 and newparentifport 5; after the fix,
            // parentifport follows the new parent 11 and newparentifport is 0.
            s.executeUpdate("insert into devicedesc (deviceid,descid,parentifport,newparentifport) values (1,10,0,0),(2,20,99,5)");

            DbFix.main(new String[0]);

            ResultSet rs = s.executeQuery("select parent from desclink where child=20");
            assertTrue(rs.next());
            assertEquals(11, rs.getInt(1));
            rs = s.executeQuery("select parentifport,newparentifport from devicedesc where descid=20");
            assertTrue(rs.next());
            assertEquals(11, rs.getInt(1));
            assertEquals(0, rs.getInt(2));
            // Device 10 already hangs under descriptor 1 and must stay there.
            rs = s.executeQuery("select parent from desclink where child=10");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));

            // again with a link cycle below the root (10 -> 11 -> 10): the walk ends
            s.executeUpdate("insert into desclink (linkid,parent,child) values (5,11,10)");
            // Linking device 20 under the missing 99 again makes the second run repeat the move,
            // this time with 10 and 11 linked both ways.
            s.executeUpdate("update desclink set parent=99 where child=20");
            DbFix.main(new String[0]);
            rs = s.executeQuery("select parent from desclink where child=20");
            assertTrue(rs.next());
            assertEquals(11, rs.getInt(1));
        }
    }
}
