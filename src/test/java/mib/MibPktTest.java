/*
 * Checks mib's BER encoding and decoding of SNMP packets. Requests built with MibPkt are compared
 * byte for byte with known encodings and then decoded back. Captured agent replies and an SNMPv3
 * report are decoded into the item types that callers read. Integer, OID and malformed-input edge
 * cases are also covered.
 */
package mib;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class MibPktTest {
    static final HexFormat HEX = HexFormat.of();

    /**
     * Walks nested lists by index. For example, list(msg, 2, 3, 0) is the PDU, then its varbind
     * list, then the first varbind. Every step must be a MibList, or the cast throws.
     */
    static Vector<MibItem> list(MibItem item, int... path) {
        for (int i : path) item = ((MibList) item).getValue().elementAt(i);
        return ((MibList) item).getValue();
    }

    @Test
    void getNextAndGetBulkEncodeAndDecodeBack() throws Exception {
        // GetNext as SNMPTarget.performV1Probe builds it; an snmpd answered these bytes with sysName.0
        MibPkt next = new MibPkt(161, 4713, "public", 0);
        // makePredecessor yields an OID just before the wanted one, asserted below as
        // 1.3.6.1.2.1.1.5, because GetNext returns the object after the one it is given.
        next.addOID(new MibOID("1.3.6.1.2.1.1.5.0").makePredecessor());
        byte[] ber = next.toBER();
        assertEquals("302602010004067075626c6963a11902021269020100020100300d300b06072b0601020101050500", HEX.formatHex(ber));
        MibList back = (MibList) MibItem.decode(ber, 0);
        // Element 2 of the message is the PDU; it keeps the type 161 (0xA1) that was passed to
        // MibPkt.
        assertEquals(161, back.getValue().elementAt(2).getType());
        assertEquals("1.3.6.1.2.1.1.5", list(back, 2, 3, 0).elementAt(0).toString());
        assertTrue(list(back, 2, 3, 0).elementAt(1) instanceof MibNull);

        // GetBulk as SNMPTarget.retBulkGet builds it, with arcs and a request-id needing several bytes
        MibPkt bulk = new MibPkt(165, 0x7fffff00, "public@12", 1, 0, 25);
        bulk.addOID(new MibOID("1.3.6.1.2.1.17.4.3.1.2.0.200.16384"));
        MibList b = (MibList) MibItem.decode(bulk.toBER(), 0);
        assertEquals(1, ((MibInteger) b.getValue().elementAt(0)).getValue());
        assertEquals("\"public@12\"", b.getValue().elementAt(1).toString());
        Vector<MibItem> pdu = list(b, 2);
        assertEquals(165, b.getValue().elementAt(2).getType());
        assertEquals("[2147483392, 0, 25]", pdu.subList(0, 3).toString());
        assertArrayEquals(new long[] {1, 3, 6, 1, 2, 1, 17, 4, 3, 1, 2, 0, 200, 16384},
                ((MibOID) list(b, 2, 3, 0).elementAt(0)).getValue());
        // Re-encoding the decoded message must give the same bytes, so decoding loses nothing.
        assertArrayEquals(bulk.toBER(), b.toBER());
    }

    @Test
    void agentReplyDecodesToTheValuesSnmpTargetReads() throws Exception {
        // net-snmp 5.9.3 answering a v2c Get: sysName, sysUpTime, ifPhysAddress.2,
        // ipAdEntIfIndex and ipAdEntNetMask of 127.0.0.1, ifInOctets.1, and an unknown object
        byte[] reply = HEX.parseHex("3081a202010104067075626c6963a2819402021267020100020100308187"
                + "301306082b0601020101050004076d696274657374300e06082b060102010103004302058e"
                + "3014060a2b0601020102020106020406a6a6779eb6c0"
                + "3012060d2b06010201041401027f000001020101"
                + "3015060d2b06010201041401037f0000014004ff000000"
                + "3011060a2b060102010202010a01410300bc4a"
                + "300c06082b060102010163008000");
        MibList rsp = (MibList) MibItem.decode(reply, 0);
        // Element 2 is the response PDU; its first two items are request-id 4711 and error-status
        // 0.
        assertEquals(4711, ((MibInteger) list(rsp, 2).elementAt(0)).getValue());
        assertEquals(0, ((MibInteger) list(rsp, 2).elementAt(1)).getValue());
        Vector<MibItem> vb = list(rsp, 2, 3);
        assertEquals("1.3.6.1.2.1.1.5.0", list(rsp, 2, 3, 0).elementAt(0).toString());
        MibItem[] v = new MibItem[vb.size()];
        // v holds the value half of each varbind, in the order the agent sent them.
        for (int i = 0; i < v.length; i++) v[i] = list(vb.elementAt(i)).elementAt(1);
        assertEquals("\"mibtest\"", v[0].toString());
        assertEquals("[OctetString]", v[0].getTypeString());
        // TimeTicks decode to a MibInteger that keeps its tag, and getTypeString reports that tag.
        assertEquals(1422, ((MibInteger) v[1]).getValue());
        assertEquals("[TimeTicks]", v[1].getTypeString());
        assertEquals("a6a6779eb6c0", HEX.formatHex(((MibOctetString) v[2]).getValue()));
        // This octet string prints as hex with a HEX: prefix, while the text in v[0] printed
        // quoted.
        assertEquals("HEX:a6a6779eb6c0", v[2].toString());
        assertEquals(1, ((MibInteger) v[3]).getValue());
        assertEquals("255.0.0.0", ((MibIpAddress) v[4]).toString());
        assertEquals("48202", v[5].toString());
        assertEquals("[Counter32]", v[5].getTypeString());
        // The agent's noSuchObject exception decodes to its own item type instead of failing.
        assertTrue(v[6] instanceof MibNoSuchObject);
        assertArrayEquals(reply, rsp.toBER());
    }

    @Test
    void v3EngineProbeAndTheAgentsReport() throws Exception {
        // SNMPTarget.performV3EngineId's probe; net-snmp answered it with the Report below
        byte[] probe = new MibPkt(3, 160, 4714, "", 0, "", 0, "", 0, 0).toBER();
        assertEquals("303a020103300f0202126a020300ffe30401040201030410300e0400020100020100040004000400"
                + "301204000400a00c0202126a0201000201003000", HEX.formatHex(probe));
        byte[] report = HEX.parseHex("306d020103300f0202126a020300ffe30401000201030421301f041180001f8880e2"
                + "95fa5c1ee2236b0000000002010102010e0400040004003034041180001f8880e295fa5c1ee2236b"
                + "000000000400a81d0202126a0201000201003011300f060a2b060106030f01010400410101");
        MibList rsp = (MibList) MibItem.decode(report, 0);
        // Element 1 is the v3 header; the report echoes the probe's 4714 as the header's first
        // item.
        assertEquals(4714, ((MibInteger) list(rsp, 1).elementAt(0)).getValue());
        // Element 3 is the scoped PDU, and its third item is the Report PDU, tag 168 (0xA8).
        assertEquals(168, list(rsp, 3).elementAt(2).getType());
        // Element 2 is an OCTET STRING holding BER-encoded security parameters, decoded here as
        // their own list. They give the engine ID, engine boots 1 and engine time 14.
        MibList usm = (MibList) MibItem.decode(((MibOctetString) rsp.getValue().elementAt(2)).getValue(), 0);
        assertEquals("80001f8880e295fa5c1ee2236b00000000", HEX.formatHex(((MibOctetString) usm.getValue().elementAt(0)).getValue()));
        assertEquals(1, ((MibInteger) usm.getValue().elementAt(1)).getValue());
        assertEquals(14, ((MibInteger) usm.getValue().elementAt(2)).getValue());
    }

    @Test
    void integerSignsAndBadInput() throws Exception {
        // Integers are minimal two's complement. -1 fits in the single byte 0xff, while 128 needs
        // a leading 0x00 so that it does not read as negative.
        assertEquals("0201ff", HEX.formatHex(new MibInteger(-1).toBER()));
        assertEquals("02020080", HEX.formatHex(new MibInteger(128).toBER()));
        // Unsigned tag 0x41 gets the same leading zero, so 0xffffffff takes five content bytes.
        assertEquals("410500ffffffff", HEX.formatHex(new MibInteger(0x41, 0xffffffffL).toBER()));
        // Tag 0x46 with nine bytes holds 2^64-1, which toString prints unsigned.
        MibInteger c64 = (MibInteger) MibItem.decode(HEX.parseHex("460900ffffffffffffffff"), 0);
        assertEquals("18446744073709551615", c64.toString());
        assertEquals(-129, ((MibInteger) MibItem.decode(new MibInteger(-129).toBER(), 0)).getValue());
        // Here makePredecessor lowers the last arc from 3 to 2.
        assertEquals("1.3.6.1.2.1.2.2.1.6.2", new MibOID("1.3.6.1.2.1.2.2.1.6.3").makePredecessor().toString());
        // This SEQUENCE claims five content bytes but only three follow, so decoding must throw.
        assertThrows(MibException.class, () -> MibItem.decode(HEX.parseHex("3005020101"), 0));
        // A non-numeric arc must raise MibException by the time the OID is encoded.
        assertThrows(MibException.class, () -> new MibOID("1.3.x").toBER());
    }
}
