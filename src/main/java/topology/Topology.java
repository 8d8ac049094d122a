package topology;

import IvUtil.Ip;
import IvUtil.IpG;
import IvUtil.Log;
import IvUtil.Mac;
import IvUtil.Mib;
import IvUtil.Oid;
import IvUtil.SwitchPortXlator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Given information retrieved from a network, figure out which devices are
connected to which devices, and through which ports they connect. */
public class Topology {

	/** The network group this topology works in */
	public int networkGroup;

	/** Used to determine the physical layout of switches and other devices */
	Hashtable<Ip, Hashtable<Ip, Integer>> ancestors;

	/** Informs the class that we will be working in the given network group */
	public void setNetworkGroup(int netGrp) {
		networkGroup = netGrp;
	}

	Statement stmt = null;

	/** Debugging output is shown if this is true */
	public boolean verbose = false;

	/** Queue of raw reported values, copied into MIBs later */
	private ReportedRawQueue reportedRawQueue = new ReportedRawQueue();

	/** Used throughout the code */
	private static final Mac ZERO_MAC = new Mac("00:00:00:00:00:00");

	/** An ip address is redefined like such: alias -> canonical. */
	public SourceIp2Ip sourceIp2Ip = new SourceIp2Ip();

	/** from an ip address, get a mib */
	private SourceIp2Mib sourceIp2Mib = new SourceIp2Mib();

	/** collection of IP addresses which have not yet been placed */
	public Set<Ip> ips2Place = new HashSet<Ip>();

	/** An ip address is related to the mac address, 'parent' ip, and 'parent' interface ix. */
	private Hashtable<Ip, Ip2MacRec> ip2Mac = new Hashtable<Ip, Ip2MacRec>();

	/** mac -> list of ip addresses seen with that mac */
	private Hashtable<Mac, List<Ip>> mac2Ip = new Hashtable<Mac, List<Ip>>();

	/** the device that the initial scan started from */
	public Ip topParent;


	/** the range of IP addresses to scan */
	private ArrayList<List<Ip>> scanRangeList = new ArrayList<List<Ip>>();
	/** the overall range of IP addresses being scanned */
	private ArrayList<List<Ip>> overallScanRangeList = new ArrayList<List<Ip>>();
	private Set<Ip> overallScanrangeIpSet = new HashSet<Ip>();

	private Map<Ip, Mac> externallyProvidedArpData = new HashMap<Ip, Mac>();
	private Map<Ip, Mac> arpDataCollectedThisNetwork = new HashMap<Ip, Mac>();


	/**
	routers2ProcessList is initialized with the IP of the routing device of this subnet
	and added to thereafter with recognized IP addresses of routers and firewalls.
	routers2ProcessSet is used to identify devices that have already been added to the queue. */
	ArrayList<Ip> routers2ProcessList = new ArrayList<Ip>();
	Set<Ip> routers2ProcessSet = new HashSet<Ip>();

	/** list the interfaces on the switch which we have determined to be uplink ports */
	Map<Ip, Integer> switchUplinkPorts = new HashMap<Ip, Integer>();

	Set<Ip> knownTargets = new HashSet<Ip>();
	Set<Ip> switchesToReset = new HashSet<Ip>();

	Set<Ip> auxIpToIgnore = new HashSet<Ip>();

	public Map<Ip, Ip> ip2UplinkIp = new HashMap<Ip, Ip>();

	/** prevent us from printing the same message over and over again */
	Set<String> errorMsgAlreadyLogged = new HashSet<String>();

	/** ip addresses whose mac has already been found */
	Set<Ip> ipMacFoundSet = new HashSet<Ip>();

	public Integer getUplinkPort( Ip ip ) {
		return switchUplinkPorts.get( ip );
	}

	public Ip getTopParent() {
		return topParent;
	}

	/** the sorted list of IP addresses still to be placed */
	Ip[] getScanList() {
		// The result is a sorted copy, so changes to ips2Place do not affect it.
		Ip[] ipList = ips2Place.toArray(new Ip[0]);
		Arrays.sort(ipList);
		return ipList;
	}

	/** This orients the entire topology program. */
	public void setTopParent(String topParentIp) {
		topParent = new Ip(topParentIp);
	}

	/** the range of IP addresses to scan */
	public void setScanRange(String ipLoTxt, String ipHiTxt) {
		Ip ip = new Ip(ipLoTxt);
		Ip ipEnd = new Ip(ipHiTxt);

		ArrayList<Ip> scanRangeEntry = new ArrayList<Ip>();
		scanRangeEntry.add(ip);
		scanRangeEntry.add(ipEnd);
		scanRangeList.add(scanRangeEntry);

		for (; ip.compareTo(ipEnd) <= 0; ip = ip.nextHigher()) {
			reportIp(ip);
		}
	}

	public Hashtable<Ip, Ip2MacRec> getIp2Mac() {
		return ip2Mac;
	}


	/** In case the user wants to query the lineage of a device */
	public Hashtable<Ip, Hashtable<Ip, Integer>> getAncestors() {
		return ancestors;
	}

	public SourceIp2Mib getSourceIp2Mib() {
		return sourceIp2Mib;
	}

	/** Put an IP address to place into the set. */
	private void reportIp(Ip sourceIp) {
		ips2Place.add(new Ip(sourceIp));
	}

	/** Queue a reported value for later processing */
	private void submit(String ipTxt, String oidTxt, String typeTxt, String valTxt) {
		ReportedRawQueueRec rec = new ReportedRawQueueRec(ipTxt, oidTxt, typeTxt, valTxt);
		reportedRawQueue.put(rec);
	}


	/**
	Reads in a report file and queues each of the reported values for later
	processing into MIBs.
	*/
	void importReport(String filename) throws IOException {

		//each device's report starts with an IP address line
		Pattern ipPattern = Pattern.compile("^IP Adrs: (\\d+\\.\\d+\\.\\d+\\.\\d+)$");

		// decimal oid, type and value
		Pattern oidPattern = Pattern.compile("^(1\\.3\\.[\\d\\.]+): \\[(\\w+)\\] (.*)$");

		BufferedReader in = new BufferedReader(new FileReader(filename));
		String line;
		String ip = "";
		// An IP line sets the source for all OID lines that follow it, until the next IP line.
		try {
			while (null != (line = in.readLine())) {
				Matcher m;
				m = ipPattern.matcher(line);
				if (m.matches()) {
					ip = m.group(1);
				}

				m = oidPattern.matcher(line);
				if (m.matches()) {
					String oid = m.group(1);
					String type = m.group(2);
					String val = m.group(3);
					submit(ip, oid, type, val);
				}
			}
		} finally {
			in.close();
		}
	}


	/**
	 * Move the queued values into the MIB of their source ip.
	 */
	void copyDataToMibs() {
		// Drains the queue completely. A Mib is created for a source IP the first time one of its
		// values arrives.
		while (!reportedRawQueue.isEmpty()) {
			ReportedRawQueueRec rec = reportedRawQueue.get();
			Ip sourceIp = rec.sourceIp;
			Oid oid = rec.oid;
			Object val = rec.val;

			Mib mib = sourceIp2Mib.get(sourceIp);
			if (mib == null) {
				mib = new Mib();
				sourceIp2Mib.put(sourceIp, mib);
			}

			mib.put(oid, val);
		}

	}


	/**
	 * Search the data gathered from known ip addresses and merge the MIBs
	 * of addresses that belong to the same device.
	 */
	void mergeMibs() {
		ArrayList<ArrayList<Ip>> mergesNeeded = new ArrayList<ArrayList<Ip>>();

		Set<Ip> ipSet = sourceIp2Mib.keySet();
		Ip localhostIp = Ip.createIp("127.0.0.1");

		for (Ip ip : ipSet) {
			Mib mib = sourceIp2Mib.get(ip);

			Oid oid = Oid.OID_4_20_1_3;
			TreeMap<Oid, Object> map = mib.subTree(oid);
			Set<Oid> destIpOidSet = map.keySet();

			for (Oid destIpOid : destIpOidSet) {
				/** The oid.getLength() has to be 14 because it ends in an ip address
				in its decimal form */
				if (destIpOid.getLength() != 14) {
					continue;
				}
				try {
					Ip destIp = new Ip(destIpOid.getSlice(10, 4));

					if(destIp.equals(ip)){
						continue;
					}

					if (destIp.equals(localhostIp)) {
						continue;
					}
					if (!ipSet.contains(destIp)) {
						continue;
					}

					Mib destMib = sourceIp2Mib.get(destIp);
					if (destMib == mib) {
						continue;
					}
					Log.log('2', "need to merge " + ip + " and " + destIp);
					ArrayList<Ip> merge = new ArrayList<Ip>();
					merge.add(ip);
					merge.add(destIp);
					mergesNeeded.add(merge);
				} catch (Exception e) {
					Log.log("warning: bad oid from " + ip + " : " + destIpOid);
				}
			}
		}

		// Both (A,B) and (B,A) may be queued. The check just below skips a pair once the two IPs
		// share a Mib.
		while (!mergesNeeded.isEmpty()) {
			try {
				List<Ip> merge = mergesNeeded.remove(0);
				Ip ip = merge.get(0);
				Ip destIp = merge.get(1);
				Mib ipMib = sourceIp2Mib.get(ip);
				Mib destIpMib = sourceIp2Mib.get(destIp);
				if (ipMib == destIpMib) {
					continue;
				}
				boolean mergeDone = false;
				if(ipWithinScanRange(ip) && ipWithinScanRange(destIp)) {

					//both in scan range: the higher one becomes an alias of the lower one
					if(ip.compareTo(destIp) > 0){
						Log.log('3', "debug: sourceIp2Ip " + ip + " => " + destIp);
						sourceIp2Ip.put(ip, destIp);

						sourceIp2Mib.put(ip, destIpMib);
						mergeDone = true;
					}

				}
				if(!mergeDone) {
					Log.log('3', "debug: sourceIp2Ip " + destIp + " => " + ip);
					sourceIp2Ip.put(destIp, ip);

					sourceIp2Mib.put(destIp, ipMib);
				}
			} catch (Exception e) {
				Log.logTrace(e);
			}
		}

	}

	public boolean ipWithinScanRangePlusAliases(Ip ip) {
		if ( ipWithinScanRange(ip) ) {
			return true;
		} else {
			return sourceIp2Ip.containsKey(ip);
		}
	}


	/** whether the given IP address is within one of the local scan ranges */
	public boolean ipWithinScanRange(Ip ip) {
		for (int i = 0; i < scanRangeList.size(); i++) {
			List<Ip> range = scanRangeList.get(i);
			Ip rangeFirstIp = range.get(0);
			Ip rangeLastIp = range.get(1);
			if (0 <= ip.compareTo(rangeFirstIp) && 0 >= ip.compareTo(rangeLastIp)) {
				return true;
			}
		}
		return false;
	}

	public boolean ipWithinOverallScanRange(Ip ip) {
		return overallScanrangeIpSet.contains(ip);
	}


	boolean ipNetmaskWithinOverallScanRange(Ip ip, Ip netmask) {
		Ip firstIp = ip.networkIp(netmask);
		Ip lastIp = ip.broadcastIp(netmask);
		for (int i = 0; i < overallScanRangeList.size(); i++) {
			List<Ip> range = overallScanRangeList.get(i);
			Ip rangeFirstIp = range.get(0);
			Ip rangeLastIp = range.get(1);
			if (0 <= lastIp.compareTo(rangeFirstIp) && 0 >= firstIp.compareTo(rangeLastIp)) {
				return true;
			}
		}
		return false;
	}


	boolean ipNetmaskWithinScanRange(Ip ip, Ip netmask) {
		Ip firstIp = ip.networkIp(netmask);
		Ip lastIp = ip.broadcastIp(netmask);
		for (int i = 0; i < scanRangeList.size(); i++) {
			List<Ip> range = scanRangeList.get(i);
			Ip rangeFirstIp = range.get(0);
			Ip rangeLastIp = range.get(1);
			// This is the same overlap test as above, but against the local scan ranges.
			if (0 <= lastIp.compareTo(rangeFirstIp) && 0 >= firstIp.compareTo(rangeLastIp)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Process a subnetParent and submit all new subnet parents found under it to
	 * the routers2ProcessList. Duplicates are quietly skipped.
	 */
	void processSubnetParent(Ip parent) {

		Log.log('7', "processSubnetParent(" + parent + ")");

		Mib parentMib = sourceIp2Mib.get(parent);
		// Returns without processing if no data has been imported for this parent yet. Its
		// children are then not placed in this pass.
		if (parentMib == null) {
			Log.log('7', "info: top parent mib not yet loaded");
			return;
		}

		//the parent may have been read off a non-canonical interface
		Ip parentUplinkIp = parent;
		// ip2UplinkIp maps a canonical IP to the interface address that holds its ip2Mac record.
		if (ip2UplinkIp.containsKey(parent)) {
			parentUplinkIp = ip2UplinkIp.get(parent);
		}

		Ip2MacRec parentRec = ip2Mac.get(parentUplinkIp);
		if (!parent.equals(topParent)) {
			if (parentRec == null) {
				Log.log("error - subnet parent mac not known for " + parent);
			} else {
				// Fills in the parent's own uplink ifIx from its address table entry for the
				// uplink IP. If that entry is missing, the value stays 0.
				if (parentRec.childIfIx == 0) {
					Log.log('3', "need to determine uplink ifix for " + parentUplinkIp);
					Oid findIfixOid = new Oid("1.3.6.1.2.1.4.20.1.2." + parentUplinkIp);
					Integer foundIfix = (Integer) parentMib.get(findIfixOid);
					if (foundIfix != null) {
						parentRec.childIfIx = foundIfix.intValue();
					}

				}
			}

		}
		// The keys are made of ten prefix parts, then the interface index at part 10, then the
		// destination IP in parts 11 to 14. For example, ...4.22.1.2.5.10.0.0.7 gives ifIx 5 and
		// IP 10.0.0.7.
		TreeMap<Oid, Object> map = parentMib.subTree(Oid.OID_4_22_1_2);

		Set<Map.Entry<Oid, Object>> entrySet = map.entrySet();

		for (Map.Entry<Oid, Object> mapEntry : entrySet) {
			Mac mac = (Mac) mapEntry.getValue();
			if (mac.equals(ZERO_MAC)) {
				continue;
			}

			Oid oid = mapEntry.getKey();
			long parentIfIx = oid.getPart(10);

			//destIp is related to the parentIfIx, mac
			Ip destIp = new Ip(oid.getSlice(11, 4));
			// Looks up the type entry under the same ifIx and IP index. Only entries whose type
			// value is 3 are used, and a missing type is skipped.
			Oid typeOid = new Oid("1.3.6.1.2.1.4.22.1.4." + parentIfIx + "." + destIp);
			Integer typeInt = (Integer) parentMib.get(typeOid);
			if (typeInt == null || !typeInt.equals(new Integer(3))) {
				continue;
			}

			// Each IP is placed at most once per findSubnetParents run, because that method clears
			// this set first.
			if (ipMacFoundSet.contains(destIp)) {
				continue;
			}

			if (!knownTargets.contains(destIp)) {
				continue;
			}

			Mib destMib = sourceIp2Mib.get(destIp);

			// The same Mib object means the destination is an alias of the parent itself.
			if (parentMib.equals(destMib)) {
				continue;
			}

			Ip canIp = destIp;
			if (sourceIp2Ip.containsKey(canIp)) {
				canIp = sourceIp2Ip.get(canIp);
			}

			Ip uplinkIp = destIp;
			if (ip2UplinkIp.containsKey(destIp)) {
				continue;
			}

			// At this point uplinkIp equals destIp, because IPs in ip2UplinkIp were skipped just
			// above.
			if (ip2Mac.containsKey(uplinkIp)) {
				//update mac if changed
				Ip2MacRec rec = ip2Mac.get(uplinkIp);
				Mac oldMac = rec.mac;
				if (!mac.equals(oldMac)) {

					Log.log("recording change of MAC - device " + destIp + " now " + mac + " was " + oldMac);

					List<Ip> ipList = mac2Ip.get(oldMac);
					if (ipList != null) {
						if (ipList.contains(uplinkIp)) {
							ipList.remove(uplinkIp);
							if (ipList.isEmpty()) {
								mac2Ip.remove(oldMac);
							}
						}
					}

					//update the existing record rather than replacing it, to keep its other data
					rec.mac = mac;

					ipList = mac2Ip.get(mac);
					if (ipList == null) {
						ipList = new ArrayList<Ip>();
						mac2Ip.put(mac, ipList);
					}
					if (!ipList.contains(uplinkIp)) {
						ipList.add(uplinkIp);
					}

					ipMacFoundSet.add(uplinkIp);

				}
			}

			//the mib of the connected device, used to find ifix and
			//to determine whether it looks like a router
			Mib childMib;

			// A value of 0 means the child's interface for this MAC is unknown. Both lookups below
			// leave it at 0 when nothing matches.
			long childIfIx = 0;

			childMib = sourceIp2Mib.get(destIp);
			if (childMib != null) {
				// Searches the child's interface table for the interface whose MAC is the one the
				// parent saw. Part 10 of the key is the ifIx. There is no break, so the last
				// matching interface wins.
				TreeMap childMap = childMib.subTree(Oid.OID_2_2_1_6);
				Set childIfSet = childMap.entrySet();
				for (Iterator childIfIter = childIfSet.iterator(); childIfIter.hasNext(); ) {
					Map.Entry childIfMapEntry = (Map.Entry) childIfIter.next();
					Mac childIfMac = null;
					try {
						childIfMac = (Mac) childIfMapEntry.getValue();
					} catch (Exception e) {
						continue;

					}
					if (childIfMac != null) {
						if (childIfMac.equals(mac)) {
							Oid childIfOid = (Oid) childIfMapEntry.getKey();
							childIfIx = childIfOid.getPart(10);
						}
					}
				}

				//fall back to the child's own arp entries for its interface addresses
				if (childIfIx == 0) {
					childMap = childMib.subTree(Oid.OID_4_20_1_2);
					childIfSet = childMap.entrySet();
					for (Iterator childIfIter = childIfSet.iterator(); childIfIter.hasNext(); ) {
						Map.Entry childIfMapEntry = (Map.Entry) childIfIter.next();
						try {
							Integer thisIfix = (Integer) childIfMapEntry.getValue();
							Oid thisIpOid = (Oid) childIfMapEntry.getKey();
							Ip thisIp = new Ip(thisIpOid.getSlice(10, 4));
							Oid thisMacOid = new Oid("1.3.6.1.2.1.4.22.1.2." + thisIfix + "." + thisIp);
							Mac thisMac = (Mac) childMib.get(thisMacOid);
							if (mac.equals(thisMac)) {
								childIfIx = thisIfix.intValue();
								break;
							}
						} catch (Exception e) {
						}
					}
				}
			}


			// The IP is removed from the pending set before the alias and known-target check
			// below, so an IP skipped there still stops being pending.
			ips2Place.remove(destIp);

			Ip reportParent = parent;
			Ip parentUplink = parent;
			if (ip2UplinkIp.containsKey(parent)) {
				parentUplink = ip2UplinkIp.get(parent);
			}

			Ip2MacRec parentIp2MacRec = ip2Mac.get(parentUplink);

			Ip parentParent = null;
			long parentParentIfIx = -1;
			long parentUplinkIfIx = -1;
			if (parentIp2MacRec != null) {
				parentParent = parentIp2MacRec.parentIp;
				parentParentIfIx = parentIp2MacRec.parentIfIx;
				parentUplinkIfIx = parentIp2MacRec.childIfIx;
			}

			//seen through the parent's own uplink: report it under the parent's parent
			if (parentIfIx == parentUplinkIfIx) {
				reportParent = parentParent;
				parentIfIx = parentParentIfIx;
			}

			Ip2MacRec rec = new Ip2MacRec(mac, childIfIx, reportParent, parentIfIx);

			if (!sourceIp2Ip.containsKey(canIp) && !knownTargets.contains(canIp)) {
				Log.log('3', "ignoring ARP response for ip not knownTarget or alias " + destIp);
				continue;
			}

			// The IP is only marked as found after the target check, so a skipped IP can still be
			// placed through a later subnet parent.
			ipMacFoundSet.add(destIp);


			if (mac2Ip.containsKey(mac)) {
				//mac seen before

				List<Ip> ipList = mac2Ip.get(mac);

				if (ipList.contains(destIp)) {
					//ip seen before: replace a record that has no parent interface
					Ip2MacRec existingRec = ip2Mac.get(destIp);
					// A record with parentIfIx 0 comes from external or override ARP data that has
					// no parent information. It is replaced by this better record, and the MAC's
					// IP list is reset to just this IP.
					if ( null != existingRec && existingRec.parentIfIx == 0 ) {
						Log.log('3', "ip2Mac.put() for " + canIp + " under " + parent);
						ip2Mac.put(destIp, rec);
						List<Ip> ipList2 = new ArrayList<Ip>();
						ipList2.add(destIp);
						mac2Ip.put(mac, ipList2);
					}

				} else {
					//adding a new IP to an existing mac
					Log.log('3', "adding IP " + destIp + " to mac " + mac + " already assigned to " + ipList.get(0));
					ip2Mac.put(destIp, rec);
					ipList.add(destIp);
				}

			} else {
				Log.log('3', "ip2Mac.put() for " + canIp + " under " + parent);
				ip2Mac.put(destIp, rec);
				List<Ip> ipList2 = new ArrayList<Ip>();
				ipList2.add(destIp);
				mac2Ip.put(mac, ipList2);
			}


			//in order to figure out if it's another subnet parent, we need to check for indicators that the target acts like a router.
			if (looksLikeRouter(destIp, childMib) && childIfIx != 0) {
				if (!routers2ProcessSet.contains(canIp)) {

					routers2ProcessList.add(canIp);
					routers2ProcessSet.add(canIp);
					Ip routerCanIp = destIp;
					if (sourceIp2Ip.containsKey(destIp)) {
						routerCanIp = sourceIp2Ip.get(destIp);
					}
					// Maps the canonical router IP to the address through which it was actually
					// reached, so later lookups use the uplink interface's record.
					if (!routerCanIp.equals(destIp)) {
						//reached through an alias: record the uplink ip for the canonical ip
						Ip aliasOfAlias = ip2UplinkIp.get(destIp);
						if (aliasOfAlias == null) {
							if (!ip2UplinkIp.containsKey(routerCanIp)) {
								ip2UplinkIp.put(routerCanIp, destIp);
							} else {
								if (!ip2UplinkIp.get(routerCanIp).equals(destIp)) {
									ip2UplinkIp.put(routerCanIp, destIp);
								}
							}
						} else {
							if (!aliasOfAlias.equals(routerCanIp)) {
								if (!ip2UplinkIp.containsKey(routerCanIp)) {
									ip2UplinkIp.put(routerCanIp, aliasOfAlias);
								} else {
									if (!ip2UplinkIp.get(routerCanIp).equals(aliasOfAlias)) {
										ip2UplinkIp.put(routerCanIp, aliasOfAlias);
									}
								}
							}
						}
					}
				} else {
					Log.log("warning - router already processed " + canIp);

				}
			}

		}

	}

	/**
	note that we can't make a list of each device's connections until we have each
	switch's uplink port
	*/
	void findSubnetParents() {
		ipMacFoundSet.clear();
		routers2ProcessList.clear();
		routers2ProcessSet.clear();

		boolean handleExternalArps = true;

		routers2ProcessList.add(topParent);
		routers2ProcessSet.add(topParent);
		ips2Place.remove(topParent);

		// size() is read again on every iteration because processSubnetParent appends newly found
		// routers. This makes the search breadth-first from topParent.
		for (int routers2processIx=0;routers2processIx<routers2ProcessList.size();routers2processIx++) {
			Ip parent = routers2ProcessList.get(routers2processIx);
			if(sourceIp2Ip.containsKey(parent) ) {
				Ip prevParent = parent;
				parent = sourceIp2Ip.get(parent);
				Log.log('3', "adjusting subnetparent from " + prevParent+" to "+parent);
			}
			processSubnetParent(parent);
			//external arp data is merged only after the first subnet parent
			if(handleExternalArps) {
				// External ARP data is merged only after the top parent has been processed. Since
				// mergeExternalArps skips IPs that already have a record, entries read from the
				// top parent take precedence.
				mergeExternalArps();
			}

			handleExternalArps = false;

		}

		// The collected ARP data and the overrides are applied only after all subnet parents, so
		// the overrides only fill gaps.
		collectAllArpDataThisNetwork();
		mergeDirectlyProvidedArps();

	}

	void collectAllArpDataThisNetwork() {
		for (Ip ip : sourceIp2Mib.keySet()) {
			Mib mib = sourceIp2Mib.get(ip);
			if (looksLikeRouter(ip,mib) || isTopParent(ip)) {
				arpDataCollectedThisNetwork.putAll(arpDataFromMib(mib));
			}
		}
	}

	boolean isTopParent(Ip ip) {
		return ip.equals(topParent);
	}




	void mergeExternalArps(){

		for (Ip ip : externallyProvidedArpData.keySet()) {
			Mac mac = externallyProvidedArpData.get(ip);

			if(ZERO_MAC.equals(mac)) {
				continue;
			}
			if(!knownTargets.contains(ip)) {
				continue;
			}
			if(ip2Mac.containsKey(ip)){
				continue;
			}

			// make up a rec with no parent information
			Ip2MacRec rec = new Ip2MacRec(mac,0,Ip.createIp("0.0.0.0"), 0);
			ip2Mac.put(ip, rec);
			List<Ip> ipList = mac2Ip.get(mac);

			if (ipList == null) {
				ipList = new ArrayList<Ip>();
				mac2Ip.put(mac, ipList);

			}
			if (!ipList.contains(ip)) {
				ipList.add(ip);
			}
			ipMacFoundSet.add(ip);

		}


	}


	void mergeDirectlyProvidedArps(){

		for (Ip ip : macOverrideMap.keySet()) {
			Mac mac = macOverrideMap.get(ip);

			if(ZERO_MAC.equals(mac)) {
				continue;
			}
			if(!knownTargets.contains(ip)) {
				continue;
			}
			if(ip2Mac.containsKey(ip)){
				continue;
			}

			// make up a rec with no parent information
			Ip2MacRec rec = new Ip2MacRec(mac,0,Ip.createIp("0.0.0.0"), 0);
			ip2Mac.put(ip, rec);
			List<Ip> ipList = mac2Ip.get(mac);

			if (ipList == null) {
				ipList = new ArrayList<Ip>();
				mac2Ip.put(mac, ipList);

			}
			if (!ipList.contains(ip)) {
				ipList.add(ip);
			}
			ipMacFoundSet.add(ip);

		}


	}



	/**
	Determines the port on each switch that leads to the uplink.  The mac address
	of the subnet parent's interface is looked up in the switch's forwarding table
	to find the port number related to it.
	 */
	void findSwitchUplinkPorts() {

		Set<Ip> ipSet = sourceIp2Mib.keySet();

		for (Ip switchIp : ipSet) {

			if (auxIpToIgnore.contains(switchIp)) {
				IpG switchIpg = IpG.createIpG(switchIp, networkGroup);
				Log.log('3', "ignoring aux ip " + switchIpg.toIpGString());
				continue;
			}

			Mib mib = sourceIp2Mib.get(switchIp);
			TreeMap map = mib.subTree(Oid.OID_17_4_3_1_2);
			// A non-empty forwarding subtree is what makes this IP count as a switch.
			if (map.size() > 0) {
				//we have found a switch IP

				if (switchIp.equals(topParent)) {
					// Port 0 is never treated as a device port in findFullTopology, so a fake
					// uplink of 0 excludes nothing.
					Log.log('3',"top parent is switch at "+switchIp+" - adding fake uplink port 0");
					switchUplinkPorts.put(switchIp, new Integer(0));
					continue;
				}

				List<Ip2MacRec> ancestorList = new ArrayList<Ip2MacRec>();
				Set<Ip> processedAncestorSet = new HashSet<Ip>();
				Ip2MacRec parentRec = ip2Mac.get(switchIp);
				if ( parentRec == null ) {
					IpG switchIpg = IpG.createIpG(switchIp, networkGroup);
					Log.log('3',"no mac for "+switchIpg.toIpGString());
					continue;
				}
				Ip2MacRec primaryRec = parentRec;
				// Collects the chain of parent records upward. processedAncestorSet stops the walk
				// if the chain loops back.
				if (parentRec.parentIfIx != 0) {
					ancestorList.add(parentRec);
					processedAncestorSet.add(parentRec.parentIp);
					//walk up the ancestors
					while (true) {
						parentRec = ip2Mac.get(parentRec.parentIp);
						if (parentRec == null) {
							break;
						}
						if (processedAncestorSet.contains(parentRec.parentIp)) {
							Log.log('3', "circular subnet parent list at ip="+switchIp);
							break;
						}
						ancestorList.add(parentRec);
						processedAncestorSet.add(parentRec.parentIp);
					}
				} else {

					//no parent interface known: try every subnet parent
					for(Ip subnetparentIp : routers2ProcessSet) {
						Mib subnetparentMib = sourceIp2Mib.get(subnetparentIp);
						if(subnetparentMib==null) {
							continue;
						}
						Object ifixObj = subnetparentMib.get( new Oid("1.3.6.1.2.1.4.20.1.2."+subnetparentIp) );
						if ( ifixObj == null ) { continue; }
						if (! (ifixObj instanceof Integer) ) { 
							continue;
						}
						Integer ifIxInt = (Integer)ifixObj;
						int ifix = ifIxInt.intValue();

						Mac dummyMac = ZERO_MAC;
						Ip2MacRec dummyRec = new Ip2MacRec( dummyMac, 0, subnetparentIp, ifix );
						ancestorList.add( dummyRec );

					}

				}

				//look up the switch port where the parent interface's mac is seen
				for (int ix = ancestorList.size() - 1; ix >= 0; ix--) {
					Ip2MacRec rec = ancestorList.get(ix);
					Mib parentMib = sourceIp2Mib.get(rec.parentIp);
					if (parentMib != null) {
						Mac subnetParentMac = (Mac)parentMib.get( new Oid("1.3.6.1.2.1.2.2.1.6."+rec.parentIfIx) );
						if ( subnetParentMac == null ) {
							Log.log('3',"warning: no interface record for ifix "+rec.parentIp+":"+rec.parentIfIx);
						} else {
							String macDecimal = subnetParentMac.asDecimal6();

							// The forwarding table is indexed by the MAC written as six decimal
							// parts.
							Integer portInteger = (Integer) mib.get( new Oid("1.3.6.1.2.1.17.4.3.1.2."+macDecimal) );
							IpG switchIpG = IpG.createIpG( switchIp, networkGroup );
							portInteger = SwitchPortXlator.port2GroupInt(switchIpG, portInteger );
							if (portInteger != null) {
								Log.log('3', "found switch "+switchIpG.toIpGString()+" uplink port " +
										portInteger + " to parent " + rec.parentIp + ":" + rec.parentIfIx);
								switchUplinkPorts.put(switchIp, portInteger);
								primaryRec.parentIp = rec.parentIp;
								primaryRec.parentIfIx = rec.parentIfIx;
							}
						}
					}
				}
				// A switch with no uplink match is only kept when it has the WAP entry. Otherwise
				// it is absent from switchUplinkPorts and left out of findFullTopology.
				if ( ! switchUplinkPorts.containsKey(switchIp) ) {
					if ( null != (mib.get(Oid.OID_WAP)) ) {
						Log.log('3',"found WAP at "+switchIp+" - adding fake uplink port 0");
						switchUplinkPorts.put(switchIp, new Integer(0));
						continue;
					}
	
				}

			}

		}

	}


	void findFullTopology() {
		Log.log('1', "Topology.findFullTopology - list devices and switches");

		// Only switches that have an uplink port take part in the rest of this method.
		Ip[] switchIp = switchUplinkPorts.keySet().toArray(new Ip[0]);

		//raw list, one entry per appearance of a device on some switch port
		ArrayList<LocationRec> locations = new ArrayList<LocationRec>();
		for (int i = 0; i < switchIp.length; i++) {
			Mib parentMib = sourceIp2Mib.get(switchIp[i]);
			int uplinkPort = switchUplinkPorts.get(switchIp[i]).intValue();

			TreeMap<Oid, Object> locMap = parentMib.subTree(Oid.OID_17_4_3_1_2);
			Set<Map.Entry<Oid, Object>> locMapEntrySet = locMap.entrySet();
			for (Map.Entry<Oid, Object> locMapEntry : locMapEntrySet) {
				Oid oid = locMapEntry.getKey();
				Integer portInt = (Integer) locMapEntry.getValue();

				IpG ipg = IpG.createIpG(switchIp[i], networkGroup);

				/* port #'s from the MIB are sometimes nonlinear with the printed # : */
				portInt = SwitchPortXlator.port2GroupInt(ipg, portInt);

				// A full key is 11 prefix parts plus 6 MAC parts, which makes 17. Shorter keys
				// carry no MAC.
				if (oid.getLength() < 17) {
					continue;
				}

				int port = portInt.intValue();
				// Entries on port 0 or on the uplink port are skipped, so devices that are beyond
				// the uplink are not placed under this switch.
				if (port == 0 || port == uplinkPort) {
					continue;
				}

				Mac childMac = new Mac(oid.getSlice(11, 6));
				List<Ip> childIpList = mac2Ip.get(childMac);
				if (childIpList == null) {
					continue;
				}
				if (childIpList.isEmpty()) {
					Log.log("error - empty childIpList for mac " + childMac);
					continue;
				}

				for (Ip childIp : childIpList) {

					if (childIp.equals(switchIp[i])) {
						//this is the switch itself
						continue;
					}

					boolean isUplinkOfAlias = false;

					Ip canIp = childIp;
					if (sourceIp2Ip.containsKey(canIp)) {
						canIp = sourceIp2Ip.get(canIp);
						Ip uplinkIp = ip2UplinkIp.get(canIp);
						if (childIp.equals(uplinkIp)) {
							isUplinkOfAlias = true;

						}
					}

					// Aux IPs are dropped unless the address is the uplink IP of a canonical
					// device.
					if (!isUplinkOfAlias) {
						if (auxIpToIgnore.contains(childIp)) {
							IpG.createIpG(childIp, networkGroup);
							Log.log('7', "trace - ignoring aux IP "+childIp);
							continue;
						}
					}

					// Locations are recorded under the canonical IP, so all aliases of one device
					// end up in one parent table.
					LocationRec locationRec = new LocationRec(canIp,switchIp[i],port);
					locations.add(locationRec);

				}
			}
		}

		Log.log('1', "Topology.findFullTopology - sort and remove duplicates");

		//collect the locations into one parent-port table per child
		ancestors = new Hashtable<Ip,Hashtable<Ip,Integer>>();
		for (int i = 0; i < locations.size(); i++) {
			LocationRec locationRec = locations.get(i);
			Ip childIp = locationRec.child;
			Hashtable<Ip, Integer> ancestorPortTable = ancestors.get(childIp);
			if(ancestorPortTable==null) {
				ancestorPortTable = new Hashtable<Ip,Integer>();
				ancestors.put( childIp, ancestorPortTable );
			}
			Ip parentIp = locationRec.parent;
			int parentPort = locationRec.port;
			ancestorPortTable.put(parentIp, new Integer(parentPort));
		}

		//copy of the ancestors before any removal
		Hashtable<Ip,Hashtable<Ip,Integer>> rawAncestors = new Hashtable<Ip,Hashtable<Ip,Integer>>();
		for(Ip child : ancestors.keySet()) {
			rawAncestors.put( child, new Hashtable<Ip,Integer>(ancestors.get(child)));
		}

		// Runs at most two pruning passes. If implied ancestors were still being added after the
		// second pass, the loop stops with a warning instead of repeating.
		int panicCount = 0;
		for ( ;; ) {
			if ( ++panicCount > 2 ) {
				Log.log("warning - implied location loop did not complete normally");
				break;
			}
			Log.log('1', "Topology.findFullTopology - start removal");

			//remove ancestors that are also ancestors of another parent of the same child
			for(Ip child : ancestors.keySet() ) {
				Hashtable<Ip,Integer> ancestorPortTable = ancestors.get(child);
				if(ancestorPortTable.size() > 1) {
					Set<Ip> greatParents = new HashSet<Ip>();
					Set<Ip> doneGreatParents = new HashSet<Ip>();

					List<Ip> parents = new LinkedList<Ip>();
					parents.addAll(ancestorPortTable.keySet());
					Ip parent = null;

					while( ! parents.isEmpty() ) {
						parent = parents.remove(0);

						Hashtable<Ip,Integer> parentAncestors = ancestors.get(parent);
						if ( parentAncestors == null ) {
							continue;
						}
						//add greatParents to parents list
						for (Ip grandParent : parentAncestors.keySet()) {
							if ( ! doneGreatParents.contains(grandParent) ) {
								doneGreatParents.add(grandParent);
								greatParents.add(grandParent);
								parents.add(grandParent);
							}
						}
						
					}
					
					//remove the great parents from the original child ancestors list
					ancestorPortTable.keySet().removeAll( greatParents );
				}
			}

			Log.log('1', "Topology.findFullTopology - adjust for implied ancestors");
			boolean foundImplied = processImpliedAncestors(ancestors);
			if ( ! foundImplied ) { break; }
		}

		resolveDuplicateAncestors(rawAncestors);
	}

	void resolveDuplicateAncestors(Hashtable<Ip,Hashtable<Ip,Integer>> rawAncestors) {
        Log.log('1', "Topology.resolveDuplicateAncestors");
        
        Log.log('7', "trace:ancestors="+ancestors);
        for(Ip child : ancestors.keySet()) {
        	Hashtable<Ip,Integer> parents = ancestors.get(child);
        	if(parents.size() > 1) {

        		Log.log('7',"ancestors("+child+")="+parents);
        		Log.log('7', "trace:rawAncestors="+rawAncestors);
        		Hashtable<Ip,Integer> rawParents = rawAncestors.get( child );

		        // Iterates over a copy of the keys because parents is modified inside the loop.
		        for(Ip parent : new ArrayList<Ip>(parents.keySet())) {
		                Hashtable<Ip,Integer> greatAncestors = rawAncestors.get( parent );
		                if ( greatAncestors == null ) {
		                	Log.log('7',"warning - no greatAncestor list for parent "+parent);
		                	continue;
		                }
			                for(Ip greatAncestor : greatAncestors.keySet()) {
			                        Integer childPortOnGreatAncestor = rawParents.get(greatAncestor);
			                        Integer parentPortOnGreatAncestor = greatAncestors.get(greatAncestor);
			                        if ( null != childPortOnGreatAncestor && null != parentPortOnGreatAncestor ) {
				                        // If the same switch reports both the child and the
				                        // candidate parent, but on different ports, then the child
				                        // cannot be behind that parent. For example, G sees the
				                        // child on port 3 and the parent on port 7.
				                        if(! childPortOnGreatAncestor.equals( parentPortOnGreatAncestor ) ){
				                        	//this switch reported both the parent and child, with different ports for each
					                        Log.log('3',"rejecting parent "+parent+" for child "+child+" on report from switch "+greatAncestor);
					                        parents.remove(parent);
					                        removeAncestorSwitchMibEntry( parent, child );
					                        // The parent is gone, so the scan of its great ancestors
					                        // ends. The outer loop continues with the remaining
					                        // candidates while more than one is left.
					                        break;
				                        }
			                        }
			                }
		                if ( parents.size() <= 1 ) { break; }
		        }
        		if(parents.size() > 1) {
			        //cannot determine which is the parent: keep the first one
			        ArrayList<Ip>potentialParentList = new ArrayList<Ip>(parents.keySet());
			        // The parent that is kept depends on the Hashtable's iteration order.
			        Ip selectedParent = potentialParentList.get(0);
			        Integer selectedParentPort = parents.get(selectedParent);
			        parents.clear();
			        parents.put(selectedParent,selectedParentPort);
			        Log.log('3', "arbitrarily resolving ambiguous location of "+child+" as "+parents);
        		}
        	}
        }
	}

	/**
	 * Deletes the child's forwarding entry from the rejected parent switch and marks that switch
	 * for reset. The child must have an ip2Mac record.
	 */
	void removeAncestorSwitchMibEntry( Ip parent, Ip child ) {

		Mib mib = sourceIp2Mib.get(parent);
		Ip2MacRec rec = ip2Mac.get(child);
		Mac mac = rec.mac;
		Oid oid = new Oid("1.3.6.1.2.1.17.4.3.1.2."+mac.asDecimal6());
		Object o = mib.get(oid);
		if ( null == o ) {
			Log.log("error - trying to remove missing switch mib entry "+child+" under "+parent);
		} else {
			mib.remove(oid);
			switchesToReset.add(parent);
		}
	}



	/**
	For each pair of children with more than one parent, a common parent seen on the
	same port for both becomes the single parent of each common parent seen on
	different ports.  Returns whether any such ancestor was added.
	*/
	static boolean processImpliedAncestors(Hashtable<Ip,Hashtable<Ip,Integer>> ancestors) {
		// Only children with more than one parent are considered, and at least two such children
		// are needed before a pair can be compared.
		Hashtable<Ip,Hashtable<Ip,Integer>> dupTable = new Hashtable<Ip,Hashtable<Ip,Integer>>();
		for(Map.Entry<Ip,Hashtable<Ip,Integer>> entry : ancestors.entrySet() ) {
			Hashtable<Ip,Integer> ancestorTable = entry.getValue();
			if( ancestorTable.size() > 1 ) {
				dupTable.put( entry.getKey(), ancestorTable );
			}
		}
		if( dupTable.size() > 1 ){

			Hashtable<Ip,Hashtable<Ip,Integer>>newAncestorHash = new Hashtable<Ip,Hashtable<Ip,Integer>>();
			ArrayList<Ip>dups = new ArrayList<Ip>(dupTable.keySet());
			int dupCount = dups.size();

			for( int i=0; i<dupCount-1; i++){
				for (int j=i+1;j<dupCount;j++){
					Ip c1 = dups.get(i);
					Ip c2 = dups.get(j);

					Hashtable<Ip,Integer> ancestorTable1 = dupTable.get(c1);
					Hashtable<Ip,Integer> ancestorTable2 = dupTable.get(c2);
					Set<Ip> common = new HashSet<Ip>( ancestorTable1.keySet() );
					common.retainAll( ancestorTable2.keySet() );
					ArrayList<Ip> same = new ArrayList<Ip>();
					ArrayList<Ip> different = new ArrayList<Ip>();
					for(Ip t : common){
						Integer port1 = ancestorTable1.get(t);
						Integer port2 = ancestorTable2.get(t);
						if(port1.equals(port2)) {
							same.add(t);
						} else {
							different.add(t);
						}
					}
					// For each pair of children, an ancestor that reports both on the same port
					// becomes the single parent of each ancestor that reports them on different
					// ports. The port is taken from the first child's table. For example, if A and
					// B are both seen on S1 port 5, and on S2 at ports 2 and 3, then S2 gets S1:5
					// as its only parent. A later pair overwrites an earlier result for the same
					// key.
					for (int sameIx=0;sameIx<same.size();sameIx++){
						for (int diffIx=0;diffIx<different.size();diffIx++){
							Ip parent = same.get(sameIx);
							Ip child = different.get(diffIx);
							Integer parentPort = ancestorTable1.get(parent);
							Hashtable<Ip,Integer> newAncestor = new Hashtable<Ip,Integer>();
							newAncestor.put(parent,parentPort);
							newAncestorHash.put( child, newAncestor );
						}
					}

				}
			}
			if( ! newAncestorHash.isEmpty() ) {
				// This replaces the existing parent tables of those ancestors. Returning true
				// causes another pruning pass in findFullTopology.
				ancestors.putAll(newAncestorHash);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The order matters. Aliases must exist before the parent search, MAC records before the
	 * uplink ports are found, and uplink ports before the full topology is built.
	 */
	public void calculate() {

		copyDataToMibs();

		mergeMibs();

		findSubnetParents();

		findSwitchUplinkPorts();

		Log.log('1', "starting Topology.findFullTopology");
		findFullTopology();

	}



	void generateReport() {
		Enumeration en = sourceIp2Mib.hash.keys();
		while (en.hasMoreElements()) {
			Ip ip = (Ip) en.nextElement();
		}

		Set<Ip> ipSet = new TreeSet<Ip>();
		ipSet.addAll(ips2Place);

		ipSet = new TreeSet<Ip>();
		ipSet.addAll(ip2Mac.keySet());

		Ip[] ipArray = new Ip[0];
		ipArray = ipSet.toArray(ipArray);
		for (int i = 0; i < ipArray.length; i++) {
			Ip ip = ipArray[i];
			Ip2MacRec rec = ip2Mac.get(ip);
		}

	}

	void setSqlStatement(Statement stmt) {
		this.stmt = stmt;
	}

	public List<List<Object>> listInterfacesByIp( Ip ip ){

		LinkedList<List<Object>> ifList = new LinkedList<List<Object>>();
		SourceIp2Mib sourceIp2Mib = getSourceIp2Mib();
		Mib mib = sourceIp2Mib.get(ip);
		if(mib==null){
			return ifList;
		}

		Map<Oid,Object> map = mib.subTree(Oid.OID_4_20_1_2);
		try{
			Set<Oid> keySet = map.keySet();
			for(Oid oid : keySet){
				if(oid.getLength()!=14){
					Log.log("warning: incorrect oid length at "+ip+":"+oid );
					continue;
				}
				long netOctet = oid.getPart(10);
				// Skips addresses whose first octet is 127 or 0.
				if( (netOctet==127) | (netOctet==0) ){
					continue;
				}
				Ip ifIp = new Ip(oid.getSlice(10,4));
				Integer ifIx = null;
				try {
					ifIx = (Integer)map.get(oid);
				}catch (Exception e){
					ifIx = null;
					Log.log('3',"warning - bad SNMP type for oid "+oid+
							" ip "+ifIp);
				}
				if(ifIx==null){
					Log.log('3',"warning - ifix not known for oid "+oid+
							" ip "+ifIp);
					continue;
				}

				Ip netmask;
				{
					Oid netmaskOid =
						new Oid("1.3.6.1.2.1.4.20.1.3."+ifIp);
					try {
						netmask = (Ip) mib.get(netmaskOid);
					} catch (Exception e) {
						netmask = null;
					}
				}

				// The MAC is taken from the device's ARP entry for its own address, falling back
				// to the interface table. A zero MAC is replaced by the ip2Mac record when one
				// exists.
				Oid staticArpOid = new Oid("1.3.6.1.2.1.4.22.1.2."+ifIx+"."+ifIp);

				Object mac = mib.get(staticArpOid);
				if(mac==null){
					mac = mib.get( new Oid("1.3.6.1.2.1.2.2.1.6."+ifIx ) );
				}
				// Only Mac values produce an entry. Each entry holds ip, netmask (which may be
				// null), ifIx and MAC, in that order.
				if( mac instanceof Mac ) {
					if( mac.equals(ZERO_MAC) && ip2Mac.containsKey(ifIp) ) {
						Ip2MacRec rec = ip2Mac.get(ifIp);
						mac = rec.mac;
					}
					List<Object> rec = new LinkedList<Object>();
					rec.add(ifIp);
					rec.add(netmask);
					rec.add(ifIx);
					rec.add(mac);
					ifList.add(rec);
				}
			}
		} catch(Exception e) {
			Log.log( "unexpected exception when determining interfaces for device "+ip );
			Log.logTrace(e);

		}
		return ifList;
	}

	public List<Ip> listInterfaceIpByIp(Ip ip) {
		List<Ip> ipList = new ArrayList<Ip>();
		List<List<Object>> ifList = listInterfacesByIp(ip);
		for(List<Object> ifEntry : ifList){
			Ip aliasIp = (Ip)ifEntry.get(0);
			ipList.add(aliasIp);
		}
		return ipList;
	}
	
        public void updateMib(List<Ip> ipList, Mib mib, boolean allowEarlySubmit) {

		Log.log('3',"trace: updateMib "+ipList);

		for ( Ip ip : ipList ) {
			Mib destMib = sourceIp2Mib.get(ip);
			if ( null == destMib ) {
				Log.log('3',"updateMib(): adding "+ip);
				destMib = new Mib();
				sourceIp2Mib.put(ip, destMib);
			}

			IpG ipg = IpG.createIpG(ip, networkGroup);

			// Changes are reported before the contents are replaced, because the report compares
			// the old contents with the new ones.
			reportMibChanges( ipg, destMib, mib );

			// The contents are replaced in place, so aliases that share this Mib object see the
			// new data.
			destMib.oidMap.clear();
			destMib.oidMap.putAll(mib.oidMap);
		}


	}

	public boolean hasTopParentMib(){
		Mib topParentMib = sourceIp2Mib.get(topParent);
		return ( topParentMib != null );
	}
	
	public Set<Mac> allMac() {
		Set<Mac> r = new HashSet<Mac>();
		List<Ip2MacRec> macRecList = new ArrayList<Ip2MacRec>(ip2Mac.values());
		for (int i=0;i<macRecList.size();i++) {
		        Ip2MacRec macRec = macRecList.get(i);
		        r.add( macRec.mac );
		        Ip parentIp = macRec.parentIp;
		        long parentIfIx = macRec.parentIfIx;
		        Mib parentMib = sourceIp2Mib.get(parentIp);
		        if ( parentMib != null ) {
		        	String oid = "1.3.6.1.2.1.2.2.1.6."+parentIfIx;
			        Mac parentMac = (Mac)parentMib.get(new Oid(oid));
			        if ( parentMac != null ) {
			        	r.add(parentMac);
			        } else {
			        	Log.log('3',"warning - cannot find subnet parent mac");
			        }
		        }
		}

		return r;
	}

	/**
	return the macs of the switches and of the subnet parent interfaces above them and above each target
	*/
	public Set<Mac> allSwitchMac() {
		Set<Mac> r = new HashSet<Mac>();
		
		for(Ip switchIp : switchUplinkPorts.keySet()) {

		        Ip2MacRec macRec = ip2Mac.get(switchIp);
		        if ( macRec == null ) { continue; }    
		        r.add( macRec.mac );
		        Ip parentIp = macRec.parentIp;
		        long parentIfIx = macRec.parentIfIx;
		        Mib parentMib = sourceIp2Mib.get(parentIp);
		        if ( parentMib == null ) { continue; }
	        	String oid = "1.3.6.1.2.1.2.2.1.6."+parentIfIx;
		        Mac parentMac = (Mac)parentMib.get(new Oid(oid));
		        if ( parentMac != null ) {
		        	r.add(parentMac);
		        } else {
		        	Log.log('3',"warning - cannot find subnet parent mac");
		        }
			
		}

		for (Ip targetIp : ip2Mac.keySet() ) {

		        Ip2MacRec macRec = ip2Mac.get(targetIp);
		        if ( macRec == null ) { continue; }
		        Ip parentIp = macRec.parentIp;
		        long parentIfIx = macRec.parentIfIx;
		        Mib parentMib = sourceIp2Mib.get(parentIp);
		        if ( parentMib == null ) { continue; }
	        	String oid = "1.3.6.1.2.1.2.2.1.6."+parentIfIx;
		        Mac parentMac = (Mac)parentMib.get(new Oid(oid));
		        if ( parentMac != null ) {
		        	r.add(parentMac);
		        } else {
		        	Log.log("warning - cannot find subnet parent mac");
		        }

		}

		return r;
	}

	void setStatement(Statement stmt) {
		this.stmt = stmt;
	}

	public boolean isCanonicalIp(Ip ip) {

		Ip uplinkIp = ip;
		if (ip2UplinkIp.containsKey(ip)) {
			uplinkIp = ip2UplinkIp.get(ip);
		}

		// Returns true whenever the IP, or its uplink IP, has an ip2Mac record.
		Ip2MacRec rec = ip2Mac.get(uplinkIp);
		if (rec == null) {
			Log.log("warning - subnet parent not known for "+ip);
			return false;
		}
		return true;
	}

	public void adviseKnownTargets( Set<Ip> targetSet ) {

		// knownTargets is replaced by a copy before aliases are added, so the caller's set is not
		// changed.
		this.knownTargets = new HashSet<Ip>(targetSet);

		for ( Ip ip : targetSet ) {
			List<Ip> aliasList = listInterfaceIpByIp(ip);
			for ( Ip alias : aliasList ) {

				if(alias.equals(topParent)) {
					continue;
				}

				// When the target is itself an alias, none of its interface addresses become
				// aliases.
				if( sourceIp2Ip.containsKey(ip) ) {
					//the target is itself an alias
					continue;
				}
				if(alias.equals(ip)) {
					//this is the canonical address, itself
					continue;
				}

				sourceIp2Ip.put(alias, ip);
				// The alias shares the target's Mib object rather than a copy.
				sourceIp2Mib.put(alias, sourceIp2Mib.get(ip) );
				knownTargets.add(alias);
			}
		}
	}

	/** the default gateway reported by the given device, or null */
	public Ip getGatewayForIp(Ip ip) {
		Oid gwOid = Oid.OID_4_21_1_7_0_0_0_0;

		Mib mib = getSourceIp2Mib().get(ip);
		if ( mib != null ) {
			Object gw = mib.get(gwOid);
			if ( null != gw ) {
				if ( gw instanceof Ip ) {
					return (Ip)gw;
				} else {
					String errorMsg = "snmp error - default gateway not an IP on target "+ip;
					// The error goes to the default log only once per message, but at level 3 it
					// is logged on every call.
					if (! errorMsgAlreadyLogged.contains(errorMsg) ) {
						Log.log(errorMsg);
						errorMsgAlreadyLogged.add(errorMsg);
					}
					Log.log('3', errorMsg );
				}
			}
		}
		return null;
	}



	public static void reportMibChanges ( IpG ip, Mib oldMib, Mib newMib ) {

		//only when debug level '5' is enabled
		if( Log.debugVar.indexOf('5') < 0 ) { return; }

		TreeSet<Oid> removedSet = new TreeSet<Oid>(oldMib.oidMap.keySet());
		removedSet.removeAll( newMib.oidMap.keySet() );

		for ( Oid oid : removedSet ) {
			Log.log('5',"ip="+ip.toIpGString()+" oid "+oid+" removed");
		}

		TreeMap newValMap = new TreeMap(newMib.oidMap);
		ArrayList<Oid> curOidList = new ArrayList<Oid>(newValMap.keySet());
		
		for ( Oid oid : curOidList ) {

			Object oldVal = oldMib.oidMap.get(oid);
			Object newVal = newValMap.get(oid);

			if ( null != oldVal && oldVal.equals(newVal) ) {
				//no change
				continue;
			}
			Log.log('5',"ip="+ip.toIpGString()+" oid "+oid+" = "+newVal);

		}

	}


	/**
	 * Returns the pending switches and clears the set, so each switch is handed out once.
	 */
	public Set<Ip> getSwitchesToReset() {
		Set<Ip> r = new HashSet<Ip>(switchesToReset);
		switchesToReset.clear();
		return r;
	}

	public void setAuxIpToIgnore(Set<Ip> auxIpToIgnore) {
		this.auxIpToIgnore = auxIpToIgnore;
	}


	class LocationRec {

		Ip child;
		Ip parent;
		int port;

		LocationRec( Ip child, Ip parent, int port ) {
			// Copies both IPs so that later changes to the caller's objects do not alter the
			// record.
			this.child = new Ip(child);
			this.parent = new Ip(parent);
			this.port = port;
		}
		/** debug code */
		@Override
		public String toString() {
			return ""+child+"<="+parent+":"+port;
		}
	}

	/**
	 * The result starts with ip itself, followed by all its ancestors in breadth-first order. The
	 * considered set stops cycles.
	 */
	public List<Ip> getAncestors(Ip ip){
		if(ip==null) {
			Log.log("error - attempting to find ancestors of null ip");
			return new ArrayList<Ip>();
		}

		if ( ancestors == null ) {
			Log.log("error - ancestors itself is null");
			return new ArrayList<Ip>();
		}

		try {
	
			Set<Ip> considered = new HashSet<Ip>();
		    List<Ip> parents = new ArrayList<Ip>();
		    parents.add(ip);
		    considered.add(ip);
	
		    for(int i=0; i<parents.size(); i++) {
		    	Ip curIp = parents.get(i);

		    	if (curIp==null) {
					Log.log("error - curIp is null in getAncestors()");
					return new ArrayList<Ip>();
		    	}
	
				Map<Ip,Integer> curMap = ancestors.get(curIp);
				if (curMap != null) {
					for (Ip par : curMap.keySet()) {
						if (!considered.contains(par)) {
							parents.add(par);
							considered.add(par);
						}
					}
		        }
		    }
	        return parents;

		} catch (Exception e) {
			Log.logTrace(e);
			return new ArrayList<Ip>();
		}    

	}

	boolean looksLikeRouter( Ip ip, Mib childMib ) {
		if (childMib == null) { return false; }
		//a device carrying the special marker oid is treated as a router
		Object magicOid = childMib.get(Oid.OID_SCORPION_1_0);
		if ( magicOid != null ) {
			return true;
		}
		//otherwise it must have ip forwarding on and more than one interface in the scan range
		Integer ipForwarding = (Integer)childMib.get(Oid.OID_4_1_0);
		if ( ipForwarding != null ) {
			if ( ipForwarding.intValue() == 1 ) {
				List<List<Ip>> ipNetmaskList = new ArrayList<List<Ip>>();
				TreeMap<Oid,Object> ip2IfMap = childMib.subTree(Oid.OID_4_20_1_3);
				for ( Map.Entry<Oid,Object> ip2IfEntry : ip2IfMap.entrySet() ) {
					Oid ifOid = ip2IfEntry.getKey();
					Ip ifIp = new Ip(ifOid.getSlice(10, 4));
					Object o = ip2IfEntry.getValue(); 
					if ( ! (o instanceof Ip) ) {
						Log.log('3',"error - netmask not IP Address "+ip+":"+ifOid+":"+o.getClass());
						return false;
					}
					Ip netmask = (Ip)ip2IfEntry.getValue();
					if ( ipNetmaskWithinOverallScanRange(ifIp, netmask) ) {
						List<Ip> ipNetmask = new ArrayList<Ip>();
						ipNetmask.add(ifIp);
						ipNetmask.add(netmask);
						ipNetmaskList.add(ipNetmask);
					}

				}
				if ( ipNetmaskList.size() > 1 ) {
					return wouldActAsRouter( ipNetmaskList, overallScanRangeList );
				}
			}
		}
		return false;
	}

	public 	ArrayList<List<Ip>> getLocalScanrangeList() {
		return scanRangeList;
	}

	/** tell me where to go hunting for MAC addresses */
	public void setOverallScanrangeList( List<List<Ip>> givenScanrangeList ) {
		overallScanRangeList.clear();
		overallScanRangeList.addAll( givenScanrangeList );
	}

	/** tell me where to go hunting for MAC addresses */
	public void setOverallScanrangeIpSet(Set<Ip> overallScanrangeIpSet) {
		this.overallScanrangeIpSet = overallScanrangeIpSet ;
	}

	/**
	 * These are known targets other than the top parent that have no MAC record yet.
	 */
	public Collection<Ip> getListIpNeedingMac() {
		Set<Ip> unknownTargets = new HashSet<Ip>(knownTargets);
		unknownTargets.remove(topParent);
		unknownTargets.removeAll( ip2Mac.keySet() );
		return unknownTargets;
	}

	public void setExternalArpData(Map<Ip, Mac> arpData) {
		externallyProvidedArpData.clear();
		externallyProvidedArpData.putAll(arpData);
	}

	public Map<Ip, Mac> arpDataFromMib(Mib mib) {
        Map<Ip,Mac> arpData = new HashMap<Ip,Mac>();
        TreeMap<Oid, Object> arpMap = mib.subTree(Oid.OID_4_22_1_2);
		for(Oid oid : arpMap.keySet()){
			// 10 prefix parts, then the ifIx, then 4 IP parts, for a total of 15.
			if(15 == oid.getLength()){
				Object macObj = arpMap.get(oid);
				if(macObj instanceof Mac){
					Ip ip = new Ip(oid.getSlice(11, 4));
					if( ipWithinOverallScanRange(ip) ){
						arpData.put(ip,(Mac)macObj);
					}
				}
			}
		}
		return arpData;
	};

	public Map<Ip, Mac> searchForMacs(Collection<Ip> ips) {
		Map<Ip, Mac> arpData = new HashMap<Ip,Mac>();
		for ( Ip ip : ips ) {
			Mac mac = arpDataCollectedThisNetwork.get(ip);
			if ( null != mac ) {
				arpData.put(ip,mac);
			}
		}
		return arpData;
	}

	/** all ip addresses seen with the given mac, or null */
	public List<Ip> getIpListForMac(Mac mac) {
		return mac2Ip.get(mac);
	}


	/*
	use the IP of a given device; return the MAC of the upstream interface
	*/
	public Mac findParentMacOfIp( Ip ip ) {

		Ip uplinkIp = ip;
		if( ip2UplinkIp.containsKey(ip) ) {
			uplinkIp = ip2UplinkIp.get(ip);
		}

		//use uplinkIp to get the parent info
		Ip2MacRec rec = ip2Mac.get(uplinkIp);

		if(rec==null) {
			return null;
		}
			
		Ip parentIp = rec.getParentIp();
		if (parentIp == null) {
			return null;
		}
		long ifix = rec.getParentIfIx();

		// The parent IP is resolved to its canonical IP before its Mib is looked up.
		Ip canParentIp = sourceIp2Ip.get(parentIp);
		if(canParentIp==null) {
			canParentIp = parentIp;
		}

		Mib mib = sourceIp2Mib.get(canParentIp);
		if ( mib == null ) { return null; }
		Oid oid = new Oid("1.3.6.1.2.1.2.2.1.6."+ifix);

		Object oidval = mib.get(oid);
		if (oidval == null) {
			return null;
		}
		if (oidval instanceof Mac) {
			return (Mac) oidval;
		}
		return null;
	}


	Map<Ip, Mac> macOverrideMap = new HashMap<Ip, Mac>();


	boolean wouldActAsRouter( List<List<Ip>>ipNetmaskList, List<List<Ip>> startipEndipList ) {
		List<List<Ip>> distinctIpRangeList = new  ArrayList<List<Ip>> ();
		for ( List<Ip> ipNetmask : ipNetmaskList ) {
			Ip ip = ipNetmask.get(0);
			if ( ip.ipPart[0] == 127 ) { continue; }
			Ip netmask = ipNetmask.get(1);
			Ip startIp = ip.networkIp(netmask);
			Ip endIp = ip.broadcastIp(netmask);
			boolean needToAdd = true;
			for ( List<Ip> distinctRange : distinctIpRangeList ) {
				Ip distinctStart = distinctRange.get(0);
				Ip distinctEnd = distinctRange.get(1);
				// Containment is only checked against ranges already added, so a wider subnet that
				// comes after a narrower one inside it is still added as a separate range.
				if ( startIp.compareTo(distinctStart) >= 0 && endIp.compareTo(distinctEnd) <= 0 ) {
					needToAdd = false;
					break;
				}
			}
			if ( needToAdd ) {
				List<Ip> range = new ArrayList<Ip>();
				range.add(startIp);
				range.add(endIp);
				distinctIpRangeList.add(range);
			}
		}
		int count = 0;
		for ( List<Ip> distinctRange : distinctIpRangeList ) {
			Ip distinctStart = distinctRange.get(0);
			Ip distinctEnd = distinctRange.get(1);
			for ( List<Ip> startipEndip : startipEndipList ) {
				Ip startIp = startipEndip.get(0);
				Ip endIp = startipEndip.get(1);
				// Together these four tests detect any overlap between the scan range and the
				// distinct range. Each break makes sure a distinct range is counted at most once.
				if ( startIp.compareTo(distinctStart) < 0 && endIp.compareTo(distinctStart) >= 0 ) {
					count++;
					break;
				}
				if ( startIp.compareTo(distinctEnd) <= 0 && endIp.compareTo(distinctEnd) > 0 ) {
					count++;
					break;
				}
				if ( startIp.compareTo(distinctStart) >= 0 && startIp.compareTo(distinctEnd) <= 0 ) {
					count++;
					break;
				}
				if ( endIp.compareTo(distinctStart) >= 0 && endIp.compareTo(distinctEnd) <= 0 ) {
					count++;
					break;
				}
			}
		}
		if ( count > 1 ) { return true; }
		return false;
	}

	public void setMacOverrides(Map<Ip, Mac> overrideMap) {
		this.macOverrideMap.clear();
		this.macOverrideMap.putAll(overrideMap);
	}

	public Set<Ip> getKnownTargets() {
		return knownTargets;
	}
}
