package mib;

/** IpAddress: four bytes in network order. */
public class MibIpAddress extends MibItem {
    byte[] value;

    MibIpAddress(byte[] value) {
        super(0x40);
        this.value = value;
    }

    /** Dotted quad. */
    public String toString() {
        return (value[0] & 0xff) + "." + (value[1] & 0xff) + "." + (value[2] & 0xff) + "." + (value[3] & 0xff);
    }

    byte[] contents() {
        return value;
    }
}
