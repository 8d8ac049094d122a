/*
 * Builds a Topology from hand-made MIB tables for one router and one switch, then checks where
 * each address is attached. The subnet parent and interface come from the router's ARP table, the
 * switch port and uplink from the switch's forwarding table. Two more tests import a text report
 * holding a large Counter32, and load a trunk file through SwitchPortXlator that merges one pair
 * of switch ports and hides another.
 */
package topology;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import IvUtil.Ip;
import IvUtil.IpG;
import IvUtil.Mac;
import IvUtil.Mib;
import IvUtil.Oid;
import IvUtil.SwitchPortXlator;

class TopologyTest {
    /**
     * R and S share one /24 subnet, given by MASK; the hosts are 10.9.0.n.
     */
    static final Ip R = new Ip("10.9.0.1"), S = new Ip("10.9.0.2"), MASK = new Ip("255.255.255.0");
    static final Mac R_MAC = new Mac("02:00:00:00:00:01"), S_MAC = new Mac("02:00:00:00:00:02");

    static void put(Mib mib, String oid, Object val) {
        mib.put(new Oid(oid), val);
    }

    /** ifIndex 1 with its MAC, holding address ip. */
    static Mib device(Ip ip, Mac mac) {
        // ifPhysAddress.1 holds the MAC, and ipAdEntIfIndex and ipAdEntNetMask are indexed by the
        // address appended to the OID.
        Mib mib = new Mib();
        put(mib, "1.3.6.1.2.1.2.2.1.6.1", mac);
        put(mib, "1.3.6.1.2.1.4.20.1.2." + ip, 1);
        put(mib, "1.3.6.1.2.1.4.20.1.3." + ip, MASK);
        return mib;
    }

    static Ip host(int n) {
        return new Ip("10.9.0." + n);
    }

    /**
     * Router R (top parent) finds the switch S and the hosts 10.9.0.n (MAC 02:00:00:00:00:0n) in its
     * ARP table (type 3, dynamic); S's forwarding table has R's MAC on port 24 and each host's on port n.
     */
    static Topology calculate(int... hosts) {
        Mib router = device(R, R_MAC), sw = device(S, S_MAC);
        // ipForwarding.0 is set to 1 (forwarding) on the router only.
        put(router, "1.3.6.1.2.1.4.1.0", 1);
        // dot1dTpFdbPort rows are indexed by the MAC in the form asDecimal6 gives; the value is
        // the bridge port.
        put(sw, "1.3.6.1.2.1.17.4.3.1.2." + R_MAC.asDecimal6(), 24);
        Set<Ip> known = new HashSet<>(Set.of(R, S));
        for (int n : hosts) {
            // n is appended as text, which gives a valid last byte only for n from 1 to 9. The
            // scan range also ends at 10.9.0.9.
            Mac mac = new Mac("02:00:00:00:00:0" + n);
            put(sw, "1.3.6.1.2.1.17.4.3.1.2." + mac.asDecimal6(), n);
            known.add(host(n));
        }
        for (Ip ip : known) {
            // ARP rows sit under ifIndex 1. Each MAC ends with the address's last octet, so R gets
            // R_MAC and S gets S_MAC. Type 3 is dynamic.
            put(router, "1.3.6.1.2.1.4.22.1.2.1." + ip, new Mac("02:00:00:00:00:0" + ip.ipPart[3]));
            put(router, "1.3.6.1.2.1.4.22.1.4.1." + ip, 3);
        }
        Topology t = new Topology();
        t.setTopParent(R.toString());
        t.setScanRange(R.toString(), host(9).toString());
        // calculate runs last, after both MIBs and the known targets have been supplied.
        t.updateMib(List.of(R), router, false);
        t.updateMib(List.of(S), sw, false);
        t.adviseKnownTargets(known);
        t.calculate();
        return t;
    }

    @Test
    void theSwitchHangsOffTheRouterInterfaceAndTheHostOffTheSwitchPort() {
        Ip h = host(5);
        Topology t = calculate(5);
        // subnet parent, from the router's ARP table: both under the router's ifIndex 1
        for (Ip ip : List.of(S, h)) {
            Ip2MacRec rec = t.getIp2Mac().get(ip);
            assertEquals(R, rec.getParentIp(), ip.toString());
            // Interface 1 is the router's only ifIndex.
            assertEquals(1, rec.getParentIfIx());
        }
        assertEquals(S_MAC, t.getIp2Mac().get(S).mac);
        // childIfIx is the switch's own ifIndex holding S.
        assertEquals(1, t.getIp2Mac().get(S).childIfIx);
        // the switch's uplink is the port where it sees the router; the host sits on port 5
        assertEquals(24, t.getUplinkPort(S));
        // A host maps to the switch and the port it sits on. S has no entry, because its uplink
        // leads to the router. The list form gives h, then S.
        assertEquals(Map.of(S, 5), t.getAncestors().get(h));
        assertNull(t.getAncestors().get(S));
        assertEquals(List.of(h, S), t.getAncestors(h));
    }

    @Test
    void anImportedCounterAboveTheSignedMaximumKeepsItsValue(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("report.txt");
        // 4294967295 is 2^32-1, above Integer.MAX_VALUE, and must come back as the Long
        // 4294967295, while the [Integer] line stays the Integer 1.
        Files.writeString(file, "IP Adrs: 10.9.0.2\n1.3.6.1.2.1.2.2.1.10.1: [Counter32] 4294967295\n"
                + "1.3.6.1.2.1.4.20.1.2.10.9.0.2: [Integer] 1\n");
        Topology t = new Topology();
        t.importReport(file.toString());
        // After copyDataToMibs the report's values are in getSourceIp2Mib, keyed by the IP Adrs
        // line.
        t.copyDataToMibs();
        Mib mib = t.getSourceIp2Mib().get(S);
        assertEquals(4294967295L, mib.get(new Oid("1.3.6.1.2.1.2.2.1.10.1")));
        assertEquals(1, mib.get(new Oid("1.3.6.1.2.1.4.20.1.2.10.9.0.2")));
    }

    @Test
    void theTrunkFileShowsTrunkPortsAsOneAndHidesPort0(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("trunk.txt");
        // Each line gives a switch IP, a bridge port and the port it is shown as; blank lines and
        // # comments are allowed. "not a line" is passed over without an exception, and the vlan
        // line lists that switch's VLANs. Ports 3 and 4 both show as 1, and port 7 shows as 0.
        Files.writeString(file, "# bridge ports 3 and 4 are one trunk shown as port 1; port 7 hidden\n"
                + "10.9.0.2 3 1\n10.9.0.2  4  1   # second link\n10.9.0.2 7 0\n\nnot a line\n10.9.0.2 vlan 1,20\n");
        SwitchPortXlator.loadFromFile(file.toString());
        try {
            Topology t = calculate(3, 4, 7);
            assertEquals(Map.of(S, 1), t.getAncestors().get(host(3)));
            assertEquals(Map.of(S, 1), t.getAncestors().get(host(4)));
            // Shown port 0 hides the port, so host 7 gets no ancestor.
            assertNull(t.getAncestors().get(host(7)));
            IpG sw = IpG.createIpG(S, 0);
            // Shown port 1 maps back to bridge port 3, the first of its group listed.
            assertEquals(3, SwitchPortXlator.group2Port(sw, 1));
            assertEquals(List.of(1, 20), SwitchPortXlator.ip2vlan(sw));
        }
        finally {
            // Loading a path that does not exist replaces the static translation loaded above
            // before other tests use it.
            SwitchPortXlator.loadFromFile("/nonexistent/trunk.txt");
        }
    }
}
