package mib;

import java.util.Arrays;

/**
 * INTEGER, or one of the unsigned application types Counter32 (0x41), Gauge32 (0x42),
 * TimeTicks (0x43) and Counter64 (0x46).
 */
public class MibInteger extends MibItem {
    long value;

    public MibInteger(long value) {
        this(0x02, value);
    }

    public MibInteger(int type, long value) {
        super(type);
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public String toString() {
        return type == 0x02 ? Long.toString(value) : Long.toUnsignedString(value);
    }

    byte[] contents() {
        // nine bytes with the sign (or a zero for the unsigned types) in front, then the
        // leading bytes that only repeat the sign of the next one are dropped
        byte[] b = new byte[9];
        b[0] = (byte) (type == 0x02 && value < 0 ? -1 : 0);
        for (int i = 0; i < 8; i++) b[8 - i] = (byte) (value >>> (8 * i));
        int s = 0;
        while (s < 8 && ((b[s] == 0 && b[s + 1] >= 0) || (b[s] == -1 && b[s + 1] < 0))) s++;
        return Arrays.copyOfRange(b, s, 9);
    }
}
