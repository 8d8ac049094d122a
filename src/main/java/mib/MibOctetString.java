package mib;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/** OCTET STRING: text, MAC addresses, engine IDs, the v3 security parameters. */
public class MibOctetString extends MibItem {
    byte[] value;

    public MibOctetString(byte[] value) {
        super(0x04);
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    /** Printable text in double quotes, anything else as HEX: and the bytes in hex. */
    public String toString() {
        return toString(false);
    }

    /** With forceText the bytes are always given as (UTF-8) text in double quotes. */
    public String toString(boolean forceText) {
        boolean text = true;
        for (byte c : value) {
            if ((c < 0x20 || c > 0x7e) && c != '\t' && c != '\r' && c != '\n') text = false;
        }
        if (text || forceText) return "\"" + new String(value, StandardCharsets.UTF_8) + "\"";
        return "HEX:" + HexFormat.of().formatHex(value);
    }

    byte[] contents() {
        return value;
    }
}
