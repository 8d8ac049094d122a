package mib;

import java.io.ByteArrayOutputStream;

import IvUtil.Oid;

/** OBJECT IDENTIFIER. */
public class MibOID extends MibItem {
    long[] value;

    /** Dotted text without a leading dot; text that is no OID fails in toBER(). */
    public MibOID(String oid) {
        super(0x06);
        try {
            value = new Oid(oid).asLongArray();
        } catch (NumberFormatException e) {
            value = new long[0];
        }
    }

    public MibOID(long[] value) {
        super(0x06);
        this.value = value;
    }

    MibOID(byte[] buf, int p, int end) throws MibException {
        super(0x06);
        long[] arcs = new long[end - p + 1];
        int n = 0;
        long v = 0;
        for (int i = p; i < end; i++) {
            v = (v << 7) | (buf[i] & 0x7f);
            if ((buf[i] & 0x80) != 0) continue;
            if (n == 0) {
                // the first sub-identifier holds the first two arcs as 40 * first + second
                arcs[n++] = Math.min(v / 40, 2);
                v -= 40 * arcs[0];
            }
            arcs[n++] = v;
            v = 0;
        }
        if (n < 2 || (buf[end - 1] & 0x80) != 0) throw new MibException("bad OID encoding");
        value = java.util.Arrays.copyOf(arcs, n);
    }

    public long[] getValue() {
        return value;
    }

    public int[] asIntArray() {
        int[] r = new int[value.length];
        for (int i = 0; i < value.length; i++) r[i] = (int) value[i];
        return r;
    }

    /**
     * An OID whose GETNEXT returns this one when it exists: a last arc 0 is dropped, any other
     * last arc is lowered by one.
     */
    public MibOID makePredecessor() {
        int n = value.length;
        if (n > 0 && value[n - 1] == 0) return new MibOID(java.util.Arrays.copyOf(value, n - 1));
        long[] p = value.clone();
        if (n > 0) p[n - 1]--;
        return new MibOID(p);
    }

    public String toString() {
        return new Oid(value).toString();
    }

    byte[] contents() throws MibException {
        if (value.length < 2 || value[0] > 2) throw new MibException("not an OID: " + this);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < value.length; i++) {
            long v = i == 1 ? value[0] * 40 + value[1] : value[i];
            for (int shift = 63; shift > 0; shift -= 7) {
                if ((v >>> shift) != 0) out.write((int) (0x80 | (v >>> shift) & 0x7f));
            }
            out.write((int) (v & 0x7f));
        }
        return out.toByteArray();
    }
}
