package elrovex;

import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Queries an ivdaemon on the LAN for product key, registration code and key code.
 */

public class elrovexAuth {
    public static String productKey = "";
    public static String keyCode = "";
    public static String regnCode= "";

    /**
     * Stays 0xfe unless a daemon reply arrives. Only 1 counts as verified.
     */
    public static int verifies = 0xfe;

    public static void main (String args[]) throws Exception {
        // args= [0] filename of status on success
        //  [1] address of daemon
        // Get the user verification . Blocking!
        doAuth(args[1]);
        // args[1] is the daemon address and args[0] the file written on success.
        if ( verifies != 1) return;

        // report success in an output text file
        FileWriter writer = new FileWriter(args[0]);
        writer.write("OK\r\n");
        writer.close();

    }

    public static void doAuth(String ip) {
        try {
            // Send request packet to the deamon.
            DatagramSocket ics = new DatagramSocket();
            // Set the timeout to just 1 second
            ics.setSoTimeout(1000);

            String daemonTarget = ip;
            InetAddress toAdd = InetAddress.getByName(daemonTarget);
            int toPort = 65402;

            // The request is the 13-byte signature plus version byte 7. The full 500-byte buffer
            // is sent, the rest zero.
            byte[] buf = new byte[500];
            int len=500;
            String signature = "daemonRequest";
            byte[] sigb = signature.getBytes();
            for (int i=0; i<13; i++)
                buf[i] = sigb[i];
            buf[13] = 0x07; // request version
            DatagramPacket icps = new DatagramPacket(buf, 0, len, toAdd, toPort );
            ics.send(icps);

            // wait for response
            while (true) {
                // The reply overwrites the request in the same buffer.
                DatagramPacket icpr = new DatagramPacket(buf,len);
                try {
                    ics.setSoTimeout(1000);
                    ics.receive(icpr);
                    // Check for signature:
                    String responseSignature = "daemonRespons";
                    byte[] rSigb = responseSignature.getBytes();
                    boolean match = true;
                    for (int i=0; i<13; i++)
                        if (buf[i] != rSigb[i]) {
                            match = false;
                            break;
                        }
                    if ( match ) {
                        // Byte 14 is the status and bytes 15-17 are the lengths. The three strings
                        // follow from byte 18: with n1=5 and n2=3, the key is 18-22, the code
                        // 23-25, and keyCode starts at 26.
                        verifies = (0xff)&buf[14];
                        int n1 =(0xff)&buf[15];
                        int n2 =(0xff)&buf[16];
                        int n3 =(0xff)&buf[17];
                        productKey = new String(buf, 18, n1);
                        regnCode = new String(buf, 18+n1, n2);
                        keyCode = new String(buf, 18+n1+n2, n3);
                        return;
                    }
                    // else not a daemon response, keep waiting
                }
                catch(java.net.SocketTimeoutException ste) {
                    // Waiting ends after 1 s with no packet. A non-matching packet starts a fresh
                    // wait. On timeout every field keeps its previous value.
                    return; // discard. Daemon may be misconfigured, not a problem.
                }
            }
        }
        catch (Exception ex) {}
    }
}
