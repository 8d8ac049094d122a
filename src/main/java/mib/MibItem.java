/*
 * One BER value of an SNMP message and the code that reads and writes it. Subclasses pass their
 * tag to the constructor and override contents(), and toBER() puts the tag and a definite length
 * in front of those bytes. decode turns a buffer back into the matching subclass. It recurses into
 * SEQUENCE and PDU tags to build a MibList tree, and every nested call moves the caller's cursor
 * through the shared one-element pos array.
 */
package mib;

import java.io.ByteArrayOutputStream;

/**
 * One BER value (tag, length, contents) of an SNMP message.
 */
public abstract class MibItem {
    int type;

    MibItem(int type) {
        this.type = type;
    }

    /** The BER tag, e.g. 0x30 SEQUENCE, 0xA2 Response, 168 Report. */
    public int getType() {
        return type;
    }

    /** Bracketed type name, as stored in oidval.type. */
    public String getTypeString() {
        switch (type) {
            case 0x02: return "[Integer]";
            case 0x04: return "[OctetString]";
            case 0x05: return "[Null]";
            case 0x06: return "[OID]";
            case 0x40: return "[IpAdrs]";
            case 0x41: return "[Counter32]";
            case 0x42: return "[Gauge32]";
            case 0x43: return "[TimeTicks]";
            case 0x46: return "[Counter64]";
            case 0x80: return "[NoSuchObject]";
            case 0x81: return "[NoSuchInstance]";
            case 0x82: return "[EndOfMibView]";
            // Any tag not listed here falls through to "[Sequence]", including 0x30 and the PDU
            // tags.
            default: return "[Sequence]";
        }
    }

    public String toString() {
        return getTypeString();
    }

    /** The contents octets. */
    byte[] contents() throws MibException {
        return new byte[0];
    }

    public byte[] toBER() throws MibException {
        byte[] c = contents();
        ByteArrayOutputStream out = new ByteArrayOutputStream(c.length + 6);
        out.write(type);
        // Short form for lengths below 128. For longer contents, 300 bytes gives n = 2 and writes
        // 0x82 0x01 0x2C.
        if (c.length < 128) {
            out.write(c.length);
        } else {
            int n = c.length > 0xffffff ? 4 : c.length > 0xffff ? 3 : c.length > 0xff ? 2 : 1;
            out.write(0x80 | n);
            // write keeps only the low eight bits of each shifted length.
            for (int i = n - 1; i >= 0; i--) out.write(c.length >> (8 * i));
        }
        out.write(c, 0, c.length);
        return out.toByteArray();
    }

    /** Decodes the value starting at off, with everything it contains. */
    public static MibItem decode(byte[] buf, int off) throws MibException {
        return decode(buf, new int[] {off}, buf.length);
    }

    /** Decodes the value at pos[0], which must end by limit, and moves pos[0] past it. */
    static MibItem decode(byte[] buf, int[] pos, int limit) throws MibException {
        int off = pos[0];
        if (off + 2 > limit) throw new MibException("truncated BER at " + off);
        int tag = buf[off] & 0xff;
        int len = buf[off + 1] & 0xff;
        int p = off + 2;
        // Only one to four length octets are accepted; a plain 0x80 and longer length forms are
        // rejected below.
        if (len > 0x80 && len <= 0x84) {
            int n = len & 0x7f;
            if (p + n > limit) throw new MibException("truncated BER length at " + off);
            len = 0;
            for (int i = 0; i < n; i++) len = (len << 8) | (buf[p++] & 0xff);
        } else if (len >= 0x80) {
            throw new MibException("unsupported BER length at " + off);
        }
        int end = p + len;
        // len < 0 catches a four-octet length whose top bit turns the int negative.
        if (len < 0 || end > limit) throw new MibException("BER value runs past its end at " + off);
        MibItem item;
        switch (tag) {
            case 0x02: case 0x41: case 0x42: case 0x43: case 0x46:
                // Nine bytes allow a full unsigned 64-bit value after a leading zero byte.
                if (len == 0 || len > 9) throw new MibException("bad integer length " + len);
                // Only INTEGER is sign-extended: the bytes FF 38 decode to -200 under tag 0x02 but
                // to 65336 under Counter32.
                long v = (tag == 0x02 && buf[p] < 0) ? -1 : 0;
                for (int i = p; i < end; i++) v = (v << 8) | (buf[i] & 0xff);
                item = new MibInteger(tag, v);
                break;
            case 0x04:
                item = new MibOctetString(java.util.Arrays.copyOfRange(buf, p, end));
                break;
            case 0x05: item = new MibNull(); break;
            case 0x06: item = new MibOID(buf, p, end); break;
            case 0x40:
                if (len != 4) throw new MibException("bad IpAddress length " + len);
                item = new MibIpAddress(java.util.Arrays.copyOfRange(buf, p, end));
                break;
            case 0x80: item = new MibNoSuchObject(); break;
            case 0x81: item = new MibNoSuchInstance(); break;
            case 0x82: item = new MibEndOfMibView(); break;
            default:
                if (tag != 0x30 && (tag < 0xa0 || tag > 0xa8)) throw new MibException("unknown BER tag " + tag + " at " + off);
                MibList list = new MibList(tag);
                // Children are read from just after the header, each bounded by this value's end.
                pos[0] = p;
                while (pos[0] < end) list.value.add(decode(buf, pos, end));
                item = list;
        }
        // Every branch leaves pos[0] just past this value, so the caller continues at the next
        // sibling.
        pos[0] = end;
        return item;
    }
}
