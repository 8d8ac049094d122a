/*
 * Keeps a Modbus register table that polled OID values are written into and that Modbus/TCP
 * clients read with function 3 and overwrite with function 16. Table access goes through
 * synchronized methods, so poller updates and client requests never interleave. The constructor
 * creates the idle timer and poller, optionally redirects standard output, builds the table and
 * then starts the listener. main first copies the properties file into system properties, which
 * later code reads. Called with "stop", main instead sends a local stop frame that workers answer
 * by exiting the process.
 */
package elrovex;

import IvUtil.Log;
import IvUtil.Utils;
import IvUtil.Version;

import Util.IvserverProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class dataserver {
    boolean logSql = false;
    static elrovex host = null;
    public final String version = Version.getVersion();
    public static void setHost(elrovex h) { host = h; }

    /**
     * Returns null when the file cannot be read or parsed; read errors are dropped without a log
     * entry.
     */
    public static Document fileToDom(File   filename) {
        Document doc = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or external DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            try (FileReader fr = new FileReader(filename)) {
                doc = db.parse(new InputSource(fr));
            }
        }
        catch (ParserConfigurationException pe) {Log.logTrace(pe);}
        catch (IOException ioe) {
        } catch (SAXParseException spe) {
            System.err.println(Utils.now() + "XML parse error line " + spe.getLineNumber() + " col " + spe.getColumnNumber());
            Log.logTrace(spe);
        }
        catch (SAXException se) {Log.logTrace(se);}
        return doc;
    }

    public static Document readLocalXml(String filename) {
        return fileToDom(new File(filename));
    }
    // start server loop
    void startServer() {
        lt = new Listener(this);
        lt.start();
    }
    // copy OID values into Modbus registers; register spec is "regNo[:type]"
    synchronized void updateStateTable (Vector<String> upReg, Vector<String> upVal) {
        StateTab s =stateTab;
        // The try sits inside the loop, so a non-numeric entry is logged and the remaining entries
        // are still applied.
        for (int i=0; i<upReg.size(); i++) try {
            String regNo = upReg.elementAt(i);
            String regType = "w";
            // A spec of "12:d" means register 12 with type d; without a colon the type is w.
            String[] rr = regNo.split(":",2);
            if (rr.length>1) regType = rr[1];
            int r = Integer.parseInt(rr[0]);
            if (regType.equals("w") || regType.equals("i")) {
                // We have a 16 bit register. Parse an int.
                int v = Integer.parseInt(upVal.elementAt(i));
                s.reg[r] = 0xFFFF & v;

            }
            else if (regType.equals("d")) {
                // We have a 32 int, set two registers/
                long v = Long.parseLong(upVal.elementAt(i));
                s.reg[r] = (int) (0xFFFF & v);
                // Low word goes first; e.g. 70000 (0x11170) gives reg[r]=0x1170 and
                // reg[r+1]=0x0001.
                s.reg[r+1] = (int) (0xFFFF & v >> 16 );

            }
            else if (regType.equals("f")) {
                // We have a float, set two registers.
                float v = Float.parseFloat(upVal.elementAt(i));
                int v2 = Float.floatToIntBits(v);
                s.reg[r] = 0xFFFF & v2;
                s.reg[r+1] = 0xFFFF & v2 >> 16;
            }
            else if (regType.equals("ts")) {
                // We have a CentiSecond int as float, set two registers.
                float v = Float.parseFloat(upVal.elementAt(i));
                // There are 360000 centiseconds per hour, so 720000 becomes 2.0 before its bits
                // are stored.
                v = (float)(v / 360000.0);
                int v2 = Float.floatToIntBits(v);
                s.reg[r] = 0xFFFF & v2;
                s.reg[r+1] = 0xFFFF & v2 >> 16;
            }
            else if (regType.startsWith("s")) {
                // We have a string. The 'size' is set after the s..
                int sLen = 1; // string size
                // "s8" writes 8 registers; a missing or non-numeric size means one register.
                if (regType.length()>1) try {
                    sLen = Integer.parseInt(regType.substring(1));
                }catch (NumberFormatException nfe) {
                    sLen = 1;
                }
                String val = upVal.elementAt(i);
                byte[] valB = val.getBytes();
                for (int j=0; j<sLen; j++) {
                    int v = 0;
                    // Two bytes go into each register, the first in the low byte: "AB" gives
                    // 0x4241, and bytes beyond the value are zero.
                    if ((2*j) < valB.length)
                        v = v | (0x00FF & (0xFF & valB[2*j]));
                    if ((2*j+1) < valB.length)
                        v = v | ((0xFF & valB[2*j+1]) << 8);

                    s.reg[r+j] = 0xFFFF & v;
                }

            }
        }
        catch (NumberFormatException nfe) {
            Log.log ("warning - cannot convert non-numeric OID value to MB/TCP reg " + upReg.elementAt(i) + " val=" + upVal.elementAt(i));
        }
    }
    synchronized void updateStateTableOld (Vector<String> upReg, Vector<String> upVal) {
        StateTab s =stateTab;
        for (int i=0; i<upReg.size(); i++) try {
            int r = Integer.parseInt(upReg.elementAt(i));
            int v = Integer.parseInt(upVal.elementAt(i));
            s.reg[r] = 0xFFFF & v;
        }
        catch (NumberFormatException nfe) {Log.logTrace(nfe);}
    }
    synchronized  int processCommand (byte[] buf, int len) {
        // The function code follows the 6-byte header and unit id; only 3 and 16 are answered, and
        // others get exception 1.
        int fc = 0xFF & (int) buf[7];
        switch (fc) {
            case 0x03 : return handleFC3 (buf,len);
            case 0x10 : return handleFC16 (buf,len);
            default : return mbExcept (buf,1);
        }
    }
    int mbExcept (byte[] buf, int exNo) {
        // Turns the request into an exception reply in place: the high bit of the function code is
        // set, byte 8 holds the code, and length 3 covers unit id, function and code, for 9 bytes
        // in all.
        buf[7] |= 0x80; buf[8] = (byte) exNo;
        buf[5] = 0x03;
        return 9;
    }
    int handleFC3 (byte[] buf, int len) {
        // A read request is exactly header, unit, function, start and count, which is 12 bytes.
        if (len != 12) return mbExcept (buf,3);
        int regNo = getShort(buf,8), numRegs = getShort(buf,10);
        // The count must be 1..125 and the range must end within the 10000-register table.
        if (numRegs==0 || numRegs>0x007D || regNo+numRegs>10000) return mbExcept (buf,2);
        // Start and count are already in locals, so overwriting bytes 8 onward loses nothing; e.g.
        // start 100, count 2 gives byte count 4, data in bytes 9..12, length 7 and 13 bytes sent.
        buf[8] = (byte) (numRegs+numRegs);
        for (int i=0; i<numRegs; i++) putShort(buf,9+i+i,stateTab.reg[i+regNo]);
        buf[5] = (byte) (numRegs*2+3);
        return 9+2*numRegs;
    }
    int handleFC16 (byte[] buf, int len) {
        int regNo = getShort(buf,8), numRegs = getShort(buf,10);
        // The length must be 13 plus two bytes per register, and the byte count in byte 12 must
        // agree with it.
        if (len!=13+2*numRegs || (0xFF & (int) buf[12])!=numRegs+numRegs) return mbExcept (buf,3);
        if (numRegs==0 || numRegs>0x0064 || regNo+numRegs>10000) return mbExcept (buf,2);
        for (int i=0; i<numRegs; i++) stateTab.reg[i+regNo] = getShort(buf,13+i+i);
        // The reply keeps the start and count still in bytes 8..11; length 6 gives 12 bytes.
        buf[5] = 6;
        return 12;
    }
    /**
     * Reads a big-endian 16-bit value, giving a result of 0..65535.
     */
    int getShort(byte[] buf,int ix) {return ((0xFF&(int)buf[ix])<<8) | (0xFF&(int)buf[ix+1]);}
    void putShort(byte[] buf, int ix, int v) {buf[ix  ] = (byte) (0xFF&(v>>8)); buf[ix+1] = (byte) (0xFF&v);}
    public dataserver() {
        idler = new IdleTimer();
        String pingDaemon = System.getProperty("ping.daemon");
        poller = new PollTask(this, logSql, pingDaemon);
        String systemOut = System.getProperty("system.out");
        if (systemOut!=null) {
            // redirect standard output to the given file
            try { PrintStream newOut = new PrintStream (new FileOutputStream(systemOut));
                System.setOut(newOut);
            }
            catch (IOException ioe) {
                Log.logTrace(ioe);
            }
        }
        // The table exists before the listener starts, so no worker finds it unset.
        stateTab = new StateTab();
        // launch Modbus/TCP server
        String modbusProp = System.getProperty("modbus.service", "true");
        // Any value other than "true" (case-insensitive) leaves both the server and the idle timer
        // unstarted.
        boolean useModbus = Boolean.parseBoolean(modbusProp.trim());
        if (useModbus) {
            startServer();
            new Thread(idler).start();
        }else
            Log.log("warning - Modbus/TCP server disabled because property modbus.service=false");
    }
    public static void main(String[] args) {
        // With "stop" only the stop frame is sent and nothing else is set up.
        if (args.length>0 && args[0].equals("stop")) killMyself();
        else {
            // Plug property set from optional elrovex.properties file into standard system property set
            try { Properties p = IvserverProperties.asProperties();
                // Copying into system properties lets later getProperty calls, the constructor's
                // included, see the file's values.
                for (String k : p.stringPropertyNames())
                    System.setProperty(k, p.getProperty(k));
            }
            catch (Exception e) {Log.log ("warning - no elrovex.properties file found - using defaults");}
            Log.setLogFilePattern(System.getProperty("log.file.pattern"));
            Log.setLogFileRotationSize(Integer.getInteger("log.file.rotation.size", 1000000));
            myDataserver = new dataserver();
            String trapmailerService = System.getProperty("trapmailer.service","true");
            if ("true".equals(trapmailerService)) myDataserver.launchTrapMailer();
            else Log.log("warning - trapmailer service disabled because property trapmailer.service=false");
            // The poller runs on the calling thread, so main returns only when it does.
            myDataserver.poller.run();
        }
    }
    void launchTrapMailer() {
        final trapmailer tm = new trapmailer(this);
        Thread trapmailerThread = new Thread(new Runnable() {
            public void run() {tm.exec(new String[0]);}
        });
        trapmailerThread.start();
    }
    static void killMyself() {
        try {
            // Length byte 4 counts the four letters after it.
            byte[] killBuf = new byte[]{0, 0, (byte) 0xDE, (byte) 0xAD, 0, 4, 's', 't', 'o', 'p'};
            Socket s = new Socket("127.0.0.1", 502);
            OutputStream os = s.getOutputStream();
            os.write(killBuf);
            os.flush();
            s.close();
        }
        catch (ConnectException ce) {Log.log("cannot stop - server not running!");}// exception is normal when not running
        catch (Exception e) {Log.logTrace(e);}
    }
    public static void stopService(String[] args) {
        // myDataserver is set only by main; before that the call fails and the exception is
        // logged.
        try {myDataserver.poller.stopService();}
        catch (Exception e) {Log.logTrace(e);}
    }
    Listener lt = null;
    StateTab stateTab;
    IdleTimer idler = null;
    PollTask poller = null;
    static dataserver myDataserver = null;
}
