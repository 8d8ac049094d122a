/*
 * Serves one Modbus/TCP client. Each pass of the loop reads a full frame into buf and checks its
 * header, then lets dataserver.processCommand rewrite the same buffer into the reply and writes
 * back the number of bytes it returns. The worker registers with the server's idle timer, which
 * calls probe. Once ten seconds pass without a valid frame, probe closes the socket, which ends
 * the blocked read and so the loop.
 */
package elrovex;

import IvUtil.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

// Worker thread serving one Modbus/TCP client connection

class Worker extends Thread {
    dataserver ds;
    Socket cs;
    InputStream is;
    OutputStream os;
    /**
     * Sized for the largest frame: six header bytes plus at most 255 counted by the length byte.
     */
    byte[] buf = new byte[261];
    long timeoutBase = System.currentTimeMillis();
    String clientID = "";
    Worker(dataserver ds, Socket cs) {this.ds=ds; this.cs=cs;}
    public void run() {
        clientID = cs.getInetAddress().toString();
        boolean localClient = cs.getInetAddress().isLoopbackAddress();
        ds.idler.addThread(this);
        try {
            is = cs.getInputStream(); os = cs.getOutputStream();
            boolean closed = false;
            while (true) {// handle one transaction - note assumption that protocol ID is always 0
                int received=0, desiredLen=6;
                while (received<desiredLen) {
                    try {
                        // a SocketException is treated like end of stream
                        int count = is.read(buf,received,desiredLen-received);
                        if (count <= 0) {closed = true; break;}
                        received += count;
                    }
                    catch (SocketException x) { closed = true; break;}
                    // Once the six header bytes are in, the length byte extends the target; e.g.
                    // buf[5]=6 gives 12 bytes, the size of a register read request.
                    if (received >= 6 && desiredLen==6) desiredLen += (0xFF & (int) buf[5]); //length byte
                }
                if (closed) break;
                // This frame matches the one killMyself sends, and it is honored only from a
                // loopback address.
                if (localClient && buf[2]==(byte) 0xDE && buf[3]==(byte) 0xAD && buf[4]==(byte) 0 && buf[5]==(byte) 4 && buf[6]==(byte) 's' && buf[7]==(byte) 't' && buf[8]==(byte) 'o' && buf[9]==(byte) 'p') System.exit(0);
                // Bytes 2 and 3 and the high length byte must all be zero; anything else ends the
                // session.
                if (buf[2]!=(byte) 0 || buf[3]!=(byte) 0 || buf[4]!=(byte) 0) {
                    Log.log ("incoming protocol error");
                    break;
                }
                // Only a complete, accepted frame resets the idle clock that probe checks.
                timeoutBase = System.currentTimeMillis();
                int sendLen = ds.processCommand(buf,desiredLen);
                os.write(buf,0,sendLen); os.flush();
            }
            if (cs!=null) cs.close();
        }
        catch (IOException x) {
            Log.log (""+x);
            try {if (cs!=null) cs.close();}
            catch (IOException y) { Log.log (""+y); }
        }
        ds.idler.removeThread(this);
    }
    // idle socket closer
    void probe() {
        if (cs==null) return;
        if (System.currentTimeMillis() - timeoutBase > 10000L) {
            Log.log ("closing session from " + clientID + " because idle timeout expired");
            // Clearing cs makes later probes return at once.
            try {cs.close(); cs=null;}
            catch (IOException x) { Log.log (""+x); }
        }
    }
}
