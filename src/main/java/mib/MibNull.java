package mib;

/** NULL, the value of every varbind in a request. */
public class MibNull extends MibItem {
    public MibNull() {
        super(0x05);
    }
}
