package IvUtil;

import java.util.Arrays;

/**
 * An SNMP object identifier: arcs written dotted, without a leading dot.
 */
public class Oid implements Comparable<Oid> {
    public static final Oid OID_1_1_0 = new Oid("1.3.6.1.2.1.1.1.0");
    public static final Oid OID_1_5_0 = new Oid("1.3.6.1.2.1.1.5.0");
    public static final Oid OID_1_6_0 = new Oid("1.3.6.1.2.1.1.6.0");
    public static final Oid OID_2_2_1_6 = new Oid("1.3.6.1.2.1.2.2.1.6");
    public static final Oid OID_4_1_0 = new Oid("1.3.6.1.2.1.4.1.0");
    public static final Oid OID_4_20_1_2 = new Oid("1.3.6.1.2.1.4.20.1.2");
    public static final Oid OID_4_20_1_3 = new Oid("1.3.6.1.2.1.4.20.1.3");
    public static final Oid OID_4_21_1_7_0_0_0_0 = new Oid("1.3.6.1.2.1.4.21.1.7.0.0.0.0");
    public static final Oid OID_4_22_1_2 = new Oid("1.3.6.1.2.1.4.22.1.2");
    public static final Oid OID_17_1_4_1_2 = new Oid("1.3.6.1.2.1.17.1.4.1.2");
    public static final Oid OID_17_4_3_1_2 = new Oid("1.3.6.1.2.1.17.4.3.1.2");
    public static final Oid OID_17_4_3_1_3 = new Oid("1.3.6.1.2.1.17.4.3.1.3");
    public static final Oid OID_17_7_1_2_2_1_2 = new Oid("1.3.6.1.2.1.17.7.1.2.2.1.2");
    public static final Oid OID_CISCO_9_46_1_3_1_1_3 = new Oid("1.3.6.1.4.1.9.9.46.1.3.1.1.3");
    /** Markers the program itself puts in a Mib, outside 1.3.6.1 so no device returns them
     * and no walked or cleared subtree holds them: "treat as router" and "looks like a WAP". */
    public static final Oid OID_SCORPION_1_0 = new Oid("0.0.1.0");
    public static final Oid OID_WAP = new Oid("0.0.2.0");

    long[] part;

    public Oid(String s) {
        String[] p = s.split("\\.");
        part = new long[p.length];
        for (int i = 0; i < p.length; i++) part[i] = Long.parseLong(p[i]);
    }

    public Oid(long[] arcs) {
        part = arcs.clone();
    }

    /** Arc by arc; a prefix sorts before the OIDs under it. */
    public int compareTo(Oid o) {
        return Arrays.compare(part, o.part);
    }

    public int getLength() {
        return part.length;
    }

    public long getPart(int i) {
        return part[i];
    }

    /** count arcs from start as bytes, e.g. the address or MAC at the end of a table index. */
    public byte[] getSlice(int start, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) b[i] = (byte) part[start + i];
        return b;
    }

    public long[] asLongArray() {
        return part.clone();
    }

    /** The same OID with its last arc one higher: the end of a walked column. */
    public Oid successorSameLevel() {
        Oid n = new Oid(part);
        n.part[part.length - 1]++;
        return n;
    }

    /** True when this OID is prefix or lies under it. */
    boolean isUnder(Oid prefix) {
        return part.length >= prefix.part.length && Arrays.equals(part, 0, prefix.part.length, prefix.part, 0, prefix.part.length);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (long x : part) {
            if (sb.length() > 0) sb.append('.');
            sb.append(x);
        }
        return sb.toString();
    }

    public boolean equals(Object o) {
        return (o instanceof Oid) && Arrays.equals(part, ((Oid) o).part);
    }

    public int hashCode() {
        return Arrays.hashCode(part);
    }
}
