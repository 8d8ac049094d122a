/*
 * Each test starts from a fresh database seeded with a three-device tree and a new Scanner, then
 * drives one scanner entry point. Those entry points are processModificationsTable applying queued
 * commands, buildDaemonTargetList, and notifyWebapps against a local HTTP server.
 * processModificationsTable returns true after a delete and false when a stop scanning row ends
 * the pass.
 */
package elrovex;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import IvUtil.DatabaseConnection;
import IvUtil.Ip;
import IvUtil.IpG;
import testutil.TestDb;

/** The scanner as PollTask runs it: requests queued in the modification table, applied by one pass; the daemon's targets; the notice to the web application. */
class ScannerModificationTest {
    Scanner scanner;
    Statement s;

    @BeforeEach
    void seed() throws Exception {
        // A new database for every test. The statement s from the fresh connection does all
        // seeding and counting.
        TestDb.fresh("admint_mod");
        DatabaseConnection.openNewConnection();
        s = DatabaseConnection.getOpenConnection().createStatement();
        // top parent 10 (If 11 127.0.0.1) under the root; devices 20 (If 21) and 30 (If 31) under If 11
        s.executeUpdate("insert into descriptor (descid,networkid,type,desctype) values"
            + " (10,1,4096,'D'),(11,1,6,'If'),(20,1,4096,'D'),(21,1,6,'If'),(30,1,4096,'D'),(31,1,6,'If')");
        s.executeUpdate("insert into desclink (linkid,parent,child) values (2,1,10),(3,10,11),(4,11,20),(5,20,21),(6,11,30),(7,30,31)");
        s.executeUpdate("insert into devicedesc (deviceid,descid,level,name) values (1,10,0,'top'),(2,20,1,'a'),(3,30,1,'b')");
        s.executeUpdate("insert into ifdesc (ifid,descid,ipaddress,ifindex,ifwaspinged) values"
            + " (1,11,'127.0.0.1',1,1),(2,21,'127.0.0.2',1,1),(3,31,'127.0.0.3',1,1)");
        // The scanner is built only after seeding, so it starts from these rows.
        scanner = new Scanner(false, null, "test", false);
    }

    @AfterEach
    void reset() {
        // The scanner is shut down before its connection closes. db.name is cleared so no later
        // test inherits this database.
        scanner.shutdown();
        DatabaseConnection.closeConnection();
        System.clearProperty("db.name");
    }

    int count(String sql) throws Exception {
        return TestDb.count(s, sql);
    }

    @Test
    void deleteNodeRemovesTheDeviceLogsItAndAsksForAReset() throws Exception {
        s.executeUpdate("insert into modification (command,parent,child) values ('delete node',11,30)");

        assertTrue(scanner.processModificationsTable());

        assertEquals(0, count("select count(*) from devicedesc where descid=30"));
        assertEquals(0, count("select count(*) from descriptor where descid in (30,31)"));
        assertEquals(0, count("select count(*) from desclink where parent=30 or child=30"));
        // The event text names the removed node's desctype D and its descid 30.
        assertEquals(1, count("select count(*) from event where descid=30 and type=1 and description='admin deleted node D at 30'"));
        assertEquals(0, count("select count(*) from modification"));
        assertTrue(scanner.getNeedScannerReset());
    }

    /** Rows after a stop scanning request wait for the next pass. */
    @Test
    void modnameIsWrittenAndStopScanningEndsThePass() throws Exception {
        s.executeUpdate("insert into modification (command,child) values ('modname=Pump 1',20),('stop scanning',0),('modloc=Hall',20)");

        assertFalse(scanner.processModificationsTable());

        ResultSet rs = s.executeQuery("select name,location from devicedesc where descid=20");
        assertTrue(rs.next());
        assertEquals("Pump 1", rs.getString(1));
        // The location stays empty because the modloc row came after the stop and was not applied.
        assertEquals("", rs.getString(2));
        assertEquals(0, count("select count(*) from aamarker"));
        assertEquals(1, count("select count(*) from modification where command='modloc=Hall'"));
        // A rename alone does not ask for a scanner reset, unlike the delete above.
        assertFalse(scanner.getNeedScannerReset());
    }

    /** Daemon interfaces that are no known target leave this machine (127.0.0.1) as the daemon's target. */
    @Test
    void daemonInterfacesOfNoKnownTargetFallBackToLocalhost() {
        SNMPTarget local = new SNMPTarget(IpG.createIpG("127.0.0.1", 0), "");
        scanner.knownTargets.put(local.ip, local);

        assertEquals(List.of(local), scanner.buildDaemonTargetList(
            List.of(new PingDaemonIfRecord(IpG.createIpG("10.9.9.9", 0), Ip.createIp("255.0.0.0"), null, 1))));
    }

    /** notifyWebapps reaches the web application on 8765 (port-locked). */
    @Test
    void notifyWebappsAsksTheWebApp() throws Exception {
        // The latch lets the test wait up to 5 s for the handler thread. The handler answers 200
        // with no body, since a length of -1 sends none.
        CountDownLatch asked = new CountDownLatch(1);
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        web.createContext("/cipscan/notify.jsp", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
            asked.countDown();
        });
        web.start();
        try {
            scanner.notifyWebapps();
            assertTrue(asked.await(5, TimeUnit.SECONDS));
        } finally {
            // stop(0) in finally frees the port even when the assertion fails.
            web.stop(0);
        }
    }
}
