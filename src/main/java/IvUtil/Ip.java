package IvUtil;

import java.util.Arrays;

/**
 * An IPv4 address as four octets 0..255. Mutable: ipPart may be written.
 */
public class Ip implements Comparable<Ip> {
    public int[] ipPart = new int[4];

    public Ip() {
    }

    public Ip(Ip ip) {
        ipPart = ip.ipPart.clone();
    }

    /** Dotted quad; throws IllegalArgumentException on anything else. */
    public Ip(String s) {
        String[] p = s.split("\\.", -1);
        if (p.length != 4) throw new IllegalArgumentException("bad IP address: " + s);
        for (int i = 0; i < 4; i++) {
            ipPart[i] = Integer.parseInt(p[i]);
            if (ipPart[i] < 0 || ipPart[i] > 255) throw new IllegalArgumentException("bad IP address: " + s);
        }
    }

    /** Four bytes in network order. */
    public Ip(byte[] b) {
        for (int i = 0; i < 4; i++) ipPart[i] = b[i] & 0xff;
    }

    public Ip(int[] parts) {
        ipPart = parts.clone();
    }

    /** The address in s, or null when s is not a dotted quad. */
    public static Ip createIp(String s) {
        try {
            return new Ip(s);
        }
        catch (Exception e) {return null;}
    }

    public int compareTo(Ip o) {
        return Arrays.compare(ipPart, o.ipPart);
    }

    /** The next address up. */
    public Ip nextHigher() {
        Ip n = new Ip(this);
        for (int i = 3; i >= 0; i--) {
            n.ipPart[i] = (n.ipPart[i] + 1) & 0xff;
            if (n.ipPart[i] != 0) break;
        }
        return n;
    }

    public Ip networkIp(Ip mask) {
        Ip n = new Ip();
        for (int i = 0; i < 4; i++) n.ipPart[i] = ipPart[i] & mask.ipPart[i];
        return n;
    }

    public Ip broadcastIp(Ip mask) {
        Ip n = new Ip();
        for (int i = 0; i < 4; i++) n.ipPart[i] = (ipPart[i] | ~mask.ipPart[i]) & 0xff;
        return n;
    }

    /** True when this address lies in the subnet of parentIp with parentMask. */
    public boolean isSeenBy(Ip parentIp, Ip parentMask) {
        return networkIp(parentMask).equals(parentIp.networkIp(parentMask));
    }

    /** The address with '-' for '.', a text that createIp does not take back. */
    public String asGhostString() {
        return toString().replace('.', '-');
    }

    public byte[] asByteArray() {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) b[i] = (byte) ipPart[i];
        return b;
    }

    public String toString() {
        return ipPart[0] + "." + ipPart[1] + "." + ipPart[2] + "." + ipPart[3];
    }

    public boolean equals(Object o) {
        return (o instanceof Ip) && Arrays.equals(ipPart, ((Ip) o).ipPart);
    }

    public int hashCode() {
        return Arrays.hashCode(ipPart);
    }
}
