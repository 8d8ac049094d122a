/*
 * Unit tests for Ip and IpG. They cover building an Ip from bytes and from dotted text, ordering,
 * stepping to the next address, network and broadcast addresses under a mask, subnet membership,
 * and rejecting text that is no address. The IpG tests show that the group number takes part in
 * equality and in TreeMap order, so a subMap between one subnet's bounds stays inside a single
 * group.
 */
package IvUtil;

import static org.junit.jupiter.api.Assertions.*;

import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class IpTest {
    @Test
    void addressOrderAndRanges() {
        Ip high = new Ip(new byte[] {(byte) 200, 0, 0, 1});
        assertEquals(new Ip("200.0.0.1"), high);
        assertTrue(high.compareTo(new Ip("100.255.255.255")) > 0);
        assertEquals(new Ip("10.0.1.0"), new Ip("10.0.0.255").nextHigher());
        Ip ip = new Ip("10.1.2.77"), mask = new Ip("255.255.255.192");
        // The mask 192 keeps the top two bits of the last octet: 77 = 01001101 gives 01000000 =
        // 64. The broadcast address sets the low six bits: 64 + 63 = 127.
        assertEquals("10.1.2.64", ip.networkIp(mask).toString());
        assertEquals("10.1.2.127", ip.broadcastIp(mask).toString());
        // a copy is changed on its own, and shows the change (AutoConfigure)
        Ip to = new Ip(ip);
        to.ipPart[3] = 254;
        assertEquals("10.1.2.254", to.toString());
        assertEquals("10.1.2.77", ip.toString());
    }

    @Test
    void subnetMembership() {
        Ip ip = new Ip("10.1.2.77");
        assertTrue(ip.isSeenBy(new Ip("10.1.2.1"), new Ip("255.255.255.0")));
        assertFalse(ip.isSeenBy(new Ip("10.1.3.1"), new Ip("255.255.255.0")));
    }

    @Test
    void textThatIsNoAddress() {
        for (String s : new String[] {null, "10.1.2.256"})
            assertNull(Ip.createIp(s), s);
        String ghost = new Ip("10.1.2.77").asGhostString();
        assertEquals("10-1-2-77", ghost);
        assertNull(Ip.createIp(ghost));
    }

    @Test
    void groupedAddressesKeepToTheirGroup() {
        IpG a = IpG.createIpG(new Ip(new byte[] {10, 1, 2, 5}), 1);
        assertEquals(IpG.createIpG("10.1.2.5", 1), a);
        assertNotEquals(IpG.createIpG("10.1.2.5", 0), a);
        assertEquals("10.1.2.5", a.toString());
        TreeMap<IpG, String> map = new TreeMap<>();
        for (String s : new String[] {"10.1.2.4", "10.1.2.200", "10.1.3.1"}) {
            map.put(IpG.createIpG(s, 0), s);
            map.put(IpG.createIpG(s, 1), s);
        }
        Ip mask = new Ip("255.255.255.0");
        // the range of one subnet (IntravueSNMP) holds that group's addresses only
        assertEquals(2, map.subMap(IpG.createIpG(a.ip.networkIp(mask), 1), IpG.createIpG(a.ip.broadcastIp(mask), 1)).size());
        // Stepping an IpG carries the octet the same way as Ip does, and the result keeps its
        // group.
        assertEquals(IpG.createIpG("10.1.3.0", 1), IpG.createIpG("10.1.2.255", 1).nextHigher());
    }
}
