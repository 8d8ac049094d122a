package v3supp;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import IvUtil.Log;
import mib.MibInteger;
import mib.MibItem;
import mib.MibList;
import mib.MibOctetString;
import mib.MibPkt;
import mib.MibQuery;

/**
 * Turns the v1/v2c-shaped requests the pollers build into what the credential asks for, and v3
 * replies back into the v2 layout [version, community, PDU].
 */
public class V3Util {
    /** privacy salts: counted up from a random start so that none repeats */
    static final AtomicLong salt = new AtomicLong(new java.security.SecureRandom().nextLong());

    /**
     * The bytes to send for req under the credential credName, or null when nothing may be sent
     * (no such credential, or v3 before the engine and keys are known).
     * v1/v2c: req with the credential's community plus vlanSuffix. v3: a USM message whose msgID
     * is req's request-id, with the VLAN as context "vlan-N".
     */
    public static byte[] makeV3BerP(MibPkt req, String credName, V3Data v3, String vlanSuffix) {
        try {
            HiveData.HiveDataEntry hde = MibQuery.getCredentials(credName);
            if (hde == null) {
                return null;
            }
            if (hde.version != 3) {
                req.getValue().set(1, new MibOctetString((hde.community + vlanSuffix).getBytes(StandardCharsets.ISO_8859_1)));
                return req.toBER();
            }
            if (v3.engineID.length == 0 || (hde.auth > 0 && v3.localizedAuth == null)
                    || (hde.priv > 0 && v3.localizedPriv == null)) {
                return null;
            }
            MibList pdu = (MibList) req.getValue().elementAt(2);
            int reqId = (int) ((MibInteger) pdu.getValue().elementAt(0)).getValue();
            long time = System.currentTimeMillis() / 1000 + v3.enginetimeOffset;
            String context = vlanSuffix.isEmpty() ? "" : "vlan-" + vlanSuffix.substring(1);
            MibPkt msg = new MibPkt(3, pdu.getType(), reqId, new String(v3.engineID, StandardCharsets.ISO_8859_1),
                    (int) v3.engineBoots, hde.user, (int) time, context, 0, 0);
            MibList scoped = (MibList) msg.getValue().elementAt(3);
            scoped.getValue().set(2, pdu);
            byte flags = (byte) (4 | (hde.priv > 0 ? 2 : 0) | (hde.auth > 0 ? 1 : 0));
            ((MibList) msg.getValue().elementAt(1)).getValue().set(2, new MibOctetString(new byte[] {flags}));
            if (hde.priv > 0) {
                byte[] privParams = java.nio.ByteBuffer.allocate(8).putLong(salt.incrementAndGet()).array();
                MibList usm = (MibList) MibItem.decode(((MibOctetString) msg.getValue().elementAt(2)).getValue(), 0);
                usm.getValue().set(5, new MibOctetString(privParams));
                msg.getValue().set(2, new MibOctetString(usm.toBER()));
                byte[] cipher = hde.priv == 1 ? Secure.desEncrypt(v3.localizedPriv, privParams, scoped.toBER())
                        : Secure.aesEncrypt(v3.engineBoots, time, v3.localizedPriv, privParams, scoped.toBER());
                msg.getValue().set(3, new MibOctetString(cipher));
            }
            if (hde.auth == 1) {
                return Secure.authMD5(v3.localizedAuth, msg.toBER());
            } else if (hde.auth == 2) {
                return Secure.authSHA(v3.localizedAuth, msg.toBER());
            }
            return msg.toBER();
        } catch (Exception e) {
            Log.logTrace(e);
            return null;
        }
    }

    /**
     * v1/v2c replies come back as they are. A v3 reply comes back as [3, contextName, PDU], its
     * scoped PDU decrypted first when it is encrypted.
     */
    public static MibList convertV3toV2(MibList resp, V3Data v3) {
        if (((MibInteger) resp.getValue().elementAt(0)).getValue() != 3) {
            return resp;
        }
        try {
            MibItem scoped = resp.getValue().elementAt(3);
            if (scoped instanceof MibOctetString) {
                MibList usm = (MibList) MibItem.decode(((MibOctetString) resp.getValue().elementAt(2)).getValue(), 0);
                long boots = ((MibInteger) usm.getValue().elementAt(1)).getValue();
                long time = ((MibInteger) usm.getValue().elementAt(2)).getValue();
                byte[] salt = ((MibOctetString) usm.getValue().elementAt(5)).getValue();
                byte[] data = ((MibOctetString) scoped).getValue();
                byte[] plain = v3.privType == 1 ? Secure.desDecrypt(v3.localizedPriv, salt, data)
                        : Secure.aesDecrypt(boots, time, v3.localizedPriv, salt, data);
                scoped = MibItem.decode(plain, 0);
            }
            MibList v2 = new MibList(0x30);
            v2.getValue().add(resp.getValue().elementAt(0));
            v2.getValue().add(((MibList) scoped).getValue().elementAt(1));
            v2.getValue().add(((MibList) scoped).getValue().elementAt(2));
            return v2;
        } catch (Exception e) {
            throw new IllegalStateException("unreadable SNMPv3 reply", e);
        }
    }
}
