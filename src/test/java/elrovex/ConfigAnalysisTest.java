/*
 * Runs ConfigAnalysis end to end against a real snmpd and the ping daemon, then checks that the
 * configured registers and the oidval table hold the answers. The first test follows the call
 * order of PollTask.run: preScan, build the analysis, send requests, release the queue, wait,
 * process the reply FIFO, perform the updates and write the SQL. The second inserts event rows and
 * checks that networkstatus sets bits in a register. Processes started by a test are collected in
 * started and stopped after it.
 */
package elrovex;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import IvUtil.DatabaseConnection;
import mib.MibOID;
import mib.MibPkt;
import testutil.TestDb;

/** A pass of elrovex.xml (and elrovex.js) through the ping daemon stand-in and snmpd to the registers and oidval; network status bits. */
class ConfigAnalysisTest {
    // snmpd gets a loopback address of its own, so an agent already serving 127.0.0.1:161 is no clash
    static final String AGENT = "127.0.0.13";
    final List<Process> started = new ArrayList<>();

    @AfterEach
    void stop() throws Exception {
        // All processes are destroyed before any is awaited, so they shut down together.
        for (Process p : started) p.destroy();
        for (Process p : started) p.waitFor(); // snmpd writes into its folder as it stops
    }

    /**
     * Records the process before checking that it listens, so stop ends it even when the assertion
     * fails.
     */
    void start(ProcessBuilder pb, Path log, String ip, int port) throws Exception {
        started.add(PollPasses.start(pb, log, ip, port));
        assertTrue(PollPasses.bound(ip, port), pb.command().get(0) + " is not listening");
    }

    @Test
    void onePassFromConfigToRegistersAndOidval(@TempDir Path dir) throws Exception {
        assumeTrue(new File("/usr/sbin/snmpd").canExecute(), "snmpd (Debian package snmpd) is not installed");
        start(PollPasses.snmpd(dir, "agentAddress udp:" + AGENT + ":161", "rocommunity public 127.0.0.0/8", "sysName cfgbox",
            "sysServices 72"), dir.resolve("snmpd.log"), AGENT, 161);
        // snmpd binds its port before it answers: wait for its first reply
        try (DatagramSocket probe = new DatagramSocket()) {
            MibPkt get = new MibPkt(160, 1, "public");
            get.addOID(new MibOID("1.3.6.1.2.1.1.5.0"));
            byte[] ber = get.toBER();
            probe.setSoTimeout(500);
            // Each try waits 500 ms for any reply; after the 21st timeout, i equals 20 and the
            // exception is rethrown, about ten seconds in all.
            for (int i = 0; ; i++) try {
                probe.send(new DatagramPacket(ber, ber.length, InetAddress.getByName(AGENT), 161));
                probe.receive(new DatagramPacket(new byte[1500], 1500));
                break;
            }
            catch (SocketTimeoutException e) {if (i == 20) throw e;}
        }
        // A ping daemon already bound to port 65402 is reused; otherwise one is started for this
        // test.
        if (!PollPasses.bound(null, 65402)) start(PollPasses.pingDaemon(), dir.resolve("daemon.log"), null, 65402);
        Files.writeString(dir.resolve("elrovex.xml"), "<elrovex mysql='127.0.0.1'>"
            // the loopback broadcast address gets no ping reply
            + "<ping ip='127.0.0.1' reg='0'/><ping ip='127.255.255.255' reg='1'/>"
            + "<snmp ip='" + AGENT + "' oid='1.3.6.1.2.1.1.5.0' reg='10:s4' disptext='name'/>"
            + "<snmp ip='" + AGENT + "' oid='1.3.6.1.2.1.1.7.0' reg='20'/>"
            + "<snmp ip='" + AGENT + "' oid='1.3.6.1.2.1.1.99.0' reg='30'/></elrovex>");
        Files.writeString(dir.resolve("elrovex.js"), "function selectPingItems() { var l = new java.util.ArrayList();"
            + " var h = new java.util.HashMap(); h.put('ip', '127.0.0.1'); h.put('reg', '2'); l.add(h); return l; }\n"
            // an SNMP item without reg (an OID the agent lacks) goes to no register and stops no other
            + "function selectSnmpItems() { var l = new java.util.ArrayList(); var h = new java.util.HashMap();"
            + " h.put('ip', '" + AGENT + "'); h.put('oid', '1.3.6.1.2.1.1.98.0'); l.add(h); return l; }\n");
        TestDb.fresh("cfgt");
        DatabaseConnection.openNewConnection();

        // as PollTask.run joins them: read the files, send, wait, take in the replies, update
        dataserver ds = dataserverTest.withoutListener();
        int[] reg = ds.stateTab.reg;
        // Registers 1 and 30 start at 9 so the test sees them overwritten with 0.
        reg[1] = 9;
        reg[30] = 9;
        PollTaskComms comms = ds.poller.pollTaskComms;
        comms.preScan();
        ConfigAnalysis ca = new ConfigAnalysis(dataserver.readLocalXml(dir + "/elrovex.xml"), true,
            Scripter.compile(dir.resolve("elrovex.js").toFile()));
        ca.sendRequests(comms);
        comms.releaseQueue();
        // Allows two seconds for the replies to come back before the FIFO is drained.
        Thread.sleep(2000);
        comms.processFifo();
        ca.performUpdates(comms, ds);
        ds.poller.oidvalUpdates.doSql(ca.mysqlData, "replace into oidval values ", ca.sqlReq);

        // Registers 0 and 2 are 1 for a ping reply, and register 1 is set to 0 because the
        // broadcast address got none.
        assertArrayEquals(new int[] {1, 0, 1}, new int[] {reg[0], reg[1], reg[2]}, "answered, unanswered, script item");
        // reg='10:s4' packs the sysName cfgbox two characters per register, the first in the low
        // byte: 'c'|'f'<<8, 'g'|'b'<<8, 'o'|'x'<<8, and 0 in register 13 once the text runs out.
        assertArrayEquals(new int[] {'c' | 'f' << 8, 'g' | 'b' << 8, 'o' | 'x' << 8, 0},
            new int[] {reg[10], reg[11], reg[12], reg[13]}, "sysName");
        assertEquals(72, reg[20]);
        assertEquals(0, reg[30], "an OID the agent lacks gets 0");
        ResultSet rs = DatabaseConnection.getOpenStatement().executeQuery("select ip, oid, disporder, disptext, type, value from oidval order by disporder");
        assertTrue(rs.next());
        // disporder follows the order of the SNMP items in elrovex.xml, and the item without
        // disptext shows as an empty field between two spaces.
        assertEquals(AGENT + " 1.3.6.1.2.1.1.5.0 1 name [OctetString] cfgbox", row(rs));
        assertTrue(rs.next());
        assertEquals(AGENT + " 1.3.6.1.2.1.1.7.0 2  [Integer] 72", row(rs));
        assertFalse(rs.next(), "no row for the OID the agent lacks");
    }

    @Test
    void networkStatusEventsSetRegisterBits(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("elrovex.xml"), "<elrovex><networkstatus reg='40'/></elrovex>");
        TestDb.fresh("cfgn");
        DatabaseConnection.openNewConnection();
        dataserver ds = dataserverTest.withoutListener();
        ConfigAnalysis ca = new ConfigAnalysis(dataserver.readLocalXml(dir + "/elrovex.xml"), true, null);
        PreparedStatement ps = DatabaseConnection.getOpenConnection().prepareStatement(
            "insert into event (occurred, ipaddress, description) values (now(), '127.0.0.1', ?)");
        String[] events = {"Device 127.0.0.1 moved to 1:2", "Device 127.0.0.1 joined network", "Device 127.0.0.1 reconnected"};
        for (int i = 0; i < events.length; i++) {
            ps.setString(1, events[i]);
            ps.executeUpdate();
            if (i == 0) ca.updateTimers(ca, ds.poller.eventLogMonitor); // takes note of the events so far
        }
        // This call sees the joined and reconnected events added since the first call, so register
        // 40 holds 0b101, bits 0 and 2, with nothing from the earlier moved event.
        ca.updateTimers(ca, ds.poller.eventLogMonitor);
        // Gives the update 300 ms before register 40 is read.
        Thread.sleep(300);
        assertEquals(0b101, ds.stateTab.reg[40], "joined and reconnected bits");
    }

    /**
     * Joins the six columns with single spaces, so an empty column leaves two spaces in a row.
     */
    static String row(ResultSet rs) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 6; i++) sb.append(i > 1 ? " " : "").append(rs.getString(i));
        return sb.toString();
    }
}
