package topology;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import IvUtil.Ip;
import IvUtil.Mac;
import IvUtil.Mib;
import IvUtil.Oid;

class TopologyTest {
    static final Ip R = new Ip("10.9.0.1"), S = new Ip("10.9.0.2"), H = new Ip("10.9.0.3"), MASK = new Ip("255.255.255.0");
    static final Mac R_MAC = new Mac("02:00:00:00:00:01"), S_MAC = new Mac("02:00:00:00:00:02"), H_MAC = new Mac("02:00:00:00:00:03");

    static void put(Mib mib, String oid, Object val) {
        mib.put(new Oid(oid), val);
    }

    /** ifIndex 1 with its MAC, holding address ip. */
    static Mib device(Ip ip, Mac mac) {
        Mib mib = new Mib();
        put(mib, "1.3.6.1.2.1.2.2.1.6.1", mac);
        put(mib, "1.3.6.1.2.1.4.20.1.2." + ip, 1);
        put(mib, "1.3.6.1.2.1.4.20.1.3." + ip, MASK);
        return mib;
    }

    @Test
    void theSwitchHangsOffTheRouterInterfaceAndTheHostOffTheSwitchPort() {
        Mib router = device(R, R_MAC); // top parent; its ARP table (type 3, dynamic) finds S and H
        put(router, "1.3.6.1.2.1.4.1.0", 1);
        for (Ip ip : List.of(S, H)) {
            put(router, "1.3.6.1.2.1.4.22.1.2.1." + ip, ip.equals(S) ? S_MAC : H_MAC);
            put(router, "1.3.6.1.2.1.4.22.1.4.1." + ip, 3);
        }
        Mib sw = device(S, S_MAC); // forwarding table: the router's MAC on port 24, H's on port 5
        put(sw, "1.3.6.1.2.1.17.4.3.1.2." + R_MAC.asDecimal6(), 24);
        put(sw, "1.3.6.1.2.1.17.4.3.1.2." + H_MAC.asDecimal6(), 5);

        Topology t = new Topology();
        t.setTopParent(R.toString());
        t.setScanRange(R.toString(), H.toString());
        t.updateMib(List.of(R), router, false);
        t.updateMib(List.of(S), sw, false);
        t.adviseKnownTargets(Set.of(R, S, H));
        t.calculate();

        // subnet parent, from the router's ARP table: both under the router's ifIndex 1
        for (Ip ip : List.of(S, H)) {
            Ip2MacRec rec = t.getIp2Mac().get(ip);
            assertEquals(R, rec.getParentIp(), ip.toString());
            assertEquals(1, rec.getParentIfIx());
        }
        assertEquals(S_MAC, t.getIp2Mac().get(S).mac);
        assertEquals(1, t.getIp2Mac().get(S).childIfIx);
        // the switch's uplink is the port where it sees the router; the host sits on port 5
        assertEquals(24, t.getUplinkPort(S));
        assertEquals(Map.of(S, 5), t.getAncestors().get(H));
        assertNull(t.getAncestors().get(S));
        assertEquals(List.of(H, S), t.getAncestors(H));
    }
}
