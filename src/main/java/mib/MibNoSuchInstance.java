package mib;

/** noSuchInstance (v2c): the object has no such row. */
public class MibNoSuchInstance extends MibItem {
    public MibNoSuchInstance() {
        super(0x81);
    }
}
