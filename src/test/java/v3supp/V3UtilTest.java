/*
 * Checks V3Util in both directions of an SNMP exchange. makeV3BerP turns a MibPkt into bytes for a
 * named credential: as v2c with the stored community, or as v3 with SHA authentication and DES or
 * AES privacy. convertV3toV2 turns v3 messages, both built ones and captured agent replies, back
 * into the v2 layout. Credentials are put straight into HiveData.entries, and SNMPTarget's private
 * engine time probe is reached by reflection.
 */
package v3supp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import IvUtil.IpG;
import elrovex.SNMPTarget;
import mib.MibItem;
import mib.MibList;
import mib.MibOID;
import mib.MibPkt;

class V3UtilTest {
    static final byte[] ENGINE = Secure.fromHex("80001f8880aabbccdd");

    /**
     * In these tests auth 0 means none and 2 means SHA, while priv 1 means DES and 2 means AES.
     */
    static HiveData.HiveDataEntry credential(String name, int version, String community, int auth, int priv) {
        HiveData.numEntries(); // load the store, then add to it
        HiveData.HiveDataEntry e = new HiveData.HiveDataEntry();
        e.version = version;
        e.community = community;
        e.user = "sha_aes";
        e.auth = auth;
        e.priv = priv;
        // Map.put replaces any entry of the same name, so a test can redefine v3test.
        HiveData.entries.put(name, e);
        return e;
    }

    static MibList item(MibList l, int i) {
        return (MibList) l.getValue().elementAt(i);
    }

    @Test
    void v2cRequestCarriesTheCommunityAndNothingGoesWithoutCredentialOrEngine() throws Exception {
        credential("v2test", 2, "secret", 0, 0);
        // The @5 after the credential name is a suffix that ends up on the community, giving
        // secret@5.
        MibPkt req = new MibPkt(165, 12, "v2test@5", 1, 0, 25);
        // Element 1 of the decoded v2c message is the community, read by splitting the message's
        // toString.
        assertEquals("\"secret@5\"", MibItem.decode(V3Util.makeV3BerP(req, "v2test", new V3Data(), "@5"), 0)
                .toString().split(", ")[1]);
        // Both an unknown name and a v3 credential whose V3Data has no engine ID give null.
        assertNull(V3Util.makeV3BerP(req, "@", new V3Data(), ""));
        credential("v3test", 3, "", 2, 2);
        assertNull(V3Util.makeV3BerP(req, "v3test", new V3Data(), ""));
    }

    /** A GetBulk for a VLAN, authenticated with SHA and encrypted with DES, then AES. */
    @Test
    void authPrivRequestIsEncodedAndReadBack() throws Exception {
        for (int priv = 1; priv <= 2; priv++) {
            credential("v3test", 3, "", 2, priv);
            V3Data v3 = new V3Data();
            // The v3 state is filled by hand, and both keys are localised with SHA to the same
            // engine ID.
            v3.engineID = ENGINE;
            v3.engineBoots = 3;
            v3.privType = priv;
            v3.localizedAuth = Secure.localizeSHA("authpass123".getBytes(), ENGINE);
            v3.localizedPriv = Secure.localizeSHA("privpass123".getBytes(), ENGINE);
            MibPkt req = new MibPkt(165, 4711, "v3test@12", 1, 0, 25);
            req.addOID(new MibOID("1.3.6.1.2.1.17.4.3.1.2"));
            byte[] ber = V3Util.makeV3BerP(req, "v3test", v3, "@12");

            // Recomputing the digest over the finished message must give back the same bytes.
            assertArrayEquals(ber, Secure.authSHA(v3.localizedAuth, ber)); // carries its own digest
            MibList msg = (MibList) MibItem.decode(ber, 0);
            // The header holds msgID 4711, the request-id, then max size 65507, flags 07 (auth,
            // priv, reportable) and security model 3.
            assertEquals("[4711, 65507, HEX:07, 3]", item(msg, 1).toString());
            MibList v2 = V3Util.convertV3toV2(msg, v3);
            // In the v2 layout, element 1 holds vlan-12, made from the @12 suffix.
            assertEquals("\"vlan-12\"", v2.getValue().elementAt(1).toString());
            assertEquals(165, item(v2, 2).getType());
            // The decrypted PDU matches the request: request-id 4711, non-repeaters 0,
            // max-repetitions 25 and one varbind with Null.
            assertEquals("[4711, 0, 25, [[1.3.6.1.2.1.17.4.3.1.2, [Null]]]]", item(v2, 2).toString());
        }
    }

    /** The scanner's engine time probe for an AES credential carries its scoped PDU encrypted. */
    @Test
    void engineTimeProbeOfAnAesCredentialIsEncrypted() throws Exception {
        credential("v3test", 3, "", 2, 2);
        // The values set on this V3Data below are the ones the probe is expected to use for this
        // address.
        IpG ip = IpG.createIpG("10.9.0.3", 0);
        V3Data v3 = V3Data.ofTarget(ip);
        v3.engineID = ENGINE;
        v3.engineBoots = 3;
        v3.localizedAuth = Secure.localizeSHA("authpass123".getBytes(), ENGINE);
        v3.localizedPriv = Secure.localizeSHA("privpass123".getBytes(), ENGINE);
        SNMPTarget target = new SNMPTarget(ip, "");
        // The credential for the scan is a private field, so reflection sets it.
        Field credential = SNMPTarget.class.getDeclaredField("communityThisScan");
        credential.setAccessible(true);
        credential.set(target, "v3test");
        Method probe = SNMPTarget.class.getDeclaredMethod("performV3EngineTime", int.class);
        probe.setAccessible(true);
        // 7 is the argument given to the probe, and it comes back as the msgID in the header.
        MibList msg = (MibList) MibItem.decode((byte[]) probe.invoke(target, 7), 0);
        assertEquals("[7, 65507, HEX:07, 3]", item(msg, 1).toString());
        assertEquals(0x04, msg.getValue().elementAt(3).getType()); // an encrypted OCTET STRING, not the PDU's SEQUENCE
    }

    /** Replies captured from net-snmp's snmpd for users sha_aes and md5_des (authpass123 / privpass123). */
    @Test
    void repliesComeBackInTheV2Layout() throws Exception {
        MibList v2reply = new MibPkt(0xa2, 9, "public", 1);
        // A message that is already v2 comes back as the same object.
        assertSame(v2reply, V3Util.convertV3toV2(v2reply, new V3Data()));

        String[] captured = {
            "307C0201033010020353932E020300FFE304010302010304343032040980001F8880AABBCCDD02010102010A04077368615F61"
            + "6573040C8DEC3A0A6303C722F70908A90408BA9851A6A555A3DF042FFAD35504566BDC85700964F5F1FB616B04106BA185"
            + "8CF6153882DBBEA8E0A382664C95FBD9C36ACFD8BE13E10331B0",
            "307E0201033011020435A52AD4020300FFE304010302010304343032040980001F8880AABBCCDD02010102010A04076D6435"
            + "5F646573040C037225991E173330ADDF9E6E04080000000172A4C50904308007914DBE4C61764B8535C6F264D9D9A4E308"
            + "C56F6391BD468DF1E0C85EFB239805CAE76F58473071BA278F0AF26895"};
        for (int i = 0; i < 2; i++) {
            byte[] reply = Secure.fromHex(captured[i]);
            V3Data v3 = new V3Data();
            // i 0 is the sha_aes reply (priv 2, AES), and i 1 is the md5_des reply (priv 1, DES).
            v3.privType = 2 - i;
            if (i == 0) {
                // Each reply must first verify with its user's localised auth key; only then is
                // its priv key set for decryption.
                assertArrayEquals(reply, Secure.authSHA(Secure.localizeSHA("authpass123".getBytes(), ENGINE), reply));
                v3.localizedPriv = Secure.localizeSHA("privpass123".getBytes(), ENGINE);
            } else {
                assertArrayEquals(reply, Secure.authMD5(Secure.localizeMD5("authpass123".getBytes(), ENGINE), reply));
                v3.localizedPriv = Secure.localizeMD5("privpass123".getBytes(), ENGINE);
            }
            MibList v2 = V3Util.convertV3toV2((MibList) MibItem.decode(reply, 0), v3);
            assertEquals(0xa2, item(v2, 2).getType());
            // Both replies decrypt to a response (0xa2) giving sysName.0 as "vm".
            assertEquals("[[1.3.6.1.2.1.1.5.0, \"vm\"]]", item(item(v2, 2), 3).toString());
        }
    }
}
