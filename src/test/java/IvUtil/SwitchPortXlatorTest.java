package IvUtil;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import topology.Topology;

/** The trunk file as Topology applies it to a switch's forwarding table. */
class SwitchPortXlatorTest {
    static final Ip ROUTER = new Ip("10.0.0.1"), SWITCH = new Ip("10.0.0.2");
    static final Ip H3 = new Ip("10.0.0.3"), H4 = new Ip("10.0.0.4"), H7 = new Ip("10.0.0.7");

    @AfterEach
    void noFile() {
        SwitchPortXlator.loadFromFile("/nonexistent/trunk.txt");
    }

    /** Router 10.0.0.1 sees the switch and three hosts; the switch sees each host on the bridge port of its last octet and the router on port 25. */
    static Hashtable<Ip, Integer> parentsOf(Ip... hosts) {
        Topology t = new Topology();
        t.setTopParent("10.0.0.1");
        Mib router = new Mib(), sw = new Mib();
        router.put(new Oid("1.3.6.1.2.1.2.2.1.6.1"), new Mac("02:00:00:00:00:01"));
        sw.put(new Oid("1.3.6.1.2.1.17.4.3.1.2.2.0.0.0.0.1"), 25);
        for (Ip ip : new Ip[] {SWITCH, H3, H4, H7}) {
            int n = ip.ipPart[3];
            router.put(new Oid("1.3.6.1.2.1.4.22.1.2.1." + ip), new Mac("02:00:00:00:00:0" + n));
            router.put(new Oid("1.3.6.1.2.1.4.22.1.4.1." + ip), 3);
            sw.put(new Oid("1.3.6.1.2.1.17.4.3.1.2.2.0.0.0.0." + n), n);
        }
        t.updateMib(List.of(ROUTER), router, false);
        t.updateMib(List.of(SWITCH), sw, false);
        t.adviseKnownTargets(Set.of(SWITCH, H3, H4, H7));
        t.calculate();
        Hashtable<Ip, Integer> parents = new Hashtable<Ip, Integer>();
        for (Ip h : hosts) {
            Hashtable<Ip, Integer> a = t.getAncestors().get(h);
            if (a != null) parents.put(h, a.get(SWITCH));
        }
        return parents;
    }

    @Test
    void trunkPortsShowAsOneAndHiddenPortDrops(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("trunk.txt");
        Files.writeString(file, "# bridge ports 3 and 4 are one trunk shown as port 1; port 7 hidden\n"
                + "10.0.0.2 3 1\n10.0.0.2  4  1   # second link\n10.0.0.2 7 0\n\nnot a line\n10.0.0.2 vlan 1,20\n");
        SwitchPortXlator.loadFromFile(file.toString());
        assertTrue(SwitchPortXlator.hasOverrides());
        Hashtable<Ip, Integer> parents = parentsOf(H3, H4, H7);
        assertEquals(Integer.valueOf(1), parents.get(H3));
        assertEquals(Integer.valueOf(1), parents.get(H4));
        assertNull(parents.get(H7));
        IpG sw = IpG.createIpG(SWITCH, 0);
        assertEquals(3, SwitchPortXlator.group2Port(sw, 1));
        assertEquals(List.of(1, 20), SwitchPortXlator.ip2vlan(sw));
    }

    @Test
    void missingFileKeepsBridgePorts() {
        SwitchPortXlator.loadFromFile("no-such-trunk-file.txt");
        assertFalse(SwitchPortXlator.hasOverrides());
        assertEquals(Integer.valueOf(7), parentsOf(H7).get(H7));
    }
}
