package IvUtil;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * A six-byte MAC address. Text that is not one gives a dummy with no bytes.
 */
public class Mac {
    byte[] b;

    public Mac(Mac mac) {
        b = mac.b.clone();
    }

    /** Colon hex (00:1a:2b:3c:4d:5e) or HEX:001a2b3c4d5e; anything else gives a dummy. */
    public Mac(String s) {
        b = parse(s);
    }

    /** Six bytes; throws IllegalArgumentException on any other length. */
    public Mac(byte[] bytes) {
        if (bytes.length != 6) throw new IllegalArgumentException("MAC needs 6 bytes, not " + bytes.length);
        b = bytes.clone();
    }

    /** The MAC in s, or null when s holds none. */
    public static Mac createMac(String s) {
        byte[] bytes = parse(s);
        return bytes.length == 6 ? new Mac(bytes) : null;
    }

    static byte[] parse(String s) {
        if (s == null) return new byte[0];
        String[] p;
        if (s.startsWith("HEX:")) p = s.substring(4).split("(?<=\\G..)");
        else p = s.split(":", -1);
        if (p.length != 6) return new byte[0];
        byte[] bytes = new byte[6];
        try {
            for (int i = 0; i < 6; i++) {
                if (p[i].length() < 1 || p[i].length() > 2) return new byte[0];
                bytes[i] = (byte) Integer.parseInt(p[i], 16);
            }
        }
        catch (NumberFormatException e) {return new byte[0];}
        return bytes;
    }

    /** d.d.d.d.d.d, the form used as an OID suffix. */
    public String asDecimal6() {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            if (sb.length() > 0) sb.append('.');
            sb.append(x & 0xff);
        }
        return sb.toString();
    }

    /** xx:xx:xx:xx:xx:xx in lower case, as stored in the database; "" for a dummy. */
    public String asIntravueFormat() {
        return HexFormat.ofDelimiter(":").formatHex(b);
    }

    /** True when no byte is set (also for a dummy). */
    public boolean isNullMac() {
        for (byte x : b) if (x != 0) return false;
        return true;
    }

    public String toString() {
        return asIntravueFormat();
    }

    public boolean equals(Object o) {
        return (o instanceof Mac) && Arrays.equals(b, ((Mac) o).b);
    }

    public int hashCode() {
        return Arrays.hashCode(b);
    }
}
