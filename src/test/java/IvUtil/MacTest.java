package IvUtil;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MacTest {
    @Test
    void parsingAndFormats() {
        Mac mac = new Mac("00:1A:2b:3c:4d:5e");
        assertEquals("00:1a:2b:3c:4d:5e", mac.asIntravueFormat());
        assertEquals("0.26.43.60.77.94", mac.asDecimal6());
        // the same MAC from an OID index, from SNMP bytes and from offline HEX: text
        Oid oid = new Oid("1.3.6.1.2.1.17.4.3.1.2." + mac.asDecimal6());
        assertEquals(mac, new Mac(oid.getSlice(11, 6)));
        assertEquals(mac, new Mac(new byte[] {0, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e}));
        assertEquals(mac, new Mac("HEX:001a2b3c4d5e"));
        assertTrue(Mac.createMac("00:00:00:00:00:00").isNullMac());
        assertFalse(mac.isNullMac());
    }

    @Test
    void unusableText() {
        assertNull(Mac.createMac(""));
        assertNull(Mac.createMac("zz:1a:2b:3c:4d:5e"));
        // an empty stored MAC gives a dummy whose text never overwrites a real one (Intravue)
        assertTrue(new Mac("").asIntravueFormat().length() < 17);
    }
}
