package elrovex;

import IvUtil.Ip;
import IvUtil.IpG;
import IvUtil.Log;
import IvUtil.Mac;
import IvUtil.Mib;
import IvUtil.Oid;
import IvUtil.SwitchPortXlator;

import database.Intravue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * <H1>IntravueSNMP</H1>
 * Functions for SNMP scanner
 */
public class IntravueSNMP {
	Intravue intravue;
	/**
	 * Descids already walked. descendChildren skips any child found here, which stops cycles in
	 * the tree.
	 */
	Set<Integer> processedDev;
	HashMap<IpG,Mib> ip2Mib;
	HashSet<IpG> auxIp;
	TreeMap<IpG,Mac> ip2Mac;
	List<RouterMibRec> routerMib;
	HashMap<Mac,IpG> mac2ParentSwitch;
	List<IntravueSNMPUplinkReport> uplinkReportList;
	List<IntravueSNMPGuardReport> guardReportList;
	
	class RouterMibRec {
		IpG ip;
		Ip netmask;
		Mib mib;
		int ifIx;
		public String toString() {return "{"+ip+","+netmask+","+ifIx+"}";}
	}
	
	/**
	 * Router interfaces with this address are never added to routerMib and are skipped again in
	 * loadTargets.
	 */
	static final Ip NULL_IP=Ip.createIp("0.0.0.0");
	
	/**
	 * constructor for IntravueSNMP
	 * @param intravue the database access object
	 */
	public IntravueSNMP(Intravue intravue) {
		this.intravue = intravue;
	}
	
	
	/**
	 * reset internal data structures and reload them from the network tree
	 */
	public void loadTargets() {
		// All tables are created only here, so the other methods throw a NullPointerException
		// until this has run once.
		clearTables();
		Integer nodeInt = new Integer(1);
		// The root is marked first so that a child pointing back to it is logged as circular
		// instead of walked again.
		processedDev.add(nodeInt);
		List<Integer> topParentList = intravue.findChildren(nodeInt);
		for(Integer topParentInt: topParentList) {
			int netNumber = intravue.getNetworkIntFromDescid(topParentInt);
			if(netNumber < 0)
				continue; // off network so skip
			descendVia(topParentInt);
		}
		//set permission and Ip2Mac entries in the target mibs
		for(RouterMibRec rec: routerMib) {
			rec.mib.put(Oid.OID_4_1_0, new Integer(1));
			Ip ip = rec.ip.ip;
			if(ip.equals(NULL_IP)) {
				Log.log('3',"warning - null IP ignored in IntravueSNMP.loadTargets");
				continue;
			}
			try {
			  int netGroup = rec.ip.netGrp;
			  Ip networkIp = ip.networkIp(rec.netmask);
			  IpG networkIpG = IpG.createIpG(networkIp,netGroup);
			  Ip broadcastIp = ip.broadcastIp(rec.netmask);
			  IpG broadcastIpG = IpG.createIpG(broadcastIp,netGroup);
			  // subMap includes networkIpG and excludes broadcastIpG, so an entry keyed exactly at
			  // broadcastIpG is never written.
			  SortedMap<IpG,Mac> ipsThisIf = ip2Mac.subMap(networkIpG, broadcastIpG);
			  for(Map.Entry<IpG,Mac> entry: ipsThisIf.entrySet()) {
				IpG targetIp = entry.getKey();
			    Mac targetMac = entry.getValue();
			    // Each target gets two entries, both keyed by the router interface index followed
			    // by the target address.
			    Oid oid = new Oid("1.3.6.1.2.1.4.22.1.2."+rec.ifIx+"."+targetIp.ip.toString());
			    rec.mib.put(oid, targetMac);
			    oid = new Oid("1.3.6.1.2.1.4.22.1.4."+rec.ifIx+"."+targetIp.ip.toString());
			    rec.mib.put(oid, new Integer(3));
			  }
			} catch(Exception e) {
				Log.log("error - bad ip range for router "+ip+" at rec "+rec);
				Log.log("mib follows:\n"+rec.mib);
			}				
		}
	}
	
	/**
	 * descend into branch of network rooted at the given device descid
	 * @param devDescidInt the descid of the node at the head of the branch 
	 */
	void descendVia(Integer devDescidInt) {
		// The device is marked before its children are walked, so a cycle back to it is caught.
		processedDev.add(devDescidInt);
		Ip ip = intravue.findUpstreamIp(devDescidInt);
		int netGroup = intravue.findNetGroup(devDescidInt);
		// A device without an upstream IP gets no mib and no data, but its children are still
		// walked.
		if(ip!=null) {
			Mib mib = new Mib();
			IpG ipg = IpG.createIpG(ip,netGroup);
			ip2Mib.put(ipg, mib);
			addDataToMib(devDescidInt, mib);
		}
		Set<Ip> allIps =  intravue.findAllIps(devDescidInt);
		// auxIp keeps only the extra addresses, tagged with the device's net group.
		allIps.remove(ip);
		for(Ip nextIp: allIps) 
			auxIp.add(IpG.createIpG(nextIp,netGroup));
		descendChildren(devDescidInt);
	}
	
	/**
	 * descend into each child branch of the device devDescidInt
	 * or if this is a leaf node report findings to guardReportList
	 * @param devDescidInt the descid of the node whose children are to be tracked
	 */
	void descendChildren(Integer devDescidInt) {
	    boolean isLeafNode = true;
		List<Integer> children = intravue.findChildren(devDescidInt);
		// The children of a device are port nodes, and the devices sit one level below them.
		for(Integer ifPortInt: children) {
			List<Integer> childNodes = intravue.findChildren(ifPortInt);
			for(Integer childDevDescidInt: childNodes) {
				// This is set before the circular check, so a device whose only children were
				// already walked is not a leaf.
				isLeafNode = false;
				if(processedDev.contains(childDevDescidInt)) {
					Log.log('3',"detected circular structure at "+childDevDescidInt);
					continue;
				}
				descendVia(childDevDescidInt);
			}
		}
		if(isLeafNode) {
            Integer parentPortDescid = intravue.findTopologicalParent(devDescidInt);
            Integer portNo=intravue.findPortFromDescid(parentPortDescid);
            // Only a known port number above zero produces a guard report.
            if(portNo != null && portNo.intValue() > 0) {
	            Integer parDevDescid = intravue.findParent(parentPortDescid);
	            Ip parentIp = intravue.findUpstreamIp(parDevDescid);
	            Integer ifDescid = intravue.findUpstreamIpDescid(devDescidInt);
	            Mac myMac = intravue.findMacFromDescid(ifDescid);
	            IntravueSNMPGuardReport report = new IntravueSNMPGuardReport();
	            report.mac = myMac;
	            report.switchIp = IpG.createIpG(parentIp,intravue.findNetGroup(parDevDescid));
	            report.port = portNo;
	            guardReportList.add(report);
            }
		}
	}
	
	/**
	 * fill the mib of the given device, register its router interfaces
	 * and its entry in the parent switch mib, and record uplink reports
	 * @param devDescidInt the descid of the device
	 * @param mib the mib of the device
	 */
	void addDataToMib(Integer devDescidInt, Mib mib) {
        int suppressCode = intravue.snmpSuppressForDevice(devDescidInt);
        // When bit 0 is set the method returns early, and the empty mib that descendVia put in
        // ip2Mib stays registered.
        if(0 != (suppressCode & 1)) // device does not respond to SNMP scanner
            return;
        Integer ifDescidInt = intravue.findUpstreamIpDescid(devDescidInt); 
        Mac mac = intravue.findMacFromDescid(ifDescidInt);
        boolean isDisconnected = intravue.findIsDisconnectedFromDescid(ifDescidInt);
        // Returning here also skips the router interfaces, the parent switch entry and the uplink
        // report.
        if(isDisconnected)
            return; // add this node but not its mac address
        Ip ip = intravue.findIpFromDescid(ifDescidInt);
        int netGroup = intravue.findNetGroup(ifDescidInt);
        if(mac == null)
        	Log.log('3',"warning - addDataToMib: no mac at descid "+ifDescidInt);
        else
          ip2Mac.put(IpG.createIpG(ip,netGroup),mac);
        List<Integer> routerIfs = intravue.determineRouterIfs(devDescidInt);
        for(Integer routerIfDescidInt: routerIfs) {
          Ip routerIp = intravue.findIpFromDescid(routerIfDescidInt);
          Ip routerNetmask = intravue.findNetmaskFromDescid(routerIfDescidInt);
          RouterMibRec rec = new RouterMibRec();
          // Router interfaces take the net group of the device's upstream interface and share the
          // device's mib.
          IpG ipg = IpG.createIpG(routerIp,netGroup);
          rec.ip = ipg;
          rec.netmask = routerNetmask;
          rec.mib = mib;
          rec.ifIx = intravue.findIfixFromIfDescid(routerIfDescidInt);
          if(rec.ip.ip.equals(NULL_IP)) {
            Log.log('3',"warning - null IP ignored in IntravueSNMP.addDataToMib");
            continue; // skip this element
          }
          routerMib.add(rec);
        }
        Integer topoParentInt = intravue.findTopologicalParent(devDescidInt);
        // Without a MAC there is no switch entry to write.
        if(mac!=null && topoParentInt != null) {
          Integer portInt = intravue.findPortFromDescid(topoParentInt);
          if(portInt!=null) {
            Integer topoParentDev = intravue.findParent(topoParentInt);
            Ip switchIp = intravue.findUpstreamIp(topoParentDev);
            IpG ipg = IpG.createIpG(switchIp,intravue.findNetGroup(topoParentDev));
            // The switch mib gets the translated port, while the debug line shows the untranslated
            // one.
            int physPortInt = SwitchPortXlator.group2PortInt(ipg, portInt);
            mac2ParentSwitch.put(mac, ipg);
            // A parent gets its mib before its children are walked. A topological parent not yet
            // walked has none, but the MAC is still recorded in mac2ParentSwitch.
            Mib switchMib = ip2Mib.get(ipg);
            Oid oid = new Oid("1.3.6.1.2.1.17.4.3.1.2."+mac.asDecimal6());                    
            if(switchMib==null)
              Log.log("no mib for "+switchIp);
            else {
              Log.log('3',"debug: "+switchIp+" "+oid+" "+portInt);
              switchMib.put(oid,physPortInt);
            }
          }
        }
        List<MacAndPort> parentMacList = new ArrayList<MacAndPort>();
        intravue.addDataToMib(devDescidInt,mib,parentMacList);
        if(!parentMacList.isEmpty()) {
          IntravueSNMPUplinkReport report = new IntravueSNMPUplinkReport();
          report.ip = IpG.createIpG(ip, netGroup);
          report.uplinkList = new HashSet<Mac>();
          // The uplink port comes from the first entry only, while MACs are collected from every
          // entry.
          report.uplinkPort = parentMacList.get(0).getPort();
          for(MacAndPort macAndPort:parentMacList) {
              report.uplinkList.add(macAndPort.getMac());
          }
          uplinkReportList.add(report);
        }
	}
	
	/**
	 * returns the set of peer macs of the device with the given ip
	 *
	 * @param ip the ip of the device at which the peer macs are to be located
	 * @return the set of all peer macs at device ip
	 */
	Set<Mac> findMyPeers(Ip ip) {
		return intravue.findPeerMacsOfIp(ip);
	}
	
	/**
	 * returns the set of macs not yet assigned to a switch
	 * @return the set of macs not yet assigned to a switch 
	 */
	Set<Mac> getUnassignedMacs() {
		Set<Mac> r = new HashSet<Mac>();
		r.addAll(ip2Mac.values());
		r.remove(null);
		// A MAC stored under several IPs appears only once in the result.
		r.removeAll(mac2ParentSwitch.keySet());
		return r;
	}
	
	/**
	 * reset all internal tables
	 */
	void clearTables() {
		// A linked set keeps devices in the order they were visited.
		processedDev = new LinkedHashSet<Integer>();
		ip2Mib = new HashMap<IpG,Mib>();
		auxIp = new HashSet<IpG>();
		ip2Mac = new TreeMap<IpG,Mac>();
		routerMib = new ArrayList<RouterMibRec>();
		mac2ParentSwitch = new HashMap<Mac,IpG>();
		uplinkReportList = new ArrayList<IntravueSNMPUplinkReport>();
		guardReportList = new ArrayList<IntravueSNMPGuardReport>();
	}
	

}
