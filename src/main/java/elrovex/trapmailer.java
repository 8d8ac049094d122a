package elrovex;

import IvUtil.DatabaseConnection;
import IvUtil.EmailTask;
import IvUtil.Log;
import IvUtil.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

import mib.MibInteger;
import mib.MibItem;
import mib.MibList;

/**
 * The service's trap mailer: receives SNMP v1 and v2c traps on UDP port trapmailer.port (default
 * 162) and mails a short text of each to the default addresses of the System email properties
 * rows, when sendAlarms is "1" as for alarm mails.
 */
public class trapmailer {
    Timer mailTimer = new Timer(true);

    /** The service is not needed: the mailer reads the database on its own. */
    public trapmailer(dataserver ds) {}

    /** Runs until the service ends; returns only when the port cannot be opened. */
    public void exec(String[] args) {
        int port = Utils.getIntSystemProperty("trapmailer.port", 162);
        DatagramSocket socket;
        try {socket = new DatagramSocket(port);}
        catch (Exception e) {
            Log.log("trapmailer cannot listen on UDP port " + port + " - traps are not mailed: " + e);
            return;
        }
        Log.log("trapmailer listening on UDP port " + port);
        byte[] buf = new byte[65535];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String sender = p.getAddress().getHostAddress();
                String text = trapText(Arrays.copyOf(p.getData(), p.getLength()));
                Log.log('3', "trap from " + sender + ": " + text);
                if (text != null) mail(sender, text);
            }
            catch (Exception e) {Log.logTrace(e);}
        }
    }

    /**
     * v1 Trap-PDU (164): enterprise, agent-addr, generic, specific, time-stamp, varbinds.
     * v2c SNMPv2-Trap-PDU (167): request-id, 0, 0, varbinds (sysUpTime.0, snmpTrapOID.0, ...).
     * Other messages give null.
     */
    static String trapText(byte[] msg) throws Exception {
        Vector<?> m = ((MibList) MibItem.decode(msg, 0)).getValue();
        MibList pdu = (MibList) m.get(2);
        Vector<?> f = pdu.getValue();
        StringBuilder sb = new StringBuilder();
        Vector<?> varbinds;
        if (pdu.getType() == 164) {
            sb.append("SNMPv1 trap enterprise ").append(f.get(0)).append(" agent ").append(f.get(1))
              .append(" generic ").append(((MibInteger) f.get(2)).getValue())
              .append(" specific ").append(((MibInteger) f.get(3)).getValue()).append('\n');
            varbinds = ((MibList) f.get(5)).getValue();
        }
        else if (pdu.getType() == 167) {
            varbinds = ((MibList) f.get(3)).getValue();
            String trapOid = "";
            for (Object vb : varbinds) {
                Vector<?> v = ((MibList) vb).getValue();
                if (v.get(0).toString().equals("1.3.6.1.6.3.1.1.4.1.0")) trapOid = v.get(1).toString();
            }
            sb.append("SNMPv2c trap ").append(trapOid).append('\n');
        }
        else return null;
        for (Object vb : varbinds) {
            Vector<?> v = ((MibList) vb).getValue();
            sb.append(v.get(0)).append(" = ").append(v.get(1)).append('\n');
        }
        return sb.toString();
    }

    /** Reads the System email rows as the database model class does (a later row wins). */
    void mail(String sender, String text) throws Exception {
        Properties props = new Properties();
        try (Connection con = DatabaseConnection.openLocalConnection();
             PreparedStatement ps = con.prepareStatement(
                 "select name,value from properties where reftype=? and refid=? and refname=? order by propid")) {
            ps.setString(1, "System");
            ps.setInt(2, 0);
            ps.setString(3, "email");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) props.setProperty(rs.getString(1), rs.getString(2));
        }
        if (!"1".equals(props.getProperty("sendAlarms"))) return;
        List<String> to = new ArrayList<String>();
        for (String s : props.getProperty("emailAddress", "").split(",")) to.add(s.trim());
        mailTimer.schedule(new EmailTask(to, props, new HashMap<Integer,String>(),
            "SNMP trap received from " + sender + ".\n" + text, "SNMP trap from " + sender), 0);
    }
}
