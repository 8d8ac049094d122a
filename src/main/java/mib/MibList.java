package mib;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/** A SEQUENCE or an SNMP PDU (tags 0xA0-0xA8): a list of values. */
public class MibList extends MibItem {
    Vector<MibItem> value = new Vector<MibItem>();

    public MibList(int type) {
        super(type);
    }

    /** The list itself: changes to it change what toBER() gives. */
    public Vector<MibItem> getValue() {
        return value;
    }

    public String toString() {
        return value.toString();
    }

    byte[] contents() throws MibException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (MibItem item : value) {
            byte[] b = item.toBER();
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }
}
