/*
 * Tests Oid parsing, text, slicing and arc-by-arc ordering. They also test Mib as an ordered map
 * keyed by Oid: reading a detached sub-tree, removing from the map while iterating over it,
 * removing a half-open key range, and clearing a sub-tree while the two marker entries remain.
 */
package IvUtil;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class OidMibTest {
    @Test
    void oidTextAndOrder() {
        Oid oid = new Oid("1.3.6.1.2.1.4.20.1.2.10.1.2.77");
        assertEquals("1.3.6.1.2.1.4.20.1.2.10.1.2.77", oid.toString());
        // Counting from 0, arcs 10 to 13 are 10, 1, 2 and 77, the IP address that indexes this
        // table row.
        assertEquals(new Ip("10.1.2.77"), new Ip(oid.getSlice(10, 4)));
        // numeric arc by arc, a prefix first
        assertTrue(new Oid("1.3.6.1.2.1.4.3").compareTo(new Oid("1.3.6.1.2.1.4.20")) < 0);
        assertTrue(Oid.OID_4_20_1_2.compareTo(oid) < 0);
        assertEquals(Oid.OID_17_4_3_1_3, Oid.OID_17_4_3_1_2.successorSameLevel());
    }

    @Test
    void subTreesAndKeyRanges() {
        // After this loop and the two marker puts below, the Mib holds seven entries.
        Mib mib = new Mib();
        for (String s : List.of("1.3.6.1.2.1.4.2.1", "1.3.6.1.2.1.4.20.1.2.10.1.2.77", "1.3.6.1.2.1.4.21.1",
                "1.3.6.1.2.1.17.4.3.1.2.0.26.43.60.77.94", "1.3.6.1.2.1.17.4.3.1.3.0.26.43.60.77.94"))
            mib.put(new Oid(s), 1);
        mib.put(Oid.OID_WAP, 0);
        mib.put(Oid.OID_SCORPION_1_0, 0);

        // "1.3.6.1.2.1.4.2" is a text prefix of the 4.20 and 4.21 keys, but not an arc prefix of
        // them, so only 4.2.1 belongs to the sub-tree.
        assertEquals(List.of(new Oid("1.3.6.1.2.1.4.2.1")), List.copyOf(mib.subTree(new Oid("1.3.6.1.2.1.4.2")).keySet()));
        // the sub-tree is detached: removing from the Mib while walking it (SNMPTarget)
        Iterator<Oid> it = mib.subTree(new Oid("1.3.6.1.2.1.4")).keySet().iterator();
        while (it.hasNext()) mib.remove(it.next());
        // The 1.3.6.1.2.1.4 sub-tree held three entries; 7 − 3 leaves the two 17.4.3 entries and
        // the two markers.
        assertEquals(4, mib.oidMap.size());

        // The range removes from the first bound but stops short of the second, so the ...1.2
        // entry goes and the ...1.3 entry stays.
        mib.removeKeyRange(Oid.OID_17_4_3_1_2, Oid.OID_17_4_3_1_3);
        assertNull(mib.get(new Oid("1.3.6.1.2.1.17.4.3.1.2.0.26.43.60.77.94")));
        assertNotNull(mib.get(new Oid("1.3.6.1.2.1.17.4.3.1.3.0.26.43.60.77.94")));

        // the markers survive clearing everything a device reports
        mib.clearSubTree(new Oid("1.3.6.1"));
        // Three entries remain before the clear, so the clear drops only the remaining
        // ...17.4.3.1.3 entry.
        assertEquals(2, mib.oidMap.size());
        assertNotNull(mib.get(Oid.OID_WAP));
    }
}
