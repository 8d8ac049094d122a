package mib;

/** endOfMibView (v2c): nothing follows the OID. */
public class MibEndOfMibView extends MibItem {
    public MibEndOfMibView() {
        super(0x82);
    }
}
