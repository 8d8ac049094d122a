package elrovex;

import IvUtil.Ip;
import IvUtil.IpG;
import IvUtil.Log;

import Util.Butil;
import Util.Daemon;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import mib.MibException;
import mib.MibInteger;
import mib.MibItem;
import mib.MibList;
import mib.MibOID;
import mib.MibOctetString;
import mib.MibPkt;

import v3supp.V3Data;
import v3supp.V3Util;

/**
 * Handles the UDP traffic of the poller: ping requests to the daemon, SNMP requests
 * sent directly (port 161) or forwarded through a remote daemon, and the responses.
 * 
 * Requests sent to a daemon have a 13 byte signature followed by a single byte command code.
 * The signature is "daemonRequest".
 * 
 * Command codes are:
 * 1 ping request: signature, command, 4 bytes IP address of the device to ping
 *   (optionally followed by a 2 byte net group)
 * 2 status request: signature, command
 * 
 * SNMP packets forwarded through a remote daemon are prefixed with the signature
 * "DaemonRequest", command 7 and the 4 byte target IP address. Forwarded responses
 * are prefixed with "DaemonRespons", command 7 (SNMP) or 8 (netbios) and the 4 byte IP address.
 * 
 * Daemon testing:
 * A running daemon is checked by sending it a status request. A loopback test message
 * is also sent to our own port.
 */
public class PollTaskComms {
 
  /**
   * Filled by the UDPCatcher thread and drained by processFifo, so checks and removals on it must
   * be made under its lock.
   */
  final List<DatagramPacket> inputFifo = Collections.synchronizedList(new LinkedList<DatagramPacket>());

  /**
   * All sends through this socket only queue packets; nothing is transmitted until releaseQueue is
   * called.
   */
  QueueingDatagramSocket cs;
  
  // parallel hashtables of ip:int
  // key: 1.2.3.4
  // value:  97 
  // inbound IP address and response time in milliseconds for ping responses
  Hashtable<IpG,Integer> timedPingList = new Hashtable<IpG,Integer>();
  
  // parallel hashtables of SNMP results
  // key format being a string of ip:oid
  // snmpList value: the value string
  // snmpTypeList value: the type string, e.g. Gauge
  Hashtable<String,String> snmpList = new Hashtable<String,String>();
  Hashtable<String,String> snmpTypeList = new Hashtable<String,String>();
  
  // ping list from previous scan
  Hashtable<IpG,Integer> oldTimedPingList = new Hashtable<IpG,Integer>();

  // statistics responses
  ArrayList<Object> statList = new ArrayList<Object>();
  
  // SNMP transaction id
  int xid = 100;
  // the xid values associated with the current batch of UDP requests
  // any responses not matching one of these xid values will be ignored
  // open oid vals requests from specific IPs
  Hashtable<Integer,IpG> oidvalXid2Ip = new Hashtable<Integer,IpG>();
  // open stats requests from specific IPs
  Hashtable<Integer,IpG> statsXid2Ip = new Hashtable<Integer,IpG>();


  InetAddress localHostAddress;
  
  // daemon responses        
  // map of Integer (net group) to Ip (daemon ip)
  Map<Integer,Ip> daemonMap = new HashMap<Integer,Ip>();
  boolean receivedStatus = false;
  long daemonPingsSent = 0;
  long daemonPingsRcvd = 0;
  boolean receivedLoopback = false;
  // usually used to test if local daemon is running
  byte[] testSig = "daemonTestMsg".getBytes();

  public PollTaskComms() {
    this((String)null);
  }

  /**
   * @param pingDaemon not used
   */
  public PollTaskComms(String pingDaemon) {
    try {   
      cs = new QueueingDatagramSocket();
      adjustScanningSpeed();
      // Large buffers (1,000,000 bytes requested; the OS may grant less) hold bursts of datagrams
      // between drains.
      cs.setReceiveBufferSize(1000000);
      cs.setSendBufferSize(1000000);

      // fire up a thread to catch incoming DGRAMS (places them in inputFifo)
      Thread daemon = new Thread(new UDPCatcher(cs, inputFifo));
      daemon.setPriority(Thread.MAX_PRIORITY);
      // A daemon thread, so the receiver does not keep the JVM alive on its own.
      daemon.setDaemon(true);
      daemon.start();
    } catch (Exception e) {
      Log.log("debug - error in PollTaskComms constructor");
      Log.logTrace(e);
    }
  }
    
  public void shutdown() {
    Log.log('3',"PollTaskComms shutdown()");
    cs.close();
    cs=null;
  }
    
  void adjustScanningSpeed() {      
    // 0 (no pacing) when xmit.burst.nominal is unset or not an integer.
    Integer burstNominal = Integer.getInteger("xmit.burst.nominal", 0);
    StallMaster.getInstance().setStallBurstNominal(burstNominal);
  }

  /**
   * Resets the internal hashtables/arrays before a scan.
   */
  void preScan() {
    // Tables are replaced rather than cleared, so the last scan's pings remain in oldTimedPingList
    // and a caller still holding the previous statList keeps its contents.
    oldTimedPingList = timedPingList;
    timedPingList = new Hashtable<IpG,Integer>();
    snmpList = new Hashtable<String,String>();
    snmpTypeList = new Hashtable<String,String>();
    statList = new ArrayList<Object>();
    oidvalXid2Ip.clear();
    statsXid2Ip.clear();
    adjustScanningSpeed();
    // reset the daemon related globals
    receivedStatus = false;
    daemonPingsSent = 0;
    daemonPingsRcvd = 0;
    receivedLoopback = false;
    // don't reset xid since we want to guarantee its uniqueness
  }
  
  /**
   * Send a status request to the daemon and a loopback test message to our own port.
   */
  void sendDaemonTestMessages() {
    try {
      // first test a get status request
      int port = 65402;
      // 13 byte signature plus the command byte; a status request carries no payload.
      byte[] buf = new byte[14];
      int len = buf.length;
      byte[] sigb = "daemonRequest".getBytes();
      for (int i = 0; i < 13; i++) {
        buf[i] = sigb[i];
      }
      // send a status request
      buf[13] = 2;
      InetAddress daemon = InetAddress.getByName(Daemon.getIp());
      cs.send(new DatagramPacket(buf,len,daemon,port));
      
      // now send a loopback test to our own port
      port = cs.getLocalPort();
      buf = new byte[14];
      len = buf.length;
      sigb = "daemonTestMsg".getBytes();
      for (int i = 0; i < 13; i++) {
        buf[i] = sigb[i];
      }
      buf[13] = 0;
      cs.send(new DatagramPacket(buf,len,daemon,port));
    } catch (UnknownHostException e1) {
      Log.logTrace(e1);
    } catch (IOException e2) {
      Log.logTrace(e2);
    }
  }

  // returns a list of PollTaskCommsStatResp's
  List<Object> getStatList() {
    return this.statList;
  }
  
  /** Add a forwarding header and send to the daemon for forwarding
   * 
   * @param ip IP to send UDP packet to
   * @param b SNMP packet
   * @param ivAgent IPVision Agent IP from which discovery packet was originated
   */
  void sendRemoteSNMP(Ip ip, byte[] b, Ip ivAgent) {
    // Example: a 40 byte SNMP packet becomes a 58 byte datagram, with the signature in bytes 0-12,
    // the command in 13 and the target IP in 14-17.
    byte[] b2 = new byte[b.length+18];   // 18 = 13 + 1 + 4
    byte[] signature = "DaemonRequest".getBytes();
    System.arraycopy(signature, 0, b2, 0, 13);
    b2[13] = 7;
    System.arraycopy(ip.asByteArray(), 0, b2, 14, 4);
    System.arraycopy(b, 0, b2, 18, b.length);
    try {
    // Forwarded requests go to the agent's port 65403; replies come back from that port and are
    // unwrapped by processRemoteSNMPResponse.
    cs.send(new DatagramPacket(b2, b2.length, InetAddress.getByAddress(ivAgent.asByteArray()), 65403));
    } catch (Exception e) {
      Log.logTrace(e);
    }
  }
  
 
  /**
   * @param ip IP to send UDP packet
   * @param b SNMP packet
   * @param ivAgent IPVision Agent IP from which discovery packet was originated
   */
  void sendSNMP(Ip ip, byte[] b, Ip ivAgent) {
    if (Log.debugVar.indexOf('8') >= 0) {
      try {
        // Trace layout: local port as two bytes, high first, then the four target IP bytes, then
        // the packet.
        StringBuffer sb = new StringBuffer();
        int p = cs.getLocalPort();
        sb.append(Butil.h2(p>>8));
        sb.append(Butil.h2(p));
        byte[] ipb = ip.asByteArray();
        for (int i = 0; i < 4; i++) {
          sb.append(Butil.h2(ipb[i]));
        }
        for (int i = 0; i < b.length; i++) {
          sb.append(Butil.h2(b[i]));
        }
        Log.log('8', sb.toString());
      } catch (Exception e) {
        Log.logTrace(e);
      }
    }
    // When an agent is given it takes over delivery, and the direct send to port 161 is skipped.
    if (ivAgent != null) {
      sendRemoteSNMP(ip, b, ivAgent);
      return;
    }
    try {
      int port = 161;
      InetAddress adrs = InetAddress.getByAddress(ip.asByteArray());
      cs.send(new DatagramPacket(b,b.length,adrs,port));
    } catch (IOException e2) {
      Log.logTrace(e2);
    }
  }

  /**
   * @param target IP address of the target host
   * @param oid    Dotted OID string
   * @param community
   * @param ivAgent IPVision Agent of the target 
   */
  void sendSNMP(IpG target, String oid, String community, Ip ivAgent) {
    // The xid is recorded before sending so the response is routed into snmpList and snmpTypeList.
    int thisXid = nextXid();
    MibPkt req = new MibPkt(160, thisXid, community);
    // map the xid to the IP it was destined to
    oidvalXid2Ip.put(new Integer(thisXid), target);

    req.addOID(new MibOID(oid));
    
    byte[] b = null;
    try {
      b = req.toBER();
    } catch (MibException me) {
      Log.logTrace(me);
    }
    
    sendSNMP(target.ip, b, ivAgent);
  }
  
  void sendPing(IpG ipg) {

    try {
      // send to the net group mapped daemon if one exists
      int netGroup = ipg.netGrp;
      Ip daemonIp = daemonMap.get(netGroup);
      if (daemonIp == null) {
      // else send to the standard daemon location
        daemonIp = Ip.createIp(Daemon.getIp());
      }
      int port = 65402;
      // 18 bytes: signature 0-12, command 13, target IP 14-17. A non-zero net group adds bytes
      // 18-19; for example, 300 is written as 0x01 0x2C.
      byte[] buf = new byte[18];
      if (netGroup != 0) {
        // 20 bytes if a net group is included
        buf = new byte[20];
        writeInt(buf, 18, 2, netGroup);
      }
      int len = buf.length;
      String signature = "daemonRequest";
      byte[] sigb = signature.getBytes();
      for (int i = 0; i < 13; i++) {
        buf[i] = sigb[i];
      }
      // ping request command
      buf[13] = 1; 
      byte[] tipb = ipg.ip.asByteArray();
      for (int i = 0; i < 4; i++) {
        buf[14+i] = tipb[i];
      }
      InetAddress daemon = InetAddress.getByAddress(daemonIp.asByteArray());
      if (daemon == null) {
        daemon = localHostAddress;
      }
      cs.send(new DatagramPacket(buf,len,daemon,port));
      
    } catch (UnknownHostException e1) {
        Log.logTrace(e1);
    } catch (IOException e2) {
        Log.logTrace(e2);
    }
  }  
  
  void sendMibPkt(IpG ip, byte[] b) {
    int netGroup = ip.netGrp;
    // With no mapping for the net group this is null, and the packet goes directly to port 161.
    Ip ivAgent = daemonMap.get(netGroup);
    sendSNMP(ip.ip, b, ivAgent);
  }

  /**
   * Process a datagram from daemon
   * @param b received datagram
   */
  void processDaemonResponse(byte[] b) {
    // Only commands 1 and 2 are handled; other codes are ignored.
    if (b[13] == 2) {
      // status response
      receivedStatus = true;
      // Counters sit at bytes 25-28 and 29-32, so 33 bytes are needed. Masking makes them
      // unsigned; for example, FF FF FF FF gives 4294967295 rather than -1.
      if (b.length >= 33) {
        daemonPingsSent = readInt(b,25,4) & 0xffffffffL; 
        daemonPingsRcvd = readInt(b,29,4) & 0xffffffffL;
      }
      
    } else if (b[13] == 1) {
      // ping response
      Ip ip = new Ip(arrayCut(b, 14, 4));
      // IP at 14-17, response time in milliseconds at 18-21 with the high byte first, and an
      // optional net group at 22-23.
      int respTime = ( (b[18] & 0xff) << 24 |
          (b[19] & 0xff) << 16 |
          (b[20] & 0xff) << 8 |
          (b[21] & 0xff));
      int netGroup = 0;
      if (b.length >= 24) {
        netGroup = readInt(b,22,2);
      }
      // 20*60*1000 = 1,200,000 ms.
      if (respTime < 20*60*1000) {  // only cache if less than 20 minutes
        IpG ipg = IpG.createIpG(ip, netGroup);
        timedPingList.put(ipg, new Integer(respTime));
      }
    }

  }

  /**
   * Netbios responses are ignored.
   * @param b
   * @param fa
   */
  void processNetbiosResponse(byte[] b, String fa) {
  }

  /**
   * Print the raw response to the log if debug is enabled.
   * @param b byte array to log
   * @param fa origin IP address of the response
   */
  void performTraceLogOfRawResponse(byte[]b, String fa) {
      if (Log.debugVar.indexOf('9') >= 0) {
        try {
          StringBuffer sb = new StringBuffer();
          int p = cs.getLocalPort();
          sb.append(Butil.h2(p>>8));
          sb.append(Butil.h2(p));
          byte[] ipb = InetAddress.getByName(fa).getAddress();
          for (int i = 0; i < 4; i++) {
            sb.append(Butil.h2(ipb[i]));
          }
          for (int i = 0; i < b.length; i++) {
            sb.append(Butil.h2(b[i]));
          }
          Log.log('9', sb.toString());
        } catch (Exception e) {
          Log.logTrace(e);
        }
      }
  }
  
    
  /**
   * Decodes an SNMP response and stores it according to the xid of the matching request.
   */
  void processSNMPResponse(byte[] b, String fa) {
    performTraceLogOfRawResponse(b, fa);
    try {
      // v1 and v2c messages are a sequence of version, community and PDU; v3 messages carry their
      // header at index 1.
      MibList rsp = (MibList)MibItem.decode(b, 0);  // outer sequence
      // xid is to match up request-response 
      long myXid = -1;
      // get version
      MibItem versionObj = rsp.getValue().elementAt(0);
      MibInteger versionInt = (MibInteger) versionObj;
      long version = versionInt.getValue();
      
      if (version == 3) {
        MibItem hdrObj = rsp.getValue().elementAt(1);
        MibList hdr = (MibList) hdrObj;
        // extract flags for auth and privacy handling
        MibItem flagsObj = hdr.getValue().elementAt(2);
        MibOctetString flagsOs = (MibOctetString) flagsObj;
        byte flags = flagsOs.getValue()[0];
        // In v3 the message id in the header serves as the xid.
        MibItem xidObj = hdr.getValue().elementAt(0);
        MibInteger xidInt = (MibInteger) xidObj;
        myXid = xidInt.getValue();
        
      } else {
        MibList body = (MibList)rsp.getValue().elementAt(2);
        // The request id is the first element of the PDU.
        myXid = ((MibInteger)body.getValue().elementAt(0)).getValue();
      }
      
      Log.log('7', "processSNMPResponse: xid="+myXid);
      
      // determine if this response matches a request with an xid 
      Integer xidInt = new Integer((int)myXid); // getValue() returns long
      boolean oidvalResponse = oidvalXid2Ip.containsKey(xidInt);
      boolean statResponse = statsXid2Ip.containsKey(xidInt);
      if (!oidvalResponse && !statResponse) {
        // Unmatched responses are only logged and then dropped; this includes replies that arrive
        // after preScan has cleared the maps.
        Log.log("warning - unexpected xid "+(myXid)+" apparently from "+fa);
      }

      // separate processing depending on xid
      if (oidvalResponse) {
        // key: ip:oid
        IpG intendedFa = oidvalXid2Ip.get(xidInt);

        // Conversion uses the V3 data of the intended target, not of the sender address fa.
        if (version == 3) {
          // convert the BER to V2
          V3Data v3data = V3Data.ofTarget(intendedFa);     
          rsp = V3Util.convertV3toV2(rsp, v3data);
        }
        
        MibList body = (MibList)rsp.getValue().elementAt(2);
        //get OID-value list
        long error = ((MibInteger)body.getValue().elementAt(1)).getValue();
        if (error == 0) {
          // PDU elements are request id 0, error status 1, error index 2 and varbind list 3.
          int von = 3;
          MibList e = (MibList)body.getValue().elementAt(von);
          for (int i = 0; i < e.getValue().size(); i++) {
            MibList bind = (MibList)e.getValue().elementAt(i);
            Vector bind2 = bind.getValue();
            MibOID oid = (MibOID)bind2.elementAt(0);
            MibItem val = (MibItem)bind2.elementAt(1);
            String oidString = oid.toString();
            String valType = val.getTypeString();
            String valString = val.toString();  
            // A later response for the same ip:oid key overwrites the earlier value and type.
            String ipoid = intendedFa.toOidvalString()+":"+oidString;
            snmpList.put(ipoid, valString);
            snmpTypeList.put(ipoid, valType);
          } // for
        } // if zero-error
      } // if oidval response

      else if (statResponse) {   
        // matched a stats response
        IpG intendedFa = statsXid2Ip.get(xidInt);   // map the xid to the target used in original request

        if (version == 3) {
          V3Data v3data = V3Data.ofTarget(intendedFa);
          rsp = V3Util.convertV3toV2(rsp, v3data);
        }
        
        // Get-response tag, request-id, error status, ...
        MibList body = (MibList)rsp.getValue().elementAt(2);
        // Error status
        long error = ((MibInteger)body.getValue().elementAt(1)).getValue();
        if (error == 0) {  // success
          PollTaskCommsStatResp statResp = new PollTaskCommsStatResp();
          statResp.ip = intendedFa;
          statResp.resp = rsp;
          statList.add(statResp);
        }
      } // matched an outstanding xid
    } catch (Exception e) {
      Log.logTrace(e);
    }
  }

  /**
   * Packet is an snmp response tunnelled through a daemon.
   * Strip the snmp packet and call processSNMPResponse where it 
   * will then get associated with the requesting task via the xid.
   */
  void processRemoteSNMPResponse(byte[] b) {
    // The 18 byte header holds the signature, command 7 (SNMP) or 8 (netbios) and a 4 byte IP; the
    // rest is the inner packet. A shorter datagram is dropped.
    if (b.length < 18) return;
    byte[] r = new byte[b.length - 18];
    byte[] respSignature = "DaemonRespons".getBytes();
    for (int i = 0; i < 13; i++) {
      if (b[i] != respSignature[i]) return;
      if (b[13] < 7) return;
      if (b[13] > 8) return;
    }
    
    byte[] ip = new byte[4];
    System.arraycopy(b, 14, ip, 0, 4);
    try {
      InetAddress target = InetAddress.getByAddress(ip);
      System.arraycopy(b, 18, r, 0, r.length);
      // The tunnelled device address stands in for the sender, since the datagram itself came from
      // the daemon.
      String rfa = target.getHostAddress();
      if (b[13] == 7) {
        processSNMPResponse(r, rfa);
      } else if (b[13] == 8) {
        processNetbiosResponse(r, rfa);
      }
    } catch (Exception e) {
      Log.logTrace(e);
    }
  }
  
  /** 
   * Iterates over the input fifo taking each item off the queue 
   * and sending it to the correct process.. for processing.
   */
  void processFifo() {    
    // items are added to end so take from beginning
    while (true) {   
      DatagramPacket inPkt = null;
      // briefly sync the remove and isEmpty
      synchronized (inputFifo) {
        // isEmpty and remove must form one step under the list lock, because the catcher thread
        // adds concurrently.
        if (!inputFifo.isEmpty()) {
          inPkt = inputFifo.remove(0);
        }
      }
      if (inPkt == null) {
        return;
      }
      // getData returns the whole receive buffer; only getLength bytes belong to this datagram.
      byte[] buf2 = inPkt.getData();
      int bufLen = inPkt.getLength();
      byte[] buf = new byte[bufLen];
      System.arraycopy(buf2,0,buf,0,bufLen);

      // 22 bytes is a ping response without a net group.
      if (inPkt.getPort() == 65402 && bufLen == 22 && buf[13] == 1) {
        Ip ip = new Ip(Arrays.copyOfRange(buf, 14, 18));
        Log.log('d',"receiving ping from "+ip);
      }

      String fa = inPkt.getAddress().getHostAddress();
      int fp = inPkt.getPort();
      // if returning from a daemon
      if (fp == 65402) {
        processDaemonResponse(buf);
      } 

      if (fp == 65403) {
        processRemoteSNMPResponse(buf);
      }
      
      // if returning from a remotely connected SNMP device port 161
      if (fp == 161) {
        processSNMPResponse(buf, fa);
      }

      if (fp == 137) {
        processNetbiosResponse(buf, fa);
      }
      
      // check for a received loopback daemon message
      if (fp == cs.getLocalPort()) {
        // loopback polling port
        if (Arrays.equals(testSig, Arrays.copyOf(buf, 13)) ) {
          receivedLoopback = true;
        }
      }
    }
  }
  
  
  /**
   * Throws if ix+len exceeds the array length.
   */
  byte[] arrayCut(byte []b, int ix, int len) {
    byte []b2 = new byte[len];
    for (int i = 0; i < len; i++) {
      b2[i] = b[ix+i];
    }
    return b2;
  }

  public void releaseQueue() {
    cs.releaseQueue();
  }
  
  /**
   * Returns the next available transaction id. Wraps around (i.e. is 16 bit for use as an
   * 16 bit SNMP id).
   * The restart is after 64k messages.
   * 
   * @return the next transaction id
   */
  public int nextXid() {
    // The addition binds before the mask, so 65535 becomes 0, and the first call after
    // construction returns 101.
    xid = 0xFFFF & xid+1; 
    return xid;
  }

  /**
   * readInt returns an int reading n bytes starting at the offset
   *
   * @param buf a byte array holding n sequential bytes, high order byte first.
   * @param of offset of first byte in array being read.
   * @param n is the number of bytes included in the integer.
   * @return The bytes read as an int.
   */
  static int readInt(byte[] buf, int of, int n)   {
    // Example: bytes 01 2C with n=2 give 300. With n=4, a leading byte above 7F gives a negative
    // int.
    int r = 0;
    for (int i = 0; i < n; i++) {
      r <<= 8;
      r |= (0xff) & buf[of+i];
    }
    return r;
  }
  
  /**
   * writeInt writes the low n bytes of v to the array starting at the offset, high order first.
   * 
   * @param buf the byte array to be written to.
   * @param of the offset of the first byte in array to be written to.
   * @param n is the number of bytes included in the integer.
   * @param v is the integer to be written.
   */
  static void writeInt(byte[] buf, int of, int n, int v) {
    for (int i = 0; i < n; i++) {
      // Only the low n bytes of v are written; with n=2, 70000 is stored as 0x11 0x70.
      buf[of+i] = (byte)(0xff & (v>>(8*(n-1-i))));
    }
  }

  public void setDaemonMap(Map<Integer,Ip> map) {
    // The map is kept by reference, so later changes by the caller affect routing.
    daemonMap = map;
  }


}
