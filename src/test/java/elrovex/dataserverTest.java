/*
 * Checks how dataserver's updateStateTable writes string values into its 16-bit register table. It
 * takes two parallel lists: register addresses, each with an optional type suffix, and the values
 * to store there. The server is built with its Modbus/TCP listener turned off.
 */
package elrovex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class dataserverTest {
    /** A dataserver without the Modbus/TCP listener (its registers are all that is used). */
    static dataserver withoutListener() {
        // The property is set only around the constructor and cleared in finally, so no other test
        // sees it, even if construction throws.
        System.setProperty("modbus.service", "false");
        try {
            return new dataserver();
        } finally {
            System.clearProperty("modbus.service");
        }
    }

    @Test
    void registerTypesAndNonNumericValue() {
        dataserver ds = withoutListener();
        int[] reg = ds.stateTab.reg;
        // These are sentinels. reg[10] shows that s3 padding overwrites the word, reg[13] that s1
        // stops after one word, and reg[20] that a non-numeric value leaves the register alone.
        reg[10] = 0x1234;
        reg[13] = 0x1234;
        reg[20] = 7;
        ds.updateStateTable(new Vector<>(List.of("0", "1:i", "2:d", "4:f", "6:ts", "8:s3", "12:s1", "20", "21")),
            new Vector<>(List.of("-1", "70000", "70000", "1.5", "720000", "abc", "xyz", "[NoSuchObject]", "5")));
        assertEquals(0xFFFF, reg[0]);
        // -1 keeps its low 16 bits, 0xFFFF. 70000 is 0x11170, so i keeps 0x1170, and d writes
        // 0x1170 and then 0x0001.
        assertEquals(70000 & 0xFFFF, reg[1]);
        assertArrayEquals(new int[] {0x1170, 0x0001}, new int[] {reg[2], reg[3]}, "d: low word first");
        // The float 1.5 is 0x3FC00000 and 2.0 is 0x40000000, so each fills the low word with zero
        // and the high word with the top half.
        assertArrayEquals(new int[] {0x0000, 0x3FC0}, new int[] {reg[4], reg[5]}, "f: 1.5");
        assertArrayEquals(new int[] {0x0000, 0x4000}, new int[] {reg[6], reg[7]}, "ts: 2.0 hours");
        // Text goes two characters per word, first character in the low byte: "ab" is 0x6261, "c"
        // is 0x0063, and the third word is zero padding.
        assertArrayEquals(new int[] {0x6261, 0x0063, 0x0000}, new int[] {reg[8], reg[9], reg[10]}, "s3: padded");
        assertArrayEquals(new int[] {0x7978, 0x1234}, new int[] {reg[12], reg[13]}, "s1: cut");
        assertEquals(7, reg[20], "non-numeric value leaves the register");
        assertEquals(5, reg[21], "and the items after it are still written");
    }
}
