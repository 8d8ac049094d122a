/*
 * The tests run in a fixed order and share static state. start() brings up the agents and the
 * class database. discoveryOverSnmpV3 (order 0) runs its own discovery in a child JVM. The other
 * tests then follow the local agent's device through discovery, an unchanged rescan, interface
 * samples and disconnection, each relying on rows the earlier tests wrote. Every check reads the
 * database through rows().
 */
package elrovex;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import IvUtil.DatabaseConnection;
import testutil.ChildJvm;
import testutil.TestDb;

/**
 * The scanner and the stats poller behind the licence check, against MariaDB, this machine's
 * SNMP agent (snmpd on 127.0.0.1, started here) and the ping daemon stand-in. One database for
 * the whole class: the tests follow one device from discovery to its disconnection.
 */
@TestMethodOrder(OrderAnnotation.class)
class ScanPassesTest {
    /**
     * Rebuilt by the stats test, and still null when start() was skipped, which reset() allows
     * for.
     */
    static PollPasses passes;
    static String db;

    /**
     * The response timeout is set before PollPasses is built, because its wait field reads that
     * property at construction. assumeTrue skips the whole class when the agents cannot run.
     */
    @BeforeAll
    static void start() throws Exception {
        assumeTrue(PollPasses.startAgents(), "needs snmpd (Debian package snmpd) free to bind 127.0.0.1:161");
        db = TestDb.fresh("disc_scan");
        System.setProperty("scanner.snmp.response.timeout", "500");
        passes = new PollPasses();
    }

    /**
     * The agents are stopped to free ports 161 and 65402. Then the scanner and the shared
     * connection are closed, and the properties set by start() are cleared.
     */
    @AfterAll
    static void reset() throws Exception {
        PollPasses.stopAgents();
        if (passes != null) passes.task.scanner.shutdown();
        DatabaseConnection.closeConnection();
        System.clearProperty("db.name");
        System.clearProperty("scanner.snmp.response.timeout");
    }

    /**
     * Each row becomes its column values, each followed by '|', so one column reads "x|" and two
     * read "x|y|". A SQL null is appended as the text null.
     */
    static List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection con = DatabaseConnection.openLocalConnection(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.append(rs.getString(i)).append('|');
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Whole contents of ten tables, each prefixed by its name. As a List, two snapshots are equal
     * only if every row, in the order returned, is unchanged.
     */
    static List<String> topologyTables() throws Exception {
        List<String> all = new ArrayList<>();
        for (String t : List.of("descriptor", "desclink", "devicedesc", "ifdesc", "portdesc", "job", "threshold",
                "properties", "scanport", "event")) {
            all.add(t + rows("select * from " + t));
        }
        return all;
    }

    @Test
    @Order(1)
    void discoveryWritesTheAgentUnderItsNetwork() throws Exception {
        assertTrue(passes.discover(), "no device with the agent's system name and default gateway");
        // the top parent of network 1, linked under the root, with what the agent reported
        assertEquals(List.of("1|discbox|disc test agent|lab|" + PollPasses.gateway() + "|"), rows("select l.parent,v.name,v.description,v.location,v.defaultgw"
                + " from devicedesc v, descriptor d, desclink l, network n where d.descid=v.descid and l.child=v.descid"
                + " and n.networkid=d.networkid and n.name='Network 1' and v.name='discbox'"));
        // its interfaces: the pinged address, and this machine's other IPv4 addresses with their ifIndex
        Set<String> expected = new TreeSet<>(Set.of("127.0.0.1|0|1|"));
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress a : ni.getInterfaceAddresses()) {
                if (a.getAddress() instanceof Inet4Address && !a.getAddress().isLoopbackAddress() && ni.isUp()
                        && ni.getHardwareAddress() != null && ni.getHardwareAddress().length == 6) {
                    expected.add(a.getAddress().getHostAddress() + "|" + ni.getIndex() + "|0|");
                }
            }
        }
        Set<String> found = new TreeSet<>(rows("select i.ipaddress,i.ifindex,i.ifwaspinged from ifdesc i, desclink l,"
                + " devicedesc v where l.child=i.descid and l.parent=v.descid and v.name='discbox'"));
        // A subset check, so extra interfaces do not fail it. The message lists what was found.
        assertTrue(found.containsAll(expected), found.toString());
        // Exactly these two rows, in eventid order, make up the event table.
        assertEquals(List.of("Device 127.0.0.1 joined network as top parent|", "SNMP supported on 127.0.0.1|"),
                rows("select description from event order by eventid"));
    }

    @Test
    @Order(2)
    void aSecondPassChangesNothing() throws Exception {
        List<String> before = topologyTables();
        boolean rewritten = false;
        // Passes without a completed SNMP scan are retried, up to 8, until one writes the topology
        // again. Only then is the snapshot compared.
        for (int i = 0; i < 8 && !rewritten; i++) {
            passes.pass(false);
            rewritten = passes.task.scanner.snmpScanComplete;
        }
        assertTrue(rewritten, "no pass wrote the topology again");
        assertEquals(before, topologyTables());
    }

    @Test
    @Order(3)
    void theStatsPollerWritesInterfaceSamples() throws Exception {
        // Interface lists leave out 127.x (Topology.listInterfacesByIp); give the pinged address the
        // agent's ifIndex and mask of lo, as a routable address gets them, and restart the scanner.
        try (Connection con = DatabaseConnection.openLocalConnection(); Statement s = con.createStatement()) {
            s.executeUpdate("update ifdesc set ifindex=1, netmask='255.0.0.0' where ipaddress='127.0.0.1'");
        }
        passes.task.scanner.shutdown();
        passes = new PollPasses();
        passes.pass(false);
        // The scan pass must leave jobs of templates 5 and 7 on the device holding 127.0.0.1. The
        // sample checks below read these two templates.
        assertEquals(List.of("5|", "7|"), rows("select j.tpl from job j, ifdesc i where j.descid=i.descid"
                + " and i.ipaddress='127.0.0.1' order by j.tpl"));
        // The first stats pass has no earlier counters to compare with. Only the second, 16 s
        // later, can produce the bandwidth sample.
        passes.pass(true);
        Thread.sleep(16000); // counters are compared 15 s to 2 min apart
        passes.pass(true);
        // one bandwidth sample (receive/transmit % of lo) and one ping sample (no failures)
        List<String> samples = rows("select a.tpl,s.v2 from adjthrsample s, adjthr a where a.threshid=s.threshid"
                + " and s.sampleno=a.sampleno order by a.tpl");
        assertEquals(2, samples.size(), samples.toString());
        // The bandwidth value depends on loopback traffic, so only its template is checked. The
        // ping sample must read exactly 0.
        assertTrue(samples.get(0).startsWith("5|"), samples.toString());
        assertEquals("7|0|", samples.get(1));
    }

    @Test
    @Order(4)
    void aDeviceThatStopsAnsweringPingsIsDisconnected() throws Exception {
        // Only a daemon this JVM started can be stopped here. waitFor lets it exit before the
        // passes run.
        assumeTrue(PollPasses.daemon != null, "the ping daemon stand-in was started by someone else");
        PollPasses.daemon.destroy();
        PollPasses.daemon.waitFor();
        // Up to six scan passes, stopping as soon as any interface's pingtime reads 4294967295.
        for (int i = 0; i < 6 && rows("select * from ifdesc where pingtime=4294967295").isEmpty(); i++) {
            passes.pass(false);
        }
        // The pinged interface and its descriptor must hold exactly these two values, and exactly
        // one matching disconnection event must be logged.
        assertEquals(List.of("4294967295|132|"), rows("select i.pingtime,d.connectionstate from ifdesc i, descriptor d"
                + " where d.descid=i.descid and i.ipaddress='127.0.0.1'"));
        assertEquals(List.of("Device 127.0.0.1 disconnected|"), rows("select description from event where type=2"
                + " and description like '%disconnected'"));
    }

    @Test
    @Order(0)
    void discoveryOverSnmpV3(@TempDir Path dir) throws Exception {
        // Order 0 runs this before the shared device exists. Its own fresh database gets
        // readCommunity set to the credential name that snmp.credentials defines below.
        String v3db = TestDb.fresh("disc_v3");
        try (Connection con = DatabaseConnection.openLocalConnection(); Statement s = con.createStatement()) {
            s.executeUpdate("update properties set value='v3cred' where name='readCommunity'");
        }
        // name, version, community, user, auth SHA, its pass, priv AES, its pass, legacy, disable
        Files.writeString(dir.resolve("snmp.credentials"), "v3cred\t3\t\tv3user\t2\tv3authpass\t2\tv3privpass\t0\t0\n");
        // The child JVM runs PollPasses.main in dir, so discovery there uses this
        // snmp.credentials. Status 0 means discover returned true, and the child's output is shown
        // on failure.
        ChildJvm.Result r = ChildJvm.run(dir, "elrovex.PollPasses", v3db);
        assertEquals(0, r.status(), r.out());
        assertEquals(List.of("discbox|v3cred|"), rows("select v.name,p.value from devicedesc v, properties p"
                + " where p.refid=v.descid and p.reftype='Desc' and p.name='readCommunity'"));
        // Points db.name back at the class database for the ordered tests that follow.
        System.setProperty("db.name", db);
    }
}
