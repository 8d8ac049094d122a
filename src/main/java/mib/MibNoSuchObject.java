package mib;

/** noSuchObject (v2c): the agent does not know the object. */
public class MibNoSuchObject extends MibItem {
    public MibNoSuchObject() {
        super(0x80);
    }
}
