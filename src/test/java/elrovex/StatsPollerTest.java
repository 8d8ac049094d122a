package elrovex;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import IvUtil.DatabaseConnection;
import IvUtil.IpG;
import mib.MibInteger;
import mib.MibList;
import mib.MibOID;
import mib.MibPkt;
import testutil.TestDb;

class StatsPollerTest {
    final StatsPoller stats = new StatsPoller(new PollTaskComms(), false);
    final IpG ip = IpG.createIpG("10.9.0.2", 0);

    @Test
    void bandwidthIsThePercentOfTheLinkUsedBetweenSamples15sTo2minApart() {
        stats.statTable.put(ip, new Hashtable<>(Map.of(3L, Set.of(42))));
        long speed = 100000000L; // uptime in 1/100 s; counters as the 32-bit values of the replies
        stats.recordStat(ip, 3, 100000, speed, 0, 2147483000);
        stats.recordStat(ip, 3, 101000, speed, 0, 2147483000); // 10 s later: too soon
        assertNull(stats.currentStats.get(42));
        // 30 s later: 187.5 MB in is 50% of 100 Mbps; out went past 2^31 and wrapped: 12.5 MB, 3.3%
        stats.recordStat(ip, 3, 104000, speed, 187500000, (int) (2147483000L + 12500000));
        StatsPoller.StatThreshRec rec = stats.currentStats.get(42);
        assertEquals(50.0f, rec.val1, 0.001);
        assertEquals(3.333f, rec.val2, 0.001);
        stats.recordStat(ip, 3, 107000, speed, 750000000, 0); // 150%: rejected, the last sample stays
        stats.recordStat(ip, 3, 122000, speed, 750000001, 1); // 150 s: too late
        stats.recordStat(ip, 3, 125000, 9000000, 900000000, 2); // under 10 Mbps: not a percentage
        assertSame(rec, stats.currentStats.get(42));
        assertEquals(50.0f, rec.val1, 0.001);
    }

    /** A 10 Gbps link read through the 64-bit counters: 30 s at half speed pass 2^32 octets four times. */
    @Test
    void highSpeedCountersAreComparedWhole() {
        stats.statTable.put(ip, new Hashtable<>(Map.of(3L, Set.of(42))));
        stats.bwCtrlTable.put(ip, stats.new BWCtrlRec());
        stats.bwCtrlTable.get(ip).useHiSpeed = true;
        for (long[] sample : new long[][] {{100000, 5000}, {103000, 5000 + 18750000000L}}) {
            MibPkt resp = new MibPkt(0xa2, 9, "public", 1);
            long[][] bindings = {{0x43, sample[0]}, {0x42, 10000}, {0x46, sample[1]}, {0x46, 0}}; // uptime, Mbps, in, out
            String[] oids = {"1.3.6.1.2.1.1.3.0", "1.3.6.1.2.1.31.1.1.1.15.3", "1.3.6.1.2.1.31.1.1.1.6.3", "1.3.6.1.2.1.31.1.1.1.10.3"};
            for (int i = 0; i < oids.length; i++) {
                resp.addOID(new MibOID(oids[i]));
                MibList varbinds = (MibList) ((MibList) resp.getValue().elementAt(2)).getValue().elementAt(3);
                ((MibList) varbinds.getValue().elementAt(i)).getValue().set(1, new MibInteger((int) bindings[i][0], bindings[i][1]));
            }
            PollTaskCommsStatResp reply = new PollTaskCommsStatResp();
            reply.ip = ip;
            reply.resp = resp;
            stats.pollTaskComms.statList.add(reply);
            stats.processResponses();
        }
        assertEquals(50.0f, stats.currentStats.get(42).val1, 0.001);
    }

    /** A device on the System community that stops answering v2 is marked v2-failed. */
    @Test
    void anUnansweredRequestOnTheDefaultCommunityFailsV2() {
        stats.defaultCommunity = "public";
        stats.bwCtrlTable.put(ip, stats.new BWCtrlRec());
        stats.pollTaskComms.statsXid2Ip.put(9, ip);
        stats.processResponses();
        assertTrue(stats.bwCtrlTable.get(ip).protoV2Failed);
    }

    @Test
    void threeMissedPingsInARowDisconnectAndOneReplyReconnects() {
        stats.ipData.put(ip, new HashMap<>(Map.of(7, stats.new StatsData())));
        for (int miss = 1; miss <= 4; miss++) {
            stats.pollTaskComms.timedPingList.clear();
            stats.cachePingValues();
            assertEquals(miss >= 3 ? List.of(ip) : List.of(), stats.currentDisconnectedIps(), "after miss " + miss);
            assertEquals(List.of(ip), stats.currentTransientDisconnectedIps());
        }
        stats.pollTaskComms.timedPingList.put(ip, 4);
        stats.cachePingValues();
        assertEquals(List.of(ip), stats.currentConnectedIps());
        assertEquals(List.of(), stats.currentTransientDisconnectedIps());
    }

    /** A datagram too short for the daemon's header is dropped, and the ones queued after it are still read. */
    @Test
    void aShortDatagramFromTheDaemonsSnmpPortLeavesTheQueueGoing() {
        PollTaskComms comms = stats.pollTaskComms;
        InetAddress lo = InetAddress.getLoopbackAddress();
        comms.inputFifo.add(new DatagramPacket(new byte[10], 10, lo, 65403));
        comms.inputFifo.add(new DatagramPacket(comms.testSig, 13, lo, comms.cs.getLocalPort()));
        comms.processFifo();
        assertTrue(comms.receivedLoopback);
    }

    /** A prune pass after one that failed and left its table t2 still deletes the samples older than 6 days. */
    @Test
    void pruningGoesOnAfterAPassThatFailed() throws Exception {
        TestDb.fresh("stats_prune");
        DatabaseConnection.openNewConnection();
        try (Statement s = DatabaseConnection.getOpenConnection().createStatement()) {
            s.executeUpdate("insert into adjthr (threshid,tpl,sampleno) values (42,5,600000)");
            s.executeUpdate("insert into adjthrsample (threshid,sampleno) values (42,100),(42,600000)");
            s.executeUpdate("create temporary table t2(sampleno int)"); // as the failed pass left it
            stats.pruneValues(600000);
            ResultSet rs = s.executeQuery("select group_concat(sampleno) from adjthrsample");
            rs.next();
            assertEquals("600000", rs.getString(1));
        } finally {
            DatabaseConnection.closeConnection();
            System.clearProperty("db.name");
        }
    }
}
