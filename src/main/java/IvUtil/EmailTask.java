package IvUtil;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * One mail, sent on the mail Timer's thread. The SMTP server comes from the System email
 * properties rows: smtpHost (default 127.0.0.1), smtpPort (default 25), smtpFrom (empty: the
 * mail library's local address), and smtpUser/smtpPassword for a login when smtpUser is set.
 * run() catches everything, since an exception would cancel the Timer.
 */
public class EmailTask extends TimerTask {
    List<String> to;
    Properties emailProps;
    String body;
    String subject;

    /** strings (the strings table) is not needed to send. */
    public EmailTask(List<String> to, Properties emailProps, Map<Integer,String> strings, String body, String subject) {
        this.to = to;
        this.emailProps = emailProps;
        this.body = body;
        this.subject = subject;
    }

    public void run() {
        try {
            Set<String> addresses = new LinkedHashSet<String>();
            for (String s : to) if (s.trim().length() > 0) addresses.add(s.trim());
            if (addresses.isEmpty()) return;
            Properties p = new Properties();
            p.setProperty("mail.smtp.host", emailProps.getProperty("smtpHost", "127.0.0.1").trim());
            p.setProperty("mail.smtp.port", emailProps.getProperty("smtpPort", "25").trim());
            p.setProperty("mail.smtp.connectiontimeout", "30000");
            p.setProperty("mail.smtp.timeout", "30000");
            String user = emailProps.getProperty("smtpUser", "").trim();
            if (user.length() > 0) p.setProperty("mail.smtp.auth", "true");
            MimeMessage msg = new MimeMessage(Session.getInstance(p));
            String from = emailProps.getProperty("smtpFrom", "").trim();
            if (from.length() > 0) msg.setFrom(new InternetAddress(from));
            else msg.setFrom();
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(String.join(",", addresses)));
            msg.setSubject(subject);
            msg.setText(body);
            msg.setSentDate(new Date());
            if (user.length() > 0) Transport.send(msg, user, emailProps.getProperty("smtpPassword", ""));
            else Transport.send(msg);
            Log.log(Utils.now() + "email \"" + subject + "\" sent to " + addresses);
        }
        catch (Throwable t) {Log.logTrace(t);}
    }
}
