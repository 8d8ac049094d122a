/*
 * Exercises the Intravue in-memory model against a fresh database. Rows are seeded with SQL and
 * imported with importFromSQL, then changed through model methods, written back with exportToSQL
 * and read with plain queries. Every test starts from seeded, which opens a new shared connection
 * whose statement is kept in stmt, and close ends that connection after each test. The cases cover
 * renaming and adding records, a refused link cycle, node deletion, the SNMP found and lost lists,
 * rows deleted and added again before one export, and scan results the topology link must skip.
 */
package database;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import IvUtil.DatabaseConnection;
import IvUtil.Ip;
import IvUtil.IpG;
import testutil.TestDb;
import topology.Topology;

class IntravueTest {
    /**
     * Closes the shared connection that seeded opened and clears db.name, so each test starts on
     * its own connection.
     */
    @AfterEach
    void close() {
        DatabaseConnection.closeConnection();
        System.clearProperty("db.name");
    }

    Statement stmt;

    /**
     * Seeds top-parent device 10 with interface 11 at 127.0.0.1, runs the given statements and
     * imports the model as Scanner does at start.
     */
    Intravue seeded(String... sql) throws Exception {
        TestDb.fresh("dbt_model");
        DatabaseConnection.openNewConnection();
        stmt = DatabaseConnection.getOpenStatement();
        // With desctype 'D' and 'If', 10 is the device and 11 its interface, and desclink hangs 10
        // under descriptor 1 and 11 under 10.
        stmt.executeUpdate("insert into descriptor (descid,networkid,type,desctype) values (10,1,4096,'D'),(11,1,6,'If')");
        stmt.executeUpdate("insert into desclink (linkid,parent,child) values (2,1,10),(3,10,11)");
        stmt.executeUpdate("insert into devicedesc (deviceid,descid,level,name) values (1,10,0,'old')");
        stmt.executeUpdate("insert into ifdesc (ifid,descid,ipaddress,netmask,ifwaspinged) values (1,11,'127.0.0.1','255.0.0.0',1)");
        for (String s : sql) stmt.executeUpdate(s);

        Intravue intravue = new Intravue();
        intravue.importFromSQL(stmt);
        return intravue;
    }

    /** The model's round trip as Scanner does it: import at start, changes written by flushToSQL. */
    @Test
    void importsSeededDatabaseAndExportsChanges() throws Exception {
        Intravue intravue = seeded();
        intravue.removeDevicesWithoutNetwork();
        assertEquals(Integer.valueOf(10), intravue.findParent(11));

        intravue.updateSNMPName(IpG.createIpG("127.0.0.1", 0), "new");
        Integer dev = intravue.addDevRec(1);
        Integer ifc = intravue.addIfRec(1, "127.0.0.2");
        intravue.setLink(11, dev);
        intravue.setLink(dev, ifc);
        intravue.exportToSQL(DatabaseConnection.getOpenStatement(), false);

        ResultSet rs = stmt.executeQuery("select name from devicedesc where descid=10");
        assertTrue(rs.next());
        assertEquals("new", rs.getString(1));
        // New records take ids above the seeded maximum of 11.
        assertTrue(dev > 11 && ifc > 11);
        rs = stmt.executeQuery("select l.parent from ifdesc as i, desclink as l where i.ipaddress='127.0.0.2' and l.child=i.descid");
        assertTrue(rs.next());
        assertEquals(dev.intValue(), rs.getInt(1));
        rs = stmt.executeQuery("select count(*) from event where description like 'change name of 127.0.0.1 from old to new'");
        rs.next();
        assertEquals(1, rs.getInt(1));
    }

    /** Device 20 (interface 21 at 127.0.0.2, its ifdesc row without a descriptor row) under interface 11. */
    @Test
    void aLinkThatWouldCloseACycleIsNotMadeAndADeviceWhoseInterfaceHasNoNetworkIsDeleted() throws Exception {
        Intravue intravue = seeded("insert into descriptor (descid,networkid,type,desctype) values (20,1,4096,'D')",
            "insert into desclink (linkid,parent,child) values (4,11,20),(5,20,21)",
            "insert into devicedesc (deviceid,descid,level,name) values (2,20,1,'a')",
            "insert into ifdesc (ifid,descid,ipaddress) values (2,21,'127.0.0.2')");

        // Making 10 a child of its own interface 11 would close the loop 10 -> 11 -> 10, so the
        // link is not made and 10 keeps parent 1.
        intravue.setLink(11, 10);
        assertEquals(Integer.valueOf(1), intravue.findParent(10));

        // Deleting device 20 must also remove its link under 11 and the ifdesc row of interface
        // 21, which has no descriptor row.
        intravue.processDeleteNode(20, false);
        intravue.exportToSQL(stmt, false);
        assertEquals(0, TestDb.count(stmt, "select count(*) from desclink where parent=11"));
        assertEquals(0, TestDb.count(stmt, "select count(*) from ifdesc where descid=21"));
        assertEquals(0, TestDb.count(stmt, "select count(*) from devicedesc where descid=20"));
    }

    /** Device 10 has no scanport rows; device 20 (interface 21 at 127.0.0.2) has lost SNMP. */
    @Test
    void snmpStatusSkipsInterfacesWhoseDeviceHasNoScanportRows() throws Exception {
        Intravue intravue = seeded("insert into descriptor (descid,networkid,type,desctype) values (20,1,4096,'D'),(21,1,6,'If')",
            "insert into desclink (linkid,parent,child) values (4,11,20),(5,20,21)",
            "insert into devicedesc (deviceid,descid,level,name) values (2,20,1,'a')",
            "insert into ifdesc (ifid,descid,ipaddress,ifwaspinged) values (2,21,'127.0.0.2',1)",
            "insert into scanport (scanid,descid,protocol,portno,isportopen,flags) values (1,20,'SNMP',161,1,1)");
        IpG ip = IpG.createIpG("127.0.0.2", 0);

        assertEquals(List.of(ip), intravue.getCurrentLostSnmpIps());
        assertEquals(List.of(), intravue.getCurrentFoundSnmpIps());
        // With ip in the first list, it moves from the lost list to the found list.
        intravue.updateSnmpStatus(List.of(ip), List.of());
        assertEquals(List.of(ip), intravue.getCurrentFoundSnmpIps());
    }

    /** Rows of a descid, jobno or networkid deleted and then added again before one export. */
    @Test
    void rowsDeletedAndAddedAgainBeforeAnExportAreWritten() throws Exception {
        Intravue intravue = seeded("insert into network (nwid,networkid,name) values (5,2,'Network 2')");
        intravue.addPingJobThreshold(11);
        intravue.addScanportRecs(10);
        intravue.exportToSQL(stmt, false);
        // TestDb.count returns the first column, here the jobno that the first export assigned.
        int jobno = TestDb.count(stmt, "select jobno from job where descid=11");

        intravue.threshold.deleteByDescid(List.of(11));
        intravue.job.deleteByDescid(List.of(11));
        intravue.scanport.removeByDescid(10);
        intravue.job.addRow(5, 11, 900, 0, 0, 0);
        intravue.threshold.addRow(11, jobno, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        intravue.addScanportRecs(10);
        // Filling deleteSet directly goes with a raised updateCount, and the export is then
        // expected to remove network 2 and keep network 1.
        intravue.network.deleteSet.add(2);
        intravue.network.updateCount++;
        intravue.exportToSQL(stmt, false);

        // Only the re-added job with tpl 5 remains, so the delete and the add are both applied in
        // the one export instead of cancelling out.
        assertEquals(1, TestDb.count(stmt, "select count(*) from job where descid=11 and tpl=5"));
        assertEquals(1, TestDb.count(stmt, "select count(*) from job where descid=11"));
        assertEquals(1, TestDb.count(stmt, "select count(*) from threshold where jobno=" + jobno));
        assertEquals(4, TestDb.count(stmt, "select count(*) from scanport where descid=10"));
        assertEquals(0, TestDb.count(stmt, "select count(*) from network where networkid=2"));
        assertEquals(1, TestDb.count(stmt, "select count(*) from network where networkid=1"));
    }

    /** A scan places 127.0.0.2 at an interface index device 10 lacks; device 10 has an unparsable MAC override. */
    @Test
    void scanResultsWithAnUnknownParentInterfaceOrABadMacOverrideAreSkipped() throws Exception {
        Intravue intravue = seeded();
        TopologyDatabaseLink link = new TopologyDatabaseLink(new Topology(), intravue, 1, 0);
        link.getRanges();

        link.addChildToDeviceInterface(Ip.createIp("127.0.0.2"), null, Ip.createIp("127.0.0.1"), 7);
        assertNull(intravue.findIpRec(Ip.createIp("127.0.0.2"), 1));
        assertEquals(0, intravue.descriptor.updateCount);

        intravue.addDescPropertiesRecs(10, "MAC", "override", "not a mac");
        link.adviseKnownTargets(Set.of(IpG.createIpG("127.0.0.1", 0)), Set.of());
        // The test passes if reporting the unparsable override 'not a mac' throws nothing.
        link.reportMacOverrides();
    }
}
