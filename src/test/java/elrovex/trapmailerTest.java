/*
 * Starts trapmailer on a UDP port that was free a moment earlier. Its fresh database has email
 * properties pointing at a GreenMail SMTP server. The test then sends an SNMPv2c trap and an
 * SNMPv1 trap built from mib items and checks the mail each one produces. A second test holds the
 * port busy and requires exec to return within a time limit, without throwing.
 */
package elrovex;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import IvUtil.DatabaseConnection;
import jakarta.mail.internet.MimeMessage;
import mib.MibInteger;
import mib.MibItem;
import mib.MibList;
import mib.MibOID;
import mib.MibOctetString;
import testutil.TestDb;

class trapmailerTest {
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    @AfterEach
    void reset() {
        // Both properties are set by the tests; clearing them keeps one test's database and port
        // out of the next test.
        System.clearProperty("db.name");
        System.clearProperty("trapmailer.port");
    }

    /**
     * Builds a MibList with the given BER tag, filled with the items in order.
     */
    static MibList list(int type, MibItem... items) {
        MibList l = new MibList(type);
        for (MibItem i : items) l.getValue().add(i);
        return l;
    }

    static MibList message(int version, MibList pdu) {
        // An SNMP message: a SEQUENCE (0x30) of version, community "public" and the PDU. Version 1
        // is v2c and version 0 is v1.
        return list(0x30, new MibInteger(version), new MibOctetString("public".getBytes()), pdu);
    }

    @Test
    void v1AndV2cTrapsArriveAsMail() throws Exception {
        TestDb.fresh("mailt_trap");
        try (Connection con = DatabaseConnection.openLocalConnection()) {
            // Sets the recipient, turns alarms on and directs mail to GreenMail's dynamically
            // chosen SMTP port.
            PreparedStatement ps = con.prepareStatement("update properties set value=? where refname='email' and name=?");
            String[][] rows = {{"emailAddress", "ops@example.com"}, {"sendAlarms", "1"}, {"smtpPort", "" + mail.getSmtp().getPort()}};
            for (String[] r : rows) {
                ps.setString(1, r[1]);
                ps.setString(2, r[0]);
                ps.executeUpdate();
            }
        }
        // Binding port 0 and then closing the socket yields a port number for the mailer to listen
        // on.
        DatagramSocket free = new DatagramSocket(0);
        int port = free.getLocalPort();
        free.close();
        System.setProperty("trapmailer.port", "" + port);
        // exec runs the receive loop, so it gets its own daemon thread, which cannot keep the JVM
        // alive.
        Thread t = new Thread(() -> new trapmailer(null).exec(new String[0]));
        t.setDaemon(true);
        t.start();

        MibList varbind = list(0x30, new MibOID("1.3.6.1.2.1.2.2.1.1.3"), new MibInteger(3));
        // A v2c trap PDU (0xA7) with request-id 7. Its varbinds are sysUpTime.0 as TimeTicks
        // (0x43), snmpTrapOID.0 naming the trap, and then the interface varbind.
        byte[] v2 = message(1, list(0xA7, new MibInteger(7), new MibInteger(0), new MibInteger(0), list(0x30,
            list(0x30, new MibOID("1.3.6.1.2.1.1.3.0"), new MibInteger(0x43, 100)),
            list(0x30, new MibOID("1.3.6.1.6.3.1.1.4.1.0"), new MibOID("1.3.6.1.6.3.1.1.5.3")), varbind))).toBER();
        byte[] v1 = message(0, list(0xA4, new MibOID("1.3.6.1.4.1.9"), MibItem.decode(new byte[] {0x40, 4, 10, 1, 2, 3}, 0),
            new MibInteger(6), new MibInteger(42), new MibInteger(0x43, 100), list(0x30, varbind))).toBER();
        DatagramSocket s = new DatagramSocket();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // the mailer may not listen yet: repeat until the first mail arrives
        for (int i = 0; i < 20 && mail.getReceivedMessages().length == 0; i++) {
            s.send(new DatagramPacket(v2, v2.length, lo, port));
            mail.waitForIncomingEmail(500, 1);
        }
        // Repeated sends can produce several v2c mails. n counts them, so the v1 mail is the one
        // at index n.
        int n = mail.getReceivedMessages().length;
        s.send(new DatagramPacket(v1, v1.length, lo, port));
        assertTrue(mail.waitForIncomingEmail(10000, n + 1));

        MimeMessage[] got = mail.getReceivedMessages();
        // The subject names the sender's address; got[0] always comes from a v2c trap.
        assertEquals("SNMP trap from 127.0.0.1", got[0].getSubject());
        assertEquals("ops@example.com", got[0].getAllRecipients()[0].toString());
        String body = GreenMailUtil.getBody(got[0]);
        assertTrue(body.contains("SNMPv2c trap 1.3.6.1.6.3.1.1.5.3"), body);
        assertTrue(body.contains("1.3.6.1.2.1.2.2.1.1.3 = 3"), body);
        body = GreenMailUtil.getBody(got[n]);
        assertTrue(body.contains("enterprise 1.3.6.1.4.1.9 agent 10.1.2.3 generic 6 specific 42"), body);
        assertTrue(body.contains("1.3.6.1.2.1.2.2.1.1.3 = 3"), body);
    }

    @Test
    void portInUseIsLoggedNotThrown() throws Exception {
        try (DatagramSocket busy = new DatagramSocket(0)) {
            System.setProperty("trapmailer.port", "" + busy.getLocalPort());
            // The test fails if exec throws or is still running after ten seconds while busy holds
            // the port.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new trapmailer(null).exec(new String[0]));
        }
    }
}
