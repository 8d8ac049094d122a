package database;

import IvUtil.Ip;
import IvUtil.IpG;
import IvUtil.Log;
import IvUtil.Mac;
import IvUtil.Mib;
import IvUtil.Oid;
import IvUtil.Predispose;
import IvUtil.SwitchPortXlator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import topology.Ip2MacRec;
import topology.Topology;

/** Update Intravue database with values discovered during the scan
*/
public class TopologyDatabaseLink
{
	/**
	 * Holds, per device, the parent port last proposed for a switch move and how many consecutive
	 * proposals named it.
	 */
	class FlakySwitchDeferralData
	{
		Integer parentInt;
		int count;
		
		public String toString()
		{
			return parentInt+":"+count;
		}
	}
	
	/**
	 * Stored MACs equal to this are treated as unset.
	 */
	final Mac NULLMAC = Mac.createMac("00:00:00:00:00:00");
	
	/** topology - contains the results of the scan
	*/
	public Topology topology;
	/** networkGroup - the netGrp value to expect for the scan results this object deals with
	*/
	public int networkGroup;
	/** intravue - the API to the database
	*/
	Intravue intravue;
	/** networkidInt - id of the affected network
	*/
	Integer networkidInt;
	/** topoChangeNeeded - will be true if a change to the parent assumption is needed
	*/
	boolean topoChangeNeeded = false;
	/** set of IPs configured which may need thresholds must be advised via the adviseKnownTargets() method
	*/
	Set<Ip> knownTargets = null;
	/** set of IPs configured and in an up state which may need thresholds - must be advised via the adviseKnownTargets() method
	*/
	Set<Ip> knownUpTargets = null;
	
	/** true when the SNMP scan results are complete
	*/
	boolean snmpStable;
	
	/** deferral information for flaky switch support
	*/
	Map<Integer,FlakySwitchDeferralData> flakySwitchDeferralMap = new HashMap<Integer,FlakySwitchDeferralData>();

	/** Constructor
	* @param t - the topology holding the scan results
	* @param newIv - the API to the database
	* @param newNetworkidInt - id of the affected network
	* @param netgroup - the network group of the scan results
	*/
	public TopologyDatabaseLink(Topology t, Intravue newIv, Integer newNetworkidInt, int netgroup)
	{
		topology = t;
		intravue = newIv;
		networkidInt = newNetworkidInt;
		networkGroup = netgroup;
	}

	/** Initialization routine to take a copy of the scan range information and store it in the topology object
	*/
	public void getRanges()
	{
		// Only the first row supplies the top parent, and every row adds a range. An empty list
		// leaves both unchanged.
		List<ScanrangeRow> list = intravue.getScanrangeList(networkidInt);
		for (int i=0; i<list.size(); i++)
		{
			ScanrangeRow row = list.get(i);
			if (i == 0)
				topology.setTopParent(row.topparent);
			topology.setScanRange(row.ipaddressfrom, row.ipaddressto);
		}
	}
	
	public boolean adjustMissingTopParent()
	{
		// When the top parent lies outside every range, a single-address range is added both to
		// the database table and to topology, so later ipWithinScanRange checks agree. Returns
		// true only then.
		if (! topology.ipWithinScanRange( topology.topParent ))
		{
			intravue.addEventLogEntry( 0, 2, "Adjusting scanrange to add top parent "+topology.topParent);
			String topParentTxt = topology.topParent.toString();
			intravue.scanrange.addRow(networkidInt,
				topParentTxt, topParentTxt, topParentTxt, "0.0.0.0");
			intravue.scanrange.updateCount ++;
			topology.setScanRange( topParentTxt, topParentTxt );
			return true;
		}
		return false;
	}
	
	//------------------------------------------
	/** recoverCircularStructure() move devices in a circular or disjoint structure to the unresolved bin
	*/
	void recoverCircularStructure()
	{
		// Walks each known target's device up its parent links until descid 1, the node that
		// addTopParent links the top parent under. Revisiting an ancestor marks a loop, and a null
		// parent before reaching 1 marks a disconnected chain; either way the device is queued.
		// Links are changed only after all walks, so one recovery cannot alter another walk.
		List<Integer> recoverList = new ArrayList<Integer>();
		
		for (Ip ip : topology.getKnownTargets())
		{
			Integer ifdescInt = intravue.findIpRec(ip, networkidInt );
			if (ifdescInt != null)
			{
				Integer devdescInt = intravue.findParent(ifdescInt);
				Set<Integer> ancSet = new HashSet<Integer>();
				ancSet.add(devdescInt);
				Integer anc = intravue.findParent(devdescInt);
				while ((anc != null) && (anc.intValue() != 1))
				{
					if (ancSet.contains(anc))
					{
						intravue.addEventLogEntry(devdescInt, 2, "recovering device "+ip+" from circular structure");
						recoverList.add(devdescInt);
						break;
					}
					ancSet.add(anc);
					anc = intravue.findParent(anc);
				}
				// Leaving the loop by break keeps anc non-null, so a device is never queued twice
				// here.
				if (anc == null)
				{
					recoverList.add(devdescInt);
					intravue.addEventLogEntry(devdescInt, 2, "recovering device "+ip+" from disjoint database");
				}
			}
		}
		if (! recoverList.isEmpty())
		{
			Integer unres = intravue.findUnresolved(networkidInt);
			for (Integer child : recoverList)
				intravue.setLink( unres, child );
		}
	}
	
	//-------------------------------------------
	/** Update the Intravue database routing information
	*/
	public void updateIntravue()
	{
		// Recovered devices reach the unresolved bin before promoteFromUnresolved runs, so they
		// can be re-homed in the same pass.
		topoChangeNeeded = false;
		
		Log.log('1',"starting topologyDatabaseLink.promoteFromUnresolved");
		recoverCircularStructure();
		promoteFromUnresolved();

		Log.log('1',"starting topologyDatabaseLink.updateMacData");
		updateMacData();
		
		//---------- identify parents
		Log.log('1',"topologyDatabaseLink.updateIntravue: identify parents");
		Hashtable<Ip,HashSet<Ip>> childrenBySubnet = new Hashtable<Ip,HashSet<Ip>>();
		for (Ip child : topology.getIp2Mac().keySet())
		{
			Ip parent = topology.getIp2Mac().get(child).getParentIp();
			HashSet<Ip> set = childrenBySubnet.get(parent);
			if (set == null)
			{
				set = new HashSet<Ip>();
				childrenBySubnet.put(parent, set);
			}
			// Children seen through a translated source address are recorded under the address it
			// maps to; the parent key is not translated.
			if (topology.sourceIp2Ip.containsKey(child))
				child = topology.sourceIp2Ip.get(child);
			set.add(child);
		}
		
		//---------- traverse parents based on path length and identify any disconnected segments
		ArrayList<Ip> sortedParents = new ArrayList<Ip>();
		// Breadth-first ordering from the top parent: each processed parent appends those of its
		// children that are themselves parents. Removing them from parents keeps each one listed
		// once. Parents never reached from the top parent are left out, so their children are not
		// placed this pass. Example: T has children {A, B}, A has {C}, and A and C are parents, so
		// sortedParents becomes [T, A, C].
		HashSet<Ip> parents = new HashSet<Ip>( childrenBySubnet.keySet() );
		Log.log('1',"topologyDatabaseLink.updateIntravue: process parents");
		
		sortedParents.add( topology.getTopParent() );
		parents.remove(topology.getTopParent());
		
		int sortedParentIx = 0;
		while (sortedParentIx < sortedParents.size())
		{
			Set<Ip> s = new HashSet<Ip>(parents);
			Ip parent = sortedParents.get(sortedParentIx);
			Set<Ip> c = childrenBySubnet.get(parent);
			if (c != null)
			{
				s.retainAll(c);
				parents.removeAll( c );
				sortedParents.addAll( s );
			}
			sortedParentIx ++;
		}

		//------------ build table of children by parents in preferred order
		Log.log('1',"topologyDatabaseLink.updateIntravue: generate ordered device list");
		if (Log.debugVar.indexOf('6') >= 0)
		{
			Log.log('6',"sortedParents="+sortedParents);
			Log.log('6',"childrenBySubnet="+childrenBySubnet);
			Log.log('6',"ancestors="+topology.getAncestors());
		}
		
		// Each parent is followed by its children. For a picked child, the ancestor chain is
		// followed upward while the ancestor is still in the same child set, so a switch is
		// emitted before the devices attached to it. Every inner iteration removes one IP, which
		// ends the loop, and localParents stops a loop in the ancestor data. This empties the sets
		// held in childrenBySubnet, whose keys alone are used afterwards.
		ArrayList<Ip> sortedDevices = new ArrayList<Ip>();
		sortedParentIx = 0;
		while (sortedParentIx < sortedParents.size())
		{
			Ip parent = sortedParents.get(sortedParentIx);
			Log.log('7',"parent="+parent);
			sortedDevices.add( parent );
			HashSet<Ip> childSet = childrenBySubnet.get(parent);
			while ((childSet != null) && (! childSet.isEmpty()) )
			{
				Ip ip = childSet.iterator().next();
				
				Log.log('7', "ip="+ip);
				Set<Ip> localParents = new HashSet<Ip>();
				localParents.add(ip);
				Hashtable<Ip,Integer> parentHash = topology.getAncestors().get(ip);
				while ((parentHash != null) && (! parentHash.isEmpty() ))
				{
					// More than one ancestor means the scan disagrees with itself; the first key
					// is used and a topology change is flagged.
					if (parentHash.size() != 1)
					{
						Log.log('3',"debug - parentHash.size>1 at ip="+ip);
						topoChangeNeeded = true;
					}
					Ip parentIp = parentHash.keySet().iterator().next();
					if (! childSet.contains(parentIp))
						break;
					if (localParents.contains(parentIp))
					{
						Log.log('3',"debug - circular structure at ip="+ip+" and ip="+parentIp);
						break;
					}
					localParents.add(parentIp);
					Log.log('7', "parentIp="+parentIp);
					ip = parentIp;
					parentHash = topology.getAncestors().get(ip);
				}
				sortedDevices.add( ip );
				Log.log('7', "childSet.remove "+ip);
				childSet.remove(ip);
			}
			sortedParentIx ++;
		}
		
		//---------- for each child with a parent, add it
		Log.log('1',"topologyDatabaseLink.updateIntravue: remove router parents");
		// The order built above puts each parent before its children. This matters because the add
		// methods return without placing a device whose parent has no interface record yet.
		for (Ip ip : sortedDevices)
			if (ip.equals(topology.getTopParent()))
				addTopParent(ip);
			else
				addDeviceToItsParent(ip);

		//------- retrieve all parents with children and factor into a master list for threshold checking
		Log.log('1',"topologyDatabaseLink.updateIntravue: calculate threshold jobs");
		// Bandwidth thresholds cover every placed device plus those interfaces on subnet-parent
		// devices that have children.
		List<Ip> interfacesToMonitor = new ArrayList<Ip>(sortedDevices);
		Set<Ip> subnetParents = childrenBySubnet.keySet();
		Set<Ip> subnetParentIfsWithChildren = getSubnetParentIfsWithChildren( subnetParents );
		interfacesToMonitor.addAll( subnetParentIfsWithChildren );
		
		syncInterfaceThresholds( interfacesToMonitor );
		
		Log.log('1',"topologyDatabaseLink.updateIntravue: update port records");
		updatePortRecords();
		
		// knownUpTargets comes from adviseKnownTargets(), which must run before this method.
		intravue.addUnresolved( knownUpTargets, networkidInt );
		
		Log.log('1',"topologyDatabaseLink.updateIntravue: reportMatrixChanges");
		reportMatrixChanges();
	}
	
	//------------------------------------------
	/** updateMacData() update MAC addresses where needed */
	void updateMacData()
	{
		// Compares the stored MAC of each interface known to both the scan and this network's
		// records. A stored MAC that is missing or equal to NULLMAC is filled in without a change
		// event, while a different stored MAC is replaced and logged. Rows are edited in place and
		// queued through replaceSet and updateCount.
		Hashtable<Ip,IfdescRow> ifdescTab = intravue.ifdesc.networkidIdx.get(networkidInt);
		if (ifdescTab == null)
			return;
		
		for (Map.Entry<Ip,Ip2MacRec> entry : topology.getIp2Mac().entrySet() )
		{
			Ip ip = entry.getKey();
			IfdescRow row = ifdescTab.get(ip);
			if (row == null)
				continue;
			
			Mac oldMac = Mac.createMac(row.macaddress);
			Ip2MacRec rec = entry.getValue();
			// a scan record without a MAC leaves the stored MAC as it is
			if (rec.mac == null)
				continue;
			if ((oldMac != null) && ( ! oldMac.equals(NULLMAC)))
			{
				if ( ! oldMac.equals(rec.mac) )
				{
					Log.log('2',"changing intravue mac for "+ip+" from "+oldMac+" to "+rec.mac);
					Integer ifdescidInt = row.descid;
					Integer devDescidInt = intravue.findParent(ifdescidInt);
					
					if (devDescidInt != null)
					{
						int netgroup = intravue.findNetGroup( ifdescidInt );
						IpG ipg = IpG.createIpG( ip, netgroup );
						Integer ipSupp = Predispose.getSNMPSuppress( ipg );
						Integer macSupp = Predispose.getSNMPSuppress( rec.mac );
						// The IP entry takes precedence over the MAC entry: ipSupp 1 with macSupp
						// 0 gives 1.
						int snmpSuppress = 0;
						if (ipSupp != null)
							snmpSuppress = ipSupp.intValue();
						else
						if (macSupp != null)
							snmpSuppress = macSupp.intValue();
						
						// On a MAC change, the suppress property is written only when a predispose
						// entry matched.
						if ((ipSupp != null) || (macSupp != null))
						{
							intravue.addEventLogEntry( devDescidInt, 2, "Device "+ip+" SNMP.suppress changed via predispose.txt");
							intravue.needScannerReset = true;
							intravue.addDescPropertiesRecs( devDescidInt, "SNMP", "suppress", Integer.toString(snmpSuppress));
						}
					}
					// Events for an interface without a device record are logged against descid 0.
					if (devDescidInt == null)
						devDescidInt = new Integer(0);
						
					intravue.addEventLogEntry( devDescidInt, 2, "Device "+ip+" changed mac from "+oldMac+" to "+rec.mac);
					
					row.macaddress = rec.mac.asIntravueFormat();
					intravue.ifdesc.updateCount += 1;
					intravue.ifdesc.replaceSet.add(row.descid);
				}
			}
			else
			{
				Log.log('2',"updating intravue mac for "+ip);
				Integer ifdescidInt = row.descid;
				Integer devDescidInt = intravue.findParent(ifdescidInt);
				// When filling in a MAC, the suppress property is written whenever predispose has
				// MAC overrides and the device is found. It defaults to 0 when neither entry
				// matches.
				if ((devDescidInt != null) && (Predispose.hasMacOverrides() ))
				{
					int netgroup = intravue.findNetGroup( ifdescidInt );
					IpG ipg = IpG.createIpG( ip, netgroup );
					Integer ipSupp = Predispose.getSNMPSuppress( ipg );
					Integer macSupp = Predispose.getSNMPSuppress( rec.mac );
					int snmpSuppress = 0;
					if (ipSupp != null)
						snmpSuppress = ipSupp.intValue();
					else
					if (macSupp != null)
						snmpSuppress = macSupp.intValue();
					
					if ((ipSupp != null) || (macSupp != null))
					{
						intravue.addEventLogEntry( devDescidInt, 2, "Device "+ip+" SNMP.suppress changed via predispose.txt");
						intravue.needScannerReset = true;
					}
					intravue.addDescPropertiesRecs( devDescidInt, "SNMP", "suppress", Integer.toString(snmpSuppress));
				}
				
				row.macaddress = rec.mac.asIntravueFormat();
				intravue.ifdesc.updateCount += 1;
				intravue.ifdesc.replaceSet.add(row.descid);
			}
		}
	}
	
	//------------------------------------------
	/** promoteFromUnresolved() promote any children that are in the unresolved bin
	*/
	void promoteFromUnresolved()
	{
		// With no unresolved bin, which exists only after addTopParent created it, there is
		// nothing to promote. Devices whose upstream IP has no scan record, directly or through an
		// alias interface, stay in the bin.
		Integer unresolvedI = intravue.findUnresolved(networkidInt);
		if (unresolvedI == null)
			return;
		List<Integer> unresolvedChildren = intravue.findChildren(unresolvedI);
		for (Integer childD : unresolvedChildren)
		{
			Ip ip = intravue.findUpstreamIp(childD);
			if (ip == null)
				continue;
			Ip2MacRec rec = topology.getIp2Mac().get(ip);
			if (rec == null)
			{
				// The first alias interface with a scan record is used. ip2UplinkIp is made to map
				// ip to that alias, or to the alias's own uplink IP when it has one that is not ip
				// itself, so addDeviceToItsParent later finds the same record. The alias record's
				// subnet parent is then used for the move.
				List<Ip> allIps = topology.listInterfaceIpByIp(ip);
				boolean found = false;
				for (Ip aliasIp : allIps)
				{
					rec = topology.getIp2Mac().get(aliasIp);
					if (rec == null)
						continue;
					Ip aliasOfAlias = topology.ip2UplinkIp.get(aliasIp);
					if (aliasOfAlias == null)
					{
						if (! topology.ip2UplinkIp.containsKey( ip ))
							topology.ip2UplinkIp.put( ip, aliasIp );
						else
						if (! topology.ip2UplinkIp.get( ip ).equals( aliasIp ))
							topology.ip2UplinkIp.put( ip, aliasIp );
					}
					else
					{
						if (! aliasOfAlias.equals(ip))
						{
							if (! topology.ip2UplinkIp.containsKey( ip ))
								topology.ip2UplinkIp.put( ip, aliasOfAlias );
							else
							if (! topology.ip2UplinkIp.get( ip ).equals( aliasOfAlias ))
								topology.ip2UplinkIp.put( ip, aliasOfAlias );
						}
					}
					found = true;
					break;
				}
				if (! found)
				{
					continue;
				}
			}
			
			Ip subnetParentIp = rec.getParentIp();
			long subnetParentIfix = rec.getParentIfIx();
			
			moveChildToDeviceInterface( ip, childD, subnetParentIp, subnetParentIfix, rec.mac);
		}
	}

	Set<Ip> getSubnetParentIfsWithChildren(Set<Ip> subnetParents)
	{
		Set<Ip> r = new HashSet<Ip>();
		for (Ip parentIp : subnetParents)
		{
			Integer descidInt = intravue.findIpRec(parentIp, networkidInt);
			if (descidInt == null)
			{
				if (! parentIp.equals( Ip.createIp( "0.0.0.0") ))
					Log.log("warning - missing ifdesc for "+parentIp);
				continue;
			}
			Integer parentDevDescid = intravue.findParent( descidInt );
			if (parentDevDescid == null)
			{
				Log.log("warning - missing parentdev for "+parentIp);
				continue;
			}
			Set<Ip> childIfs = intravue.findChildIfsWithChildren( parentDevDescid );
			r.addAll(childIfs);
		}
		return r;
	}
	
	/**
	* updatePortRecords() updates the ifindex of the port records where possible and valid.
	*/
	void updatePortRecords()
	{
		Hashtable<Ip,IfdescRow> ifdescThisNet = intravue.ifdesc.networkidIdx.get(networkidInt);
		
		for (Ip ip : topology.getSourceIp2Mib().keySet() )
		{
			// Source IPs listed in sourceIp2Ip are skipped.
			if (topology.sourceIp2Ip.containsKey(ip))
				continue;
			IfdescRow ifdescRow = ifdescThisNet.get( ip );
			if (ifdescRow == null)
			{
				Log.log('3',"warning - missing ifdescRow for ip "+ip);
				continue;
			}
			Integer ifDescidInt = new Integer(ifdescRow.descid);
			Integer devDescidInt = intravue.findParent( ifDescidInt );
			if (devDescidInt == null)
			{
				Log.log('3',"warning - missing devDescid for "+ip);
				continue;
			}
			List<Integer> childPortList = intravue.findChildPorts(devDescidInt);
			for (Integer portDescidInt : childPortList)
			{
				PortdescRow portdescRow = intravue.portdesc.descidIdx.get(portDescidInt);
				// Ports with portno 0 or below are not matched against the MIB.
				if (portdescRow.portno > 0)
				{
					Mib mib = topology.getSourceIp2Mib().get( ip );
					if (mib == null)
					{
						Log.log('3',"warning - missing mib for ip "+ip);
						continue;
					}
					
					IpG ipg = IpG.createIpG( ip, networkGroup );
					// portdesc numbers ports per group, and group2Port gives the switch's own port
					// number, which is used to index the MIB. The value read there is stored as
					// the port's ifindex when it differs.
					int physPortNo = SwitchPortXlator.group2Port(ipg, portdescRow.portno);

					Integer ifixInt = (Integer)mib.get( new Oid("1.3.6.1.2.1.17.1.4.1.2."+physPortNo) );
					if ((ifixInt != null) && (ifixInt.intValue() != portdescRow.ifindex) )
					{
						Log.log('2',"updating ifix for port "+portdescRow.portno+" of "+ip+" = "+ifixInt);
						portdescRow.ifindex = ifixInt.intValue();
						intravue.portdesc.updateCount += 1;
						intravue.portdesc.replaceSet.add( portdescRow.descid);
					}
				}
			}
		}
	}
	
	void syncInterfaceThresholds(Collection<Ip> ifList)
	{
		// Template 5 is the bandwidth threshold job; interfaces that already have one are left
		// alone.
		Integer tplInt = new Integer(5);
		Set<Integer> knownIfDescids = intravue.job.getKnownDescids(tplInt);
		
		Hashtable<Ip,IfdescRow> ifdescThisNet = intravue.ifdesc.networkidIdx.get(networkidInt);
		for (Ip ip : ifList)
		{
			IfdescRow row = ifdescThisNet.get( ip );
			if (row == null)
			{
				Log.log('3',"error - syncInterfaceThresholds() unknown ip "+ip);
				continue;
			}
			// Interfaces without a positive ifindex get no bandwidth job.
			if (row.ifindex <= 0)
				continue;
			Integer descidInt = new Integer(row.descid);
			//add a threshold 5 job for interfaces that lack one
			if (! knownIfDescids.contains(descidInt))
			{
				Log.log('2',"need to add tpl 5 job for descid "+descidInt);
				intravue.addBandwidthJobThreshold( descidInt );
			}
		}
	}
	//------------------------------------------
	/** addDeviceToItsParent() add a device as a new device to the Intravue database or move it to its parent
	* @param ip - IP address of the device to process
	*/
	void addDeviceToItsParent(Ip ip)
	{
		// ancestors maps each device IP to its switch parents, each with the port it was seen on.
		Integer uplinkPort = topology.getUplinkPort(ip);
		Hashtable<Ip,Hashtable<Ip,Integer>> ancestors = topology.getAncestors();
		Hashtable<Ip,Integer> myAncestors = ancestors.get(ip);
		
		// With no switch ancestor, the device goes under its subnet parent's interface. The record
		// is looked up through the uplink alias recorded by promoteFromUnresolved when there is
		// one.
		if (myAncestors == null)
		{
			Ip uplinkIp = ip;
			if (topology.ip2UplinkIp.containsKey( ip ))
				uplinkIp = topology.ip2UplinkIp.get( ip ); 
			Ip2MacRec rec = topology.getIp2Mac().get( uplinkIp );
			if (rec == null)
			{
				Log.log('3',"error - no ancestors or subnetparent for "+ip);
				return;
			}
			else
			{
				Ip parent = rec.getParentIp();
				long ifIx = rec.getParentIfIx();
				addChildToDeviceInterface( ip, uplinkPort, parent, ifIx );
				return;
			}
		}
		
		// A device with several candidate switch parents is not placed; the conflict is only
		// flagged.
		if (myAncestors.size() != 1)
		{
			Log.log('3',"error - > 1 ancestors for "+ip);
			topoChangeNeeded = true;
			return;
		}
		Ip parent = myAncestors.keySet().iterator().next();
		int port = myAncestors.get(parent).intValue();
		
		addChildToSwitchPort( ip, uplinkPort, parent, port);
	}
	
	/** addTopParent() add the top parent device
	* @param ip - IP address of the top parent device
	*/
	void addTopParent(Ip ip)
	{
		// An existing top parent only gets its interfaces and gateway refreshed and is never
		// relinked. A new one is linked under descid 1, and an Unresolved device is created under
		// its interface; this is the bin that findUnresolved returns.
		Integer devDescidInt = null;
	
		Integer ifDescidInt = intravue.findIpRec(ip, networkidInt);
		if (ifDescidInt != null)
		{
			//update the interfaces
			devDescidInt = intravue.findParent( ifDescidInt );			
			List<List<Object>> ifList = topology.listInterfacesByIp(ip);
			intravue.updateInterfaces( devDescidInt, ifList );
			
			Ip gatewayIp = topology.getGatewayForIp( ip );
			intravue.recordGatewayForDevice( devDescidInt, gatewayIp );
			return;
		}
		
		Log.log('2',"event: adding top parent "+ip);
		
		devDescidInt = intravue.addDevRec(networkidInt);
		ifDescidInt = intravue.addIfRec(networkidInt, ip.toString());
		
		intravue.setIfWasPinged(ifDescidInt, true);
		
		intravue.setLink(devDescidInt, ifDescidInt);
		intravue.setLink(1, devDescidInt.intValue());
		
		//add interfaces
		List<List<Object>> ifList = topology.listInterfacesByIp(ip);
		intravue.updateInterfaces( devDescidInt, ifList );
		
		Ip gatewayIp = topology.getGatewayForIp( ip );
		intravue.recordGatewayForDevice( devDescidInt, gatewayIp );
		
		Integer uplinkPort = topology.getUplinkPort(ip);
		if (uplinkPort != null)
			Log.log("error - uplink reported for top parent "+ip);
	
		intravue.addDeviceviewRecs(devDescidInt);
		intravue.addPingJobThreshold(ifDescidInt);
		intravue.addScanportRecs(devDescidInt);
		intravue.adjustDevForTopParent(devDescidInt);
		intravue.addEventLogEntry(devDescidInt, 2, "Device "+ip+" joined network as top parent");
		
		Integer unresD = intravue.addDevRec(networkidInt);
		Integer unresI = intravue.addIfRec(networkidInt, "Unresolved");
		intravue.setLink(ifDescidInt, unresD);
		intravue.setLink(unresD, unresI);
		intravue.addDeviceviewRecs(unresD, "Unresolved");
		intravue.addScanportRecs(unresD);
		intravue.adjustDevForUnresolved(unresD);
		intravue.adjustIfForUnresolved(unresI);

		int netgroup = intravue.findNetGroup( devDescidInt );
		IpG ipg = IpG.createIpG( ip, netgroup );
		// Only an IP predispose entry applies here, as no MAC is consulted for the top parent.
		Integer suppress = Predispose.getSNMPSuppress( ipg );
		if (suppress != null)
		{
			intravue.addEventLogEntry( devDescidInt, 2, "Device "+ip+" SNMP.suppress changed via predispose.txt");
			intravue.needScannerReset = true;
			intravue.addDescPropertiesRecs( devDescidInt, "SNMP", "suppress", suppress.toString() );
		}
	}
	
	/** addChildToDeviceInterface() Add a device as a child of an existing device (ie, under the subnetparent interface)
	* @param ip - IP address of the child device
	* @param uplinkPortInt - port number of parent port to the child device
	* @param parent - the IP address of the parent device
	* @param ifIx - interface index of the parent interface
	*/
	void addChildToDeviceInterface(Ip ip, Integer uplinkPortInt, Ip parent, long ifIx)
	{
		// Nothing is done when the parent has no interface record in this network.
		Integer parentIpDescid = intravue.ifdesc.findIpRec(parent, networkidInt);
		if (parentIpDescid == null)
			return;
		Integer parentDevDescid = intravue.findParent( parentIpDescid );
		Integer parentIfIxDescid = intravue.findChildIfByIfIx( parentDevDescid, ifIx );
	
		Integer devDescidInt = null;
	
		Integer ifDescidInt = intravue.findIpRec(ip, networkidInt);
		if (ifDescidInt != null)
		{
			devDescidInt = intravue.findParent( ifDescidInt );
			// The IP is another interface of the parent's own device, so there is nothing to link.
			if (devDescidInt.equals(parentDevDescid))
			{
				Log.log('3',"info: no need to add aux interface "+ip+" to alias "+parent);
				return;
			}
			intravue.findParent( devDescidInt );
			Integer topoParentInt = intravue.findTopologicalParent(devDescidInt);
			// An existing device is never moved to a subnet parent here. A mismatch only flags a
			// topology change, and only for its canonical IP.
			if (! topoParentInt.equals(parentIfIxDescid))
			{
				if (! intravue.isCanonicalIp(ifDescidInt))
				{
					Log.log('3',"ignoring attempt to move non-canonical "+ip+" to subnet parent");
				}
				else
				{
					Log.log('3',"ignoring attempt to move "+ip+" to subnet parent");
					topoChangeNeeded = true;
				}
			}
		}
		else
		{
			// A new device is not added while the parent has no interface with this ifIx.
			if (parentIfIxDescid == null)
				return;
			Log.log('2',"event: adding device "+ip+" at interface "+parent+":"+ifIx);
			devDescidInt = intravue.addDevRec(networkidInt);
			Ip2MacRec rec = topology.getIp2Mac().get(ip);
			if (rec != null)
				ifDescidInt = intravue.addIfRec(networkidInt, ip.toString(), rec.mac.asIntravueFormat() );
			else
				ifDescidInt = intravue.addIfRec(networkidInt, ip.toString(), "" );
			intravue.setLink(devDescidInt, ifDescidInt);
			intravue.setLink( parentIfIxDescid.intValue(), devDescidInt.intValue());
			intravue.addDeviceviewRecs(devDescidInt);
			intravue.addPingJobThreshold(ifDescidInt);
			intravue.addScanportRecs(devDescidInt);
			
			intravue.addEventLogEntry(devDescidInt, 2, "Device "+ip+" joined network");

			int netgroup = intravue.findNetGroup( ifDescidInt );
			IpG ipg = IpG.createIpG( ip, netgroup );
			Integer ipSupp = Predispose.getSNMPSuppress( ipg );
			Integer macSupp = null;
			if (rec != null)
				macSupp = Predispose.getSNMPSuppress( rec.mac );
			int snmpSuppress = 0;
			if (ipSupp != null)
				snmpSuppress = ipSupp.intValue();
			else
			if (macSupp != null)
				snmpSuppress = macSupp.intValue();
			
			if ((ipSupp != null) || (macSupp != null))
			{
				intravue.addEventLogEntry( devDescidInt, 2, "Device "+ip+" SNMP.suppress changed via predispose.txt");
				intravue.needScannerReset = true;
			}
			intravue.addDescPropertiesRecs( devDescidInt, "SNMP", "suppress", Integer.toString(snmpSuppress));

			String recMac = "";
			if (rec != null)
				recMac = " ("+rec.mac+")";

			intravue.addEventLogEntry(devDescidInt, 2, "Device "+ip+recMac+" moved to subnetparent "+describeInterface(parentIfIxDescid));
		}
		
		//add interfaces
		List<List<Object>> ifList = topology.listInterfacesByIp(ip);
		intravue.updateInterfaces( devDescidInt, ifList );
		
		//record gateway
		Ip gatewayIp = topology.getGatewayForIp( ip );
		intravue.recordGatewayForDevice( devDescidInt, gatewayIp );
		
		// An uplink port of 0 or null means none was reported. Other uplink flags are cleared
		// before the reported port is marked or added.
		if (uplinkPortInt !=null && uplinkPortInt.intValue() != 0)
		{
			Integer uplinkPortDescid = intravue.findChildPort( devDescidInt, uplinkPortInt );
			if (uplinkPortDescid != null)
			{
				Boolean isUplinkBool = intravue.isPortUplink( uplinkPortDescid );
				if (! isUplinkBool)
				{
					Log.log('2',"changing uplink port record for "+ip+":"+uplinkPortInt);
					intravue.clearAllUplinkPorts( devDescidInt );
					intravue.markPortUplink( uplinkPortDescid, true );
				}
			}
			else
			{
				intravue.clearAllUplinkPorts( devDescidInt );
				Log.log('2',"adding uplink port record for "+ip+":"+uplinkPortInt);
				boolean isUplinkPort = true;
				Integer portDescidInt = intravue.addPortRec(networkidInt, uplinkPortInt, isUplinkPort);
				intravue.setLink(devDescidInt, portDescidInt);
			}
		}
	}
	
	String describeInterface(Integer ifDescid)
	{
		Integer devInt = intravue.findParent( ifDescid );
		Integer canIfInt = intravue.findUpstreamIpDescid( devInt );
		if ((devInt == null) || (canIfInt == null))
			return "(unknown)";
		String r = intravue.findIpFromDescid( canIfInt ).toString();
		if (! canIfInt.equals(ifDescid))
			r += " interface "+intravue.findIpFromDescid( ifDescid ).toString();
		return r;
	}

	/** moveChildToDeviceInterface() move a device to be a child of an existing device (ie, under the subnetparent interface)
	* @param ip - IP address of the child device
	* @param devDescid - Intravue desc ID of the device to move
	* @param parent - the IP address of the parent device
	* @param ifIx - interface index of the parent interface
	* @param mac - MAC address of the child device
	*/
	void moveChildToDeviceInterface(Ip ip, Integer devDescid, Ip parent, long ifIx, Mac mac)
	{
		// Returns without moving when the parent, or its interface with that ifIx, is not
		// recorded, which leaves the device in the unresolved bin.
		Integer parentIpDescid = intravue.ifdesc.findIpRec(parent, networkidInt);
		if (parentIpDescid == null)
			return;
		Integer parentDevDescid = intravue.findParent( parentIpDescid );
		Integer parentIfIxDescid = intravue.findChildIfByIfIx( parentDevDescid, ifIx );
		if (parentIfIxDescid == null)
			return;
			
			Log.log('2',"event: moving device "+ip+" to interface "+parent+":"+ifIx);
			intravue.setLink(parentIfIxDescid, devDescid);
			intravue.addEventLogEntry(devDescid, 2, "Device "+ip+" ("+mac+") moved to subnetparent "+describeInterface(parentIfIxDescid));
	}
	
	/** performSwitchMove() perform move of switch 
	* @param parent - the IP address of the parent device
	* @param port - port number of parent port
	* @param devDescidInt - Intravue desc ID of the switch device to move
	* @param parentPortDescid - Intraview descid of parent port device to connect to
	*/
	void performSwitchMove( Integer curParentInt, Ip ip, Ip parent, int port, Integer parentPortDescid, Integer devDescidInt)
	{
		// fromLocation is described before any link changes so the event names where the device
		// came from.
		String fromLocation = intravue.describeNode(curParentInt);
		IpG ipg = IpG.createIpG( ip, topology.networkGroup );
		Log.log('2',"need to move "+ipg+" to switch "+parent+":"+port);
		intravue.addEventLogEntry( devDescidInt, 2, "Device "+ip+" moved from " + fromLocation +" to "+parent+":"+port);
		
		// The direct parent is read before setLink so the ghost node is placed at the old
		// location. It falls back to curParentInt when the device has no parent link.
		Integer directParentInt = intravue.findParent( devDescidInt );
		if (directParentInt == null)
			directParentInt = curParentInt;
		
		intravue.setLink( parentPortDescid, devDescidInt );
		
		//adjust verified state and ghost record
		if ( intravue.deviceWasVerified(devDescidInt) && (! intravue.deviceIsAutoconnect(devDescidInt)))
		{
			// A verified, non-autoconnect device leaves a ghost at its old spot and becomes
			// unverified. Otherwise a ghost already waiting at the destination is replaced: the
			// device takes the ghost's parent, the ghost is deleted and the device is marked
			// verified again.
			Log.log('2',"must create ghost node for "+ip+" at "+fromLocation);
			intravue.addGhostNode( devDescidInt, ip, directParentInt );
			intravue.setVerifiedState( devDescidInt, false);
		}
		else
		{
			Integer ghostDescid = intravue.findGhostIfPresentAt( parentPortDescid, ip );
			if (ghostDescid != null)
			{
				Integer ghostParent = intravue.findParent( ghostDescid );
				intravue.setLink( ghostParent, devDescidInt); 
				Log.log('2',"must remove ghost node for "+ip+" at "+fromLocation);
				intravue.processDeleteNode(ghostDescid, false);
				intravue.setVerifiedState( devDescidInt, true);
			}
		}
	}
	
	/** addDeviceToPort() connect a new device to a parent port
	* @param ip - IP address of the child device
	* @param parent - the IP address of the parent device
	* @param port - port number of parent port to the child device
	* @param devDescidInt - Intravue desc ID of the device to add
	* @param parentPortDescid - ID of parent port to connect to
	*/
	Integer addDeviceToPort( Ip ip, Ip parent, int port, Integer devDescidInt, Integer parentPortDescid )
	{
		// Used only for devices with no interface record. The new interface is marked as pinged
		// and its descid returned.
		Log.log('2',"event: adding device "+ip+" at port "+parent+":"+port);
		Ip2MacRec rec = topology.getIp2Mac().get(ip);
		Integer ifDescidInt = null;
		if (rec != null)
			ifDescidInt = intravue.addIfRec(networkidInt, ip.toString(), rec.mac.asIntravueFormat() );
		else
			ifDescidInt = intravue.addIfRec(networkidInt, ip.toString(), "" );
		
		intravue.setIfWasPinged(ifDescidInt, true);
		
		intravue.setLink(devDescidInt, ifDescidInt);
		intravue.setLink(parentPortDescid.intValue(), devDescidInt.intValue());
		intravue.addDeviceviewRecs(devDescidInt);
		intravue.addPingJobThreshold(ifDescidInt);
		intravue.addScanportRecs(devDescidInt);
		
		intravue.addEventLogEntry(devDescidInt, 2, "Device "+ip+" joined network");
		intravue.addEventLogEntry(devDescidInt, 2, "Device "+ip+" moved to "+parent+":"+port);
		
		return ifDescidInt;
	}
	
	Integer performConditionalMoveToSwitch(Integer ifDescidInt, Integer parentPortDescid, Ip ip, Ip parent, int port)
	{
		//move device if SNMP is stable, in the new location and doable
		Integer devDescidInt = intravue.findParent( ifDescidInt );
		// Existing devices are relocated only once SNMP results are complete. Until then they keep
		// their current place and any pending deferral count is left untouched.
		if (snmpStable)
		{
			Integer curParentInt = intravue.findTopologicalParent(devDescidInt);
			
			if (! curParentInt.equals(parentPortDescid))
			{
				topoChangeNeeded = true;
				// Posting comes before the permission check so that the current scan counts toward
				// the deferral limit. topoChangeNeeded is set even when the move is then deferred
				// or ignored.
				postPendingSwitchMove( devDescidInt, parentPortDescid );
				
				if (! permittedPendingSwitchMove( devDescidInt, parentPortDescid ))
				{
					Log.log('3',"deferring move of "+ip+" to "+parent+":"+port+" because destination not yet confirmed");
				}
				else
				if (seeIfExistingParentPort( curParentInt, parentPortDescid ))
				{
					// A switch seen on a port of one of its ancestors is left where it is rather
					// than pulled upward.
					Log.log('3',"ignoring move of "+ip+" to apparent grandparent descid "+parentPortDescid);
				}
				else if (intravue.wouldCreateCircularStructure( parentPortDescid, devDescidInt ))
				{
					// Before the move, the device's child devices are reattached to its old
					// parent, and they and all their descendants lose verification. This way,
					// linking the device under parentPortDescid cannot close a loop.
					Log.log('2',"avoided creation of circular structure at "+ip+" <= "+parent+":"+port
					+" by disconnecting children");
					for (Integer portIfInt : intravue.findChildren( devDescidInt ))
						for (Integer childDevInt : intravue.findChildren( portIfInt ))
						{
							for (Integer descendent : intravue.findDeviceAndChildren( childDevInt ))
								unverifyIfVerified( descendent );
							intravue.setLink( curParentInt, childDevInt );
						}
					
					unverifyIfVerified( devDescidInt );
					performSwitchMove( curParentInt, ip, parent, port, parentPortDescid, devDescidInt );
					clearPendingSwitchMove( devDescidInt );
				}
				else if (seeIfSameTopoParent( curParentInt, parentPortDescid ))
				{
					Log.log('3',"ignoring move of "+ip+" to location with same topo parent "+parentPortDescid);
				}
				else
				{
					performSwitchMove( curParentInt, ip, parent, port, parentPortDescid, devDescidInt );
					clearPendingSwitchMove( devDescidInt );
				}
			}
			else
			{
				clearPendingSwitchMove( devDescidInt );
			}
		}
		return devDescidInt;
	}
	
	void unverifyIfVerified(Integer devDescidInt)
	{
		if (intravue.deviceWasVerified(devDescidInt))
		{
			Ip childIp = intravue.findUpstreamIp( devDescidInt );
			intravue.addEventLogEntry( devDescidInt, 2, "Device "+childIp+" unverified because parent switch moved");
			intravue.setVerifiedState( devDescidInt, false);
		}
	}
	
	void adjustUplinkPortsOfSwitch( Integer devDescidInt, Integer uplinkPortInt, Ip ip )
	{
		// Same uplink rule as in addChildToDeviceInterface: other uplink flags are cleared before
		// the reported port is marked or added.
		Integer uplinkPortDescid = intravue.findChildPort( devDescidInt, uplinkPortInt );
		if (uplinkPortDescid != null)
		{
			Boolean isUplinkBool = intravue.isPortUplink( uplinkPortDescid );
			if (! isUplinkBool)
			{
				intravue.clearAllUplinkPorts( devDescidInt );
				intravue.markPortUplink( uplinkPortDescid, true );
			}
		}
		else
		{
			intravue.clearAllUplinkPorts( devDescidInt );
			Log.log('2',"adding uplink port record for "+ip+":"+uplinkPortInt);
			boolean isUplinkPort = true;
			Integer portDescidInt = intravue.addPortRec(networkidInt, uplinkPortInt, isUplinkPort);
			intravue.setLink(devDescidInt, portDescidInt);
		}
	}
	
	//------------------------------------------
	/** addChildToSwitchPort() Add a device as a child of an existing switch port
	* @param ip - IP address of the child device
	* @param uplinkPortInt - port number of parent port to the child device
	* @param parent - the IP address of the parent device
	* @param port - port number of the parent switch port
	*/
	void addChildToSwitchPort(Ip ip, Integer uplinkPortInt, Ip parent, int port)
	{
		Integer parentIpDescid = intravue.ifdesc.findIpRec(parent, networkidInt);
		if (parentIpDescid == null)
		{
			return;
		}
		Integer parentDevDescid = intravue.findParent( parentIpDescid );
	
		//get/add port
		Integer parentPortDescid = intravue.findChildPort( parentDevDescid, port );
		// A missing parent port is created as a non-uplink port and linked to the parent device.
		if (parentPortDescid == null)
		{
			Log.log('2',"creating port record for "+parent+":"+port);
			boolean isUplinkPort = false;
			parentPortDescid = intravue.addPortRec( networkidInt, new Integer(port), isUplinkPort);
			intravue.setLink(parentDevDescid, parentPortDescid);
		}
		
		Integer devDescidInt = null;
		Integer ifDescidInt = intravue.findIpRec(ip, networkidInt);
		// Existing devices go through the deferral and placement checks, while new devices are
		// placed at once.
		if (ifDescidInt != null)
		{
			devDescidInt = performConditionalMoveToSwitch( ifDescidInt, parentPortDescid, ip, parent, port);
		}
		else
		{
			devDescidInt = intravue.addDevRec(networkidInt);
			ifDescidInt = addDeviceToPort( ip, parent, port, devDescidInt, parentPortDescid );
		}
		
		//add interfaces
		List<List<Object>> ifList = topology.listInterfacesByIp(ip);
		intravue.updateInterfaces( devDescidInt, ifList );
		
		Ip gatewayIp = topology.getGatewayForIp( ip );
		intravue.recordGatewayForDevice( devDescidInt, gatewayIp );
		
		//enforce uplink port settings
		if (uplinkPortInt != null && uplinkPortInt.intValue() > 0)
		{
			adjustUplinkPortsOfSwitch( devDescidInt, uplinkPortInt, ip );
		}
	}
	
	

	boolean seeIfExistingParentPort( Integer childPort, Integer parentPort )
	{
		// Walks upward from the current parent port through each owning device's topological
		// parent, while the node is still a port record. True means the proposed port already sits
		// above the device's present location. Equal ports are not counted as an ancestor.
		if (childPort.equals(parentPort))
			return false;
		Integer p = childPort;
		while ( intravue.portdesc.descidIdx.containsKey( p ))
		{
			Integer d = intravue.findParent( p );
			p = intravue.findTopologicalParent( d );
			if (p == null)
				return false;
			if (p.equals( parentPort ))
				return true;
		}
		return false;
	}
	
	boolean seeIfSameTopoParent( Integer curParent, Integer newParent )
	{
		// Any failure while resolving either topological parent counts as "different", so the move
		// goes ahead.
		try
		{
			Integer curTopoParent = intravue.findTopologicalParentOfPortOrInterface( curParent );
			Integer newTopoParent = intravue.findTopologicalParentOfPortOrInterface( newParent );
			
			if (! curTopoParent.equals(newTopoParent))
				return false;
		}
		catch (Exception e)
		{
			Log.logTrace(e);
			return false;
		}
		
		return true;
	}
	
	/** needsTopoChange() returns true if a topology change is needed in the Intravue database
	* @return true if a topology change is needed in the Intravue database
	*/
	public boolean needsTopoChange()
	{
		return topoChangeNeeded;
	}
	
	/** adviseKnownTargets() advise this process of which targets are configured.
	* This method should be called to advise this process which IPs require thresholds.
	* However, this need not be called for those IPs that are to be pinged. 
	* SNMPed devices not otherwise pinged need to be advised here.
	* @param ipSet - an unmodifyable set of IPG objects describing IPs that should get a
	* threshold 1 ping threshold
	* @param upSet - an unmodifyable subset of set representing the IPs that are up. The cardinality should be a subset of that of set
	*/
	public void adviseKnownTargets( Set<IpG> ipSet, Set<IpG> upSet)
	{
		// Each call replaces both sets. Only targets in this network group and inside the scan
		// ranges count, so getRanges() must have run first.
		knownTargets = new HashSet<Ip>();
		knownUpTargets = new HashSet<Ip>();
		
		for (IpG ip : ipSet)
		{
			if (ip.netGrp != networkGroup)
				continue;
			if (topology.ipWithinScanRange(ip.ip))
			{
				knownTargets.add( ip.ip );
				if (upSet.contains(ip))
					knownUpTargets.add( ip.ip);
			}
		}
		//make list of pinged targets available to unresolved scanning procedure
		topology.adviseKnownTargets( knownUpTargets );
	}
	
	//report changes in the switch MAC port matrix
	
	Hashtable<String,Integer> ipmac2Port = new Hashtable<String,Integer>();
	
	/**
	 * ipmac2Port outlives a single call, so an event is raised only when a switch reports a known
	 * MAC on a different port than on an earlier scan; a first sighting is only logged. Only
	 * switches with a known uplink port are examined.
	 */
	void reportMatrixChanges()
	{
		Oid switchOid = Oid.OID_17_4_3_1_2;
		for (Ip ip : topology.getSourceIp2Mib().keySet())
		{
			Integer uplink = topology.getUplinkPort(ip);
			if (uplink == null)
				continue;
			Mib mib = topology.getSourceIp2Mib().get(ip);
			for (Oid oid : mib.subTree( switchOid ).keySet())
			{
				try
				{
					Mac mac = null;
					// The MAC is the six arcs that follow the eleven arcs of switchOid.
					mac = new Mac(oid.getSlice(11, 6));
					Integer portInt = (Integer) mib.get(oid);
					
					IpG ipg = IpG.createIpG( ip, networkGroup );
					// Ports are converted to group numbering so they compare with the uplink port.
					portInt = SwitchPortXlator.port2GroupInt( ipg, portInt );
					
					String ipMac = ip.toString()+":"+mac.toString();
	
					// The parent's own MAC on the uplink port is expected and not tracked.
					if (portInt.equals(uplink))
					{
						if (mac.equals( topology.findParentMacOfIp( ip )))
							continue;
					}
					
					Integer currentPort = ipmac2Port.get( ipMac );
					if ((currentPort != null) && currentPort.equals( portInt ))
						continue;
					if (currentPort != null)
					{
						Integer descidInt = intravue.ifdesc.findIpRec( ip, networkidInt);
						List<Ip> targetIpList = topology.getIpListForMac( mac );
						if (targetIpList == null)
							targetIpList = new LinkedList<Ip>();
						intravue.addEventLogEntry( descidInt, 2, "Switch "+ip+" reports MAC "+mac+" "+targetIpList+" now on port "+portInt+" was "+currentPort );
					}

					Log.log("matrix: "+ipg.toIpGString()+":"+mac.toString()+" = "+portInt );
					ipmac2Port.put( ipMac, portInt);
				}
				catch (Exception e)
				{
					// A bad entry is logged and skipped without stopping the walk.
					Log.logTrace(e);
				}
			}
		}
	}
	
	/**
	 * Logs any device with more than one interface marked as pinged; nothing is changed.
	 */
	void checkForMultiplePingableInterfaces()
	{
		Log.log("trace - debug check for multiple pingable interfaces");
		for (Integer devDescid : intravue.devicedesc.descidIdx.keySet())
		{
			int pingableCount = 0;
			List<String> ipList = new ArrayList<String>();
			for (Integer child : intravue.findChildren( devDescid ))
			{
				IfdescRow row = intravue.ifdesc.descidIdx.get(child);
				if ((row != null) && intravue.ifdesc.getIfWasPinged( child ))
				{
					ipList.add( row.ipaddress);
					pingableCount += 1;
				}
			}
			if (pingableCount > 1)
				Log.log("error - multiple pingable interface at dev "+devDescid+" = "+ipList);
		}
	}
	
	/** extractAuxIpAddresses() advises the topology layer of auxillary IP addresses
	* Use to filter some switch nodes as auxillary from consideration by the algo that searches for
	* unresolved devices. This must be called before updateIntravue() is executed.
	*/
	public void extractAuxIpAddresses()
	{
		Set<Ip> auxIpSet = new HashSet<Ip>();
		Hashtable<Ip,IfdescRow> hash = intravue.ifdesc.networkidIdx.get(networkidInt);
		if (hash != null)
		{
			for (Ip ip : hash.keySet())
			{
				IfdescRow row = hash.get(ip);
				//interface will be included only if not previously pinged
				if (row.ifwaspinged == 0)
					auxIpSet.add( ip );
			}
		}
		
		topology.setAuxIpToIgnore( auxIpSet );
	}
	
	/** setSnmpStable() advises the database engine as to whether the SNMP scan results are complete
	* @param s - true if SNMP scan result is complete
	*/
	public void setSnmpStable(boolean s)
	{
		// This flag gates the switch moves in performConditionalMoveToSwitch.
		snmpStable = s;
	}
	
	void postPendingSwitchMove( Integer devDescidInt, Integer parentPortDescid )
	{
		// The count grows only while the same destination is proposed; a different destination
		// restarts it at 1.
		FlakySwitchDeferralData data = flakySwitchDeferralMap.get( devDescidInt );
		if (data == null)
		{
			data = new FlakySwitchDeferralData();
			data.count = 1;
			data.parentInt = parentPortDescid;
			flakySwitchDeferralMap.put(devDescidInt, data);
		}
		else
		{
			if (data.parentInt.equals( parentPortDescid ))
				data.count += 1;
			else
			{
				data.count = 1;
				data.parentInt = parentPortDescid;
			}
		}
	}
	
	void clearPendingSwitchMove( Integer devDescidInt )
	{
		// Called when a move is done or when the device already sits at the destination.
		flakySwitchDeferralMap.remove( devDescidInt );
	}
	
	boolean permittedPendingSwitchMove( Integer devDescidInt, Integer parentPortDescid )
	{
		// Read on every call, so a change to the property applies to the next check. A non-numeric
		// value falls back to 1.
		String limitTxt = System.getProperty("scanner.switch.move.deferral.count", "1");
		int deferralLimit = 1;
		try
		{
			deferralLimit = Integer.parseInt(limitTxt);
		}
		catch (NumberFormatException e)
		{
			deferralLimit = 1;
		}
		
		FlakySwitchDeferralData data = flakySwitchDeferralMap.get( devDescidInt );
		// A move is allowed only once the same destination has been proposed on deferralLimit
		// consecutive calls. With the property set to 3, the first two scans naming port P defer
		// and the third moves. With the default of 1, the first proposal moves. A limit of 0 or
		// less permits any posted move.
		if ((data != null) && (data.count >= deferralLimit) && data.parentInt.equals( parentPortDescid ) )
			return true;
		return false;
	}
	/**
	* reportMacOverrides() advise the devices which have MAC.override devicedesc entries
	*/
	public void reportMacOverrides()
	{
		Map<Ip,Mac> macOverrideMap = new HashMap<Ip,Mac>();
		// adviseKnownTargets() must run first, since knownTargets is null until then. Only targets
		// without a scanned MAC are checked.
		for (Ip targetIp : knownTargets)
		{
			Ip2MacRec rec = topology.getIp2Mac().get( targetIp );
			if ((rec == null) || (rec.mac == null))
			{
				Integer ifDescid = intravue.findIpRec( targetIp, networkidInt );
				if (ifDescid != null)
				{
					Integer devDescid = intravue.findParent( ifDescid );
					if (devDescid != null)
					{
						DevicedescRow row = intravue.devicedesc.descidIdx.get(devDescid);
						if (row != null)
						{
							String val = row.properties.props.get( "MAC.override" );
							if (val != null)
							{
								// "snmp" reads the MAC from the target's own MIB: first the
								// interface index found under the target IP, then the address
								// under that index. A translated source IP selects which MIB is
								// read.
								if (val.equals( "snmp" ))
								{
									Ip ip = topology.sourceIp2Ip.get( targetIp );
									if (ip == null)
										ip = targetIp;
									Mib targetMib = topology.getSourceIp2Mib().get( ip );
									if (targetMib != null)
									{
										Object ifIx = targetMib.get( new Oid( "1.3.6.1.2.1.4.20.1.2."+targetIp ));
										if ((ifIx != null) && (ifIx instanceof Integer))
										{
											Object ifMac = targetMib.get( new Oid( "1.3.6.1.2.1.2.2.1.6."+ifIx ));
											if ((ifMac != null) && (ifMac instanceof Mac))
												macOverrideMap.put( targetIp, (Mac)ifMac );
										}
									}
								}
								else
								{
									// Any other value is parsed as a MAC; a value that does not
									// parse, or a null MAC, is not reported.
									Mac mac = Mac.createMac( val );
									if ((mac != null) && (! mac.isNullMac()) )
										macOverrideMap.put( targetIp, mac );
								}
							}
						}
					}
				}
			}
		}
		
		topology.setMacOverrides( macOverrideMap );
	}
}
