package mib;

import java.nio.charset.StandardCharsets;

/**
 * An SNMP message.
 * v1/v2c: [version, community, PDU]; v3: [3, header [msgID, maxSize, flags, securityModel],
 * OCTET STRING holding the USM parameters [engineID, boots, time, user, authParams,
 * privParams], scoped PDU [contextEngineID, contextName, PDU]].
 * A PDU is [request-id, error-status (non-repeaters), error-index (max-repetitions), varbinds].
 */
public class MibPkt extends MibList {
    MibList varbinds = new MibList(0x30);

    /** A v1 message. */
    public MibPkt(int pduType, int reqId, String community) {
        this(pduType, reqId, community, 0);
    }

    /** version 0 is v1, 1 is v2c. */
    public MibPkt(int pduType, int reqId, String community, int version) {
        this(pduType, reqId, community, version, 0, 0);
    }

    /** GetBulk (0xA5) carries nonRepeaters and maxRepetitions where other PDUs carry 0, 0. */
    public MibPkt(int pduType, int reqId, String community, int version, int nonRepeaters, int maxRepetitions) {
        super(0x30);
        value.add(new MibInteger(version));
        value.add(new MibOctetString(community.getBytes(StandardCharsets.ISO_8859_1)));
        value.add(pdu(pduType, reqId, nonRepeaters, maxRepetitions));
    }

    /**
     * A v3 message with msgID = request-id, reportable flag only (noAuthNoPriv), the
     * user-based security model and empty authentication and privacy parameters.
     */
    public MibPkt(int version, int pduType, int reqId, String engineId, int engineBoots, String user,
            int engineTime, String contextName, int nonRepeaters, int maxRepetitions) throws MibException {
        super(0x30);
        value.add(new MibInteger(version));
        MibList header = new MibList(0x30);
        header.value.add(new MibInteger(reqId));
        header.value.add(new MibInteger(65507));
        header.value.add(new MibOctetString(new byte[] {4}));
        header.value.add(new MibInteger(3));
        value.add(header);
        byte[] engine = engineId.getBytes(StandardCharsets.ISO_8859_1);
        MibList usm = new MibList(0x30);
        usm.value.add(new MibOctetString(engine));
        usm.value.add(new MibInteger(engineBoots));
        usm.value.add(new MibInteger(engineTime));
        usm.value.add(new MibOctetString(user.getBytes(StandardCharsets.ISO_8859_1)));
        usm.value.add(new MibOctetString(new byte[0]));
        usm.value.add(new MibOctetString(new byte[0]));
        value.add(new MibOctetString(usm.toBER()));
        MibList scoped = new MibList(0x30);
        scoped.value.add(new MibOctetString(engine));
        scoped.value.add(new MibOctetString(contextName.getBytes(StandardCharsets.ISO_8859_1)));
        scoped.value.add(pdu(pduType, reqId, nonRepeaters, maxRepetitions));
        value.add(scoped);
    }

    MibList pdu(int pduType, int reqId, int f2, int f3) {
        MibList pdu = new MibList(pduType);
        pdu.value.add(new MibInteger(reqId));
        pdu.value.add(new MibInteger(f2));
        pdu.value.add(new MibInteger(f3));
        pdu.value.add(varbinds);
        return pdu;
    }

    /** Adds a varbind asking for oid (value NULL). */
    public void addOID(MibOID oid) {
        MibList vb = new MibList(0x30);
        vb.value.add(oid);
        vb.value.add(new MibNull());
        varbinds.value.add(vb);
    }
}
