package elrovex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import IvUtil.Utils;

/** Each licence check refuses what it must. No test here makes a valid key. */
class LicenceTest {
    static Document xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes()));
    }

    @Test
    void siteLicenceWithoutMatchingSigIsRefused() throws Exception {
        String hex = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        assertFalse(new SiteLicense(xml("<elrovex><sitelicense sig='" + hex + "' val='7'><line c='Plant 1'/></sitelicense></elrovex>")).isValid());
        assertFalse(new SiteLicense(xml("<elrovex><sitelicense val='7'><line c='Plant 1'/></sitelicense></elrovex>")).isValid());
    }

    @Test
    void regnKeyNotForThisMachineIsRefused() {
        RegnCheck rc = new RegnCheck();
        rc.setRegnHash("9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08");
        rc.recordMAC();
        rc.installCheck();
        assertEquals(0, rc.getPerm() >>> 40);
    }

    @Test
    void evaluationDateCountsOnlyWhenSigned() {
        try {
            System.setProperty("site.license.expires", "2999-12-31");
            assertTrue(Utils.evalLicenseDaysLeft() < 0, "unsigned");
            System.setProperty("site.license.sig", "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08");
            assertTrue(Utils.evalLicenseDaysLeft() < 0, "altered");
            System.clearProperty("site.license.expires");
            assertTrue(Utils.evalLicenseDaysLeft() < 0, "signature without date");
            System.clearProperty("site.license.sig");
            assertTrue(Utils.evalLicenseDaysLeft() >= 0, "no evaluation lines");
        }
        finally {
            System.clearProperty("site.license.expires");
            System.clearProperty("site.license.sig");
        }
    }
}
