/*
 * Drives Intravue's alarm and test emails into a GreenMail SMTP server running in-process on a
 * free port. The test rewrites the email rows of properties to point at that port and seeds one
 * device with a pinged interface. It then imports the model and checks the alarm message's
 * subject, body, sender and recipient count, and then the test email.
 */
package database;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import IvUtil.DatabaseConnection;
import jakarta.mail.internet.MimeMessage;
import testutil.TestDb;

class IntravueEmailTest {
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    /**
     * Removes the db.name system property after each test so it does not leak into other test
     * classes.
     */
    @AfterEach
    void reset() {
        System.clearProperty("db.name");
    }

    /** email= and "send test email" mail through EmailTask to the SMTP server of the email rows. */
    @Test
    void adminAndTestMailsReachTheSmtpServer() throws Exception {
        TestDb.fresh("mailt_dbm");
        Intravue iv = new Intravue();
        try (Connection con = DatabaseConnection.openLocalConnection(); Statement s = con.createStatement()) {
            PreparedStatement ps = con.prepareStatement("update properties set value=? where refname='email' and name=?");
            // The address list holds one address twice and an empty entry between commas, and the
            // single recipient asserted below shows both are dropped.
            String[][] rows = {{"emailAddress", " ops@example.com, ,ops@example.com"}, {"sendAlarms", "1"},
                {"smtpPort", "" + mail.getSmtp().getPort()}, {"smtpFrom", "iv@example.com"}};
            for (String[] r : rows) {
                ps.setString(1, r[1]);
                ps.setString(2, r[0]);
                ps.executeUpdate();
            }
            // device 10 with pinged interface 11 at 127.0.0.5, mailing the default addresses
            s.executeUpdate("insert into descriptor (descid,networkid,desctype) values (10,1,'D'),(11,1,'If')");
            s.executeUpdate("insert into desclink (linkid,parent,child) values (2,1,10),(3,10,11)");
            s.executeUpdate("insert into ifdesc (ifid,descid,ipaddress,ifwaspinged) values (1,11,'127.0.0.5',1)");
            s.executeUpdate("insert into devicedesc (deviceid,descid,sendtodefaultuser) values (1,10,1)");
            iv.importFromSQL(s);
        }

        iv.processEmailEvent(10, "door open at $ip");
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("Intravue alarm ip=127.0.0.5", m.getSubject());
        assertEquals("door open at 127.0.0.5", m.getContent().toString().trim());
        assertEquals("iv@example.com", m.getFrom()[0].toString());
        assertEquals(1, m.getAllRecipients().length);

        iv.processSendTestEmail();
        // waitForIncomingEmail counts every message received so far, so 2 here means the test
        // email arrived after the alarm.
        assertTrue(mail.waitForIncomingEmail(10000, 2));
        assertEquals("Intravue test email", mail.getReceivedMessages()[1].getSubject());
    }
}
