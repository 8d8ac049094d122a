/*
 * Exchanges UDP messages over the inherited socket cs: requests go to ping daemons and NetBIOS
 * hosts, and replies are parsed into the interface, ARP, SNMP and NetBIOS name tables. Daemon
 * replies are dispatched on the type byte at offset 13. Type 1 goes to the superclass, type 5 to
 * the ARP parser and type 6 to the interface parser. NetBIOS requests record their transaction id
 * in xid2ip so that processNetbiosResponse can map the reply back to an address. preScan must run
 * before a scan, because it resets all the per-scan tables.
 */
package elrovex;

import IvUtil.Ip;
import IvUtil.IpG;
import IvUtil.Log;
import IvUtil.Mac;

import Util.Daemon;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import mib.MibInteger;
import mib.MibItem;
import mib.MibList;
import mib.MibOctetString;

public class ScannerPollTaskComms 
	extends PollTaskComms
{

	ArrayList<PingDaemonIfRecord> ifRecordList = new ArrayList<PingDaemonIfRecord>();
	ArrayList<PingDaemonArpRecord> arpRecordList = new ArrayList<PingDaemonArpRecord>();
	
	/**
	 * Filled by processNetbiosResponse, through the ids that sendNetbiosRequest recorded in
	 * xid2ip.
	 */
	Hashtable<IpG,String> ip2NetbiosName = new Hashtable<IpG,String>();
	Hashtable<Integer,IpG> xid2ip = new Hashtable<Integer, IpG>();

	ScannerPollTaskComms()
	{
		super();
	}
	
	ScannerPollTaskComms(String pingDaemonHost)
	{
		super(pingDaemonHost);
	}
	
	void preScan()
	{
		super.preScan();

		// New lists replace the old ones rather than clearing them, so lists handed out before
		// this call keep their contents.
		ifRecordList = new ArrayList<PingDaemonIfRecord>();
		arpRecordList = new ArrayList<PingDaemonArpRecord>();
		
		ip2NetbiosName.clear();
		xid2ip.clear();
	}
	
	void processDaemonResponse(byte[] buf)
	{
		if (buf[13] == 1)
		{
			super.processDaemonResponse(buf);
		}
		else if (buf[13] == 5)	//	arp
		{
			processDaemonArpResponse(buf);
		}
		else if (buf[13] == 6)	//	if
		{
			processDaemonIfResponse(buf);
		}
		else
		{
			Log.log("unexpected daemon response type " + buf[13]);
		}
	}

	/**
	 * Layout: a count at 14-15, then 18-byte records from 16 (ip, netmask, MAC, 4-byte interface
	 * index), then an optional 2-byte net group. E.g. with a count of 2, the group is read from
	 * 52-53 only if the length is at least 54; otherwise it is 0.
	 */
	void processDaemonIfResponse(byte[] buf) {
		try {
			int numIp = readInt(buf,14,2);
			int netGroup = 0;
			if (buf.length >= 16 + 18 * numIp + 2) {
				netGroup = readInt(buf,16 + 18 * numIp,2);
			}
			for (int ix = 0; ix < numIp; ix++) {
				Ip ip = new Ip(arrayCut(buf,(18 * ix) + 16,4));
				Ip netmask = new Ip(arrayCut(buf,(18 * ix) + 20,4));
				Mac mac = new Mac(arrayCut(buf,(18 * ix) + 24,6));
				
				int ifix = readInt(buf,(18 * ix) + 30,4);
				IpG ipg = IpG.createIpG(ip,netGroup);
				ifRecordList.add(new PingDaemonIfRecord(ipg,netmask,mac,ifix));
			}
		} catch (Exception e) {
			Log.logTrace(e);
		}
	}

	/**
	 * Same layout as the interface reply, but with 14-byte records (ip, MAC, interface index) and
	 * no netmask.
	 */
	void processDaemonArpResponse(byte[] buf) {
		try {
			int numIp = readInt(buf, 14, 2);
			int netGroup = 0;
			if (buf.length >= 16 + 14 * numIp + 2)
				netGroup = readInt(buf, 16 + 14 * numIp, 2);
			for (int ix = 0; ix < numIp; ix++) {
				Ip ip = new Ip(arrayCut(buf, (14 * ix) + 16, 4));
				Mac mac = new Mac(arrayCut(buf, (14 * ix) + 20, 6));
				int ifix = readInt(buf, (14 * ix) + 26, 4);
				IpG ipg = IpG.createIpG(ip, netGroup);
				arpRecordList.add(new PingDaemonArpRecord(ipg, mac, ifix));
			}
		} catch (Exception e) {
			Log.logTrace(e);
		}
	}

	void sendDaemonArpRequest(List<IpG> oldIpList) {
		try {
			// Addresses are grouped by the daemon serving their net group, falling back to the
			// local daemon, so each daemon gets one request.
			Map<Ip,List<IpG>> ipListByIp = new HashMap<Ip,List<IpG>>();
			Ip localhost = Ip.createIp(Daemon.getIp());
			for (IpG ipg : oldIpList) {
				Integer ngInt = ipg.netGrp;
				Ip agentIp = daemonMap.get(ngInt);
				if (agentIp == null) {
					agentIp = localhost;
				}
				List<IpG> thisList = ipListByIp.get(agentIp);
				if (thisList == null) {
					thisList = new ArrayList<IpG>();
					ipListByIp.put(agentIp, thisList);
				}
				thisList.add(ipg);
			}
			for (Ip agentIp : ipListByIp.keySet()) {
				// send the request
				// create a datagram packet
				List<IpG> ipList = ipListByIp.get(agentIp);
				int port = 65402;
				int n = ipList.size();
				int netGroup = 0;
				// The net group of the first address in the group is used for the whole request.
				if (n > 0)
					netGroup = ipList.get(0).netGrp;
				// 16 header bytes plus 4 per address, plus 2 for a nonzero net group; e.g. 3
				// addresses in group 7 make 30 bytes, with the group stored big-endian in bytes
				// 28-29.
				byte[] buf = new byte[16 + (4 * n)];
				if (netGroup != 0)
					buf = new byte[16 + (4 * n) + 2];
				int len = buf.length;
				String signature = "daemonRequest";
				byte[] sigb = signature.getBytes();
				for (int i = 0; i < 13; i++)
					buf[i] = sigb[i];
				buf[13] = 5; // indicates arp
				buf[14] = (byte) (0xff & (n >> 8));
				buf[15] = (byte) (0xff & n);
				for (int i = 0; i < n; i++) {
					String tip = ipList.get(i).toString();
					InetAddress target = InetAddress.getByName(tip);
					byte[] tipb = target.getAddress();
					for (int j = 0; j < 4; j++)
						buf[16 + (i * 4) + j] = tipb[j];
				}
				if (netGroup != 0) {
					buf[16 + (n * 4)] = (byte) (0xff & (netGroup >> 8));
					buf[16 + (n * 4) + 1] = (byte) (0xff & netGroup);
				}
				// send the packet
				InetAddress daemon = InetAddress.getByAddress(agentIp
						.asByteArray());
				cs.send(new DatagramPacket(buf, len, daemon, port));
			}
		} catch (UnknownHostException e1) {
			Log.logTrace(e1);
		} catch (IOException e2) {
			Log.logTrace(e2);
		}
	}

	void sendLocalhostIfRequest()
	{
		try
		{
			// Sends one interface request to each daemon in daemonMap.
			for (Integer netGroup : daemonMap.keySet()) {

			   	Ip agentIp = daemonMap.get(netGroup);
			   	if (agentIp == null) {
			   		agentIp = Ip.createIp(Daemon.getIp());
			   	}
				// send the request
				int n = 100;	//	dummy length value
				int port = 65402;
				byte[] buf = new byte[16];
				if (netGroup != 0) buf = new byte[18]; 
				int len = buf.length;
				String signature = "daemonRequest";
				byte[] sigb = signature.getBytes();
				for (int i = 0; i < 13; i++) buf[i] = sigb[i];
				buf[13] = 6;	//	indicates interface
				buf[14] = (byte)(0xff & (n >> 8));
				buf[15] = (byte)(0xff & (n >> 0));
					
				if (netGroup != 0) {
					buf[16] = (byte)(0xff & (netGroup >> 8));
					buf[17] = (byte)(0xff & netGroup);
				}
	
				//	send the packet
				InetAddress daemon = InetAddress.getByAddress(agentIp.asByteArray());
				cs.send(new DatagramPacket(buf,len,daemon,port));
			}
		}
		catch (UnknownHostException e1) {
			Log.logTrace(e1);}
		catch (IOException e2) {
			Log.logTrace(e2);}
	}
	
	/**
	 * Reads n bytes big-endian as an unsigned value; e.g. {0x01,0x02} gives 258. With n=4 and the
	 * top bit set, the result is negative.
	 */
	static int readInt(byte[] buf,int of,int n)
    {
    	int r = 0;
    	for (int i = 0; i < n; i++)
    	{
    		r <<= 8;
    		r |= (0xff & buf[of+i]);
    	}
    	return r;
    }
	
    /**
     * The inverse of readInt: writes the low n bytes of v, most significant byte first.
     */
    static void writeInt(byte[] buf,int of,int n,int v)
    {
    	for (int i = 0; i < n; i++)
    	{
    		buf[of+i] = (byte)(0xff & (v >> (8 * (n - 1 - i))));
    	}
    }

	void processSNMPResponse(byte[] buf,String fa)
	{
		performTraceLogOfRawResponse(buf,fa);

		try {
			// Any decode or cast failure below is caught and the reply is dropped with a level-3
			// log.
			MibList rsp = (MibList) MibItem.decode(buf, 0);
		
		long myXid = -1;
		MibItem versionObj = rsp.getValue().elementAt(0);
		MibInteger versionInt = (MibInteger) versionObj;
		long version = versionInt.getValue();
		// Any version other than 3 takes the v1 path, which reads the request id as the first
		// element of the third item.
		if (version == 3) {
			// for snmp v3, the XID is in the header.
			MibItem hdrObj = rsp.getValue().elementAt(1);
			MibList hdr = (MibList) hdrObj;
			MibItem flagsObj = hdr.getValue().elementAt(2);
			MibOctetString flagsOs = (MibOctetString) flagsObj;
			byte flags = flagsOs.getValue()[0];
			MibItem xidObj = hdr.getValue().elementAt(0);
			MibInteger xidInt = (MibInteger) xidObj;
			myXid = xidInt.getValue();
		} else {
			//	version 1
			//	get the body
			MibItem bodyObj = rsp.getValue().elementAt(2);
			MibList body = (MibList) bodyObj;
			myXid = ((MibInteger) body.getValue().elementAt(0))
					.getValue();
		}
		ScannerPollTaskCommsResp statResp = new ScannerPollTaskCommsResp();
		statResp.xid = myXid;
		statResp.resp = rsp;
		statResp.fa = fa;
		// statList comes from the superclass; the reply is matched to its request later through
		// xid.
		statList.add(statResp);
		} catch (Exception e) {
			Log.log('3',"ignoring bad snmp response from " + fa);
		}
	}
	
	void sendNetbiosRequest(IpG ip,Ip ivAgent)
	{
		Log.log('3',"netbios request to " + ip);
		int myXid = nextXid();
		// Recorded before sending, so a fast reply can already be matched.
		xid2ip.put(new Integer(myXid),ip);
		InetAddress tip = null;
		try {
			tip = InetAddress.getByAddress(ip.ip.asByteArray());
		} catch (UnknownHostException e) {
			Log.logTrace(e);
		}
		byte[] sndBuf = {-104,118,0,16,0,1,0,0,0,0,0,0,32,67,75,
				65,65,65,65,65,65,65,65,65,65,
				65,65,65,65,65,65,65,65,65,65,
				65,65,65,65,65,65,65,65,65,65,
				0,0,33,0,1};
		// Only the low 16 bits of the id fit in the first two bytes, and the reply's id is read
		// back from the same two bytes.
		sndBuf[0] = (byte)(0xff & (myXid >> 8));
		sndBuf[1] = (byte)(0xff & (myXid >> 0));
		
		// With an agent, the request is forwarded and not sent directly to port 137.
		if (ivAgent != null)
		{
			sendRemoteNetbios(ip.ip,sndBuf,ivAgent);
			return;
		}
		
		int sndBufLen = 50;
		int port = 137;
		
		DatagramPacket sndPacket = new DatagramPacket(sndBuf,sndBufLen,tip,port);
		try
		{
			cs.send(sndPacket);
		}
		catch (Exception e)
		{
			Log.logTrace(e);
		}
	}

	/**
	 * Wraps the payload as a 13-byte signature, type 8 at offset 13, target IPv4 at 14-17 and the
	 * payload from 18. A 50-byte payload becomes 68 bytes and goes to the agent on port 65403.
	 */
	void sendRemoteNetbios(Ip ip, byte[] b, Ip ivAgent) {
		byte[] b2 = new byte[b.length + 18];
		byte[] signature = "DaemonRequest".getBytes();
		System.arraycopy(signature, 0, b2, 0, 13);
		b2[13] = 8; // request type
		System.arraycopy(ip.asByteArray(), 0, b2, 14, 4);
		System.arraycopy(b, 0, b2, 18, b.length);
		try {
			// send the packet
			cs.send(new DatagramPacket(b2, b2.length, InetAddress.getByAddress(ivAgent.asByteArray()), 65403));
		} catch (Exception e) {
			Log.logTrace(e);
		}
	}


	void processNetbiosResponse(byte[] rcvBuf,String fa)
	{
		Log.log('3',"netbios response from " + fa);
		
		//	walk the response to find the computer name
		int rcvLen = rcvBuf.length;
		
		// Byte 56 holds the name count, and each 18-byte entry starts at 57. The checks ensure
		// every entry fits; e.g. 2 names need at least 93 bytes.
		if (rcvLen < 57) {Log.log('3',"rcvLen too small"); return;}
		int numNames = 0xff & rcvBuf[56];
		if (rcvLen < (57 + (numNames * 18))) {Log.log('3',"number of names too large"); return;}
		
		String name = null;
		
		for (int i = 0; i < numNames; i++) {

			// Within an entry, byte 15 is the type and the top bit of byte 16 marks a group; the
			// first non-group entry of type 0 supplies the name.
			int type = 0xff & rcvBuf[72 + (i * 18)];
			boolean group = false;
			if (0 != (0x80 & rcvBuf[73 + (i * 18)])) group = true;
			if (type == 0 && !group) {
				StringBuffer sb = new StringBuffer();
				for (int j = 0; j < 15; j++) {
					// Bytes map straight to chars; trim removes the padding from the 15-character
					// field.
					char c = (char)(rcvBuf[57 + j + (i * 18)]);
					sb.append(c);}
				name = sb.toString().trim();
				break;
			}
		}
		if (name != null) {
			Log.log('3',"found netbios name for " + fa + " = " + name);
			//	get real xid:
			int myXid = ((0xff & rcvBuf[0]) << 8) | (0xff & rcvBuf[1]) << 0; 
			IpG ip = xid2ip.get(new Integer(myXid));
			if (ip == null) {
				Log.log('3',"cannot find ip for returned xid " + myXid);
			} else {
				ip2NetbiosName.put(ip,name);
			}
		}
	}
	
	/**
	 * Prints 16 bytes per line to standard output, each as two hex digits.
	 */
	static void dumpHex(byte[] b) {
		for (int i = 0; i < b.length; i += 16) {
			for (int j = 0; j < 16; j++) {
				if (i + j >= b.length) break;
				System.out.print(" " + Integer.toHexString((0xf & (b[i + j] >> 4))) + Integer.toHexString(0xf & (b[i + j])));
			}
			System.out.println();
		}
	}
	
}
