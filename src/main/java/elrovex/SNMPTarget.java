/*
 * Runs the SNMP scan of one target address as a state machine. A caller repeatedly asks
 * nextSNMPRequest for the next encoded request and passes each reply, or null when none came, to
 * handleResponse, whose handlers move the state on. A scan picks a credential and optionally
 * discovers the V3 engine. It then probes a fixed set of system and table OIDs, and either
 * bulk-walks tables (V2/V3) or fetches exact OIDs in batches (V1), storing canonical values in
 * mib_2. Failures retry, fall back from V2 to V1 for legacy credentials, or step to the next
 * enabled credential, ending in a timed wait state. When nothing remains to send, the MIB is
 * pruned to interesting MACs, IPs and ports, Q-bridge rows are folded into the bridge forwarding
 * table, and a copy becomes stableMib; ping-daemon records can instead fill the MIB through
 * handleDaemonData.
 */
package elrovex;

import IvUtil.Ip;
import IvUtil.IpG;
import IvUtil.Log;
import IvUtil.Mac;
import IvUtil.Mib;
import IvUtil.Oid;
import IvUtil.SwitchPortXlator;
import IvUtil.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import mib.MibEndOfMibView;
import mib.MibInteger;
import mib.MibIpAddress;
import mib.MibItem;
import mib.MibList;
import mib.MibNoSuchInstance;
import mib.MibNoSuchObject;
import mib.MibNull;
import mib.MibOID;
import mib.MibOctetString;
import mib.MibPkt;
import mib.MibQuery;

import v3supp.HiveData;
import v3supp.Secure;
import v3supp.V3Data;
import v3supp.V3Util;

public class SNMPTarget {
	private boolean newV2Scan = true;

	/**
	 * nextSNMPRequest produces requests only while this is true; setPinging also copies the value
	 * into pingingStill, which isPinging reports.
	 */
	private boolean pinging = false;
	public boolean pingingStill = true;

	public IpG ip;
	/**
	 * Copied from the credential entry; when true, V2 failures revert to the V1 probe (state 3)
	 * instead of stepping to the next credential.
	 */
	boolean legacyCommunity = false;
	/**
	 * Per-target credential key; when empty, the system-wide setting decides, and a successful
	 * probe fills it with communityThisScan.
	 */
	String community = "";
	/**
	 * Value given at construction or by updateCommunityInDB; a non-empty value stops
	 * failOrStepCredential from trying other credentials.
	 */
	String communityInDB = "";
	/**
	 * Credential key used by the current scan; it is passed to V3Util for encoding and to MibQuery
	 * to look up the entry.
	 */
	String communityThisScan = "";
	/**
	 * The value "@" means rotate through the HiveData entries using systemCommunityIndex; any
	 * other value is used directly as the credential key.
	 */
	String systemCommunity = "";
	int systemCommunityIndex = 0;
	/**
	 * Bit flags: bit 0 suppresses all SNMP for this target, and either of the two low bits stops
	 * the bridge forwarding table from being walked or treated as switch data.
	 */
	int snmpSuppressCode = 0;
	/**
	 * Set to "1" when Q-bridge data maps one MAC to more than one port group.
	 */
	String twovlan = null;

	public Mib mib_2;
	public Mib stableMib = new Mib(); // mib copy which only changes after a scan has finished

	/**
	 * Reference time for the state-200 wait; set when a re-probe starts and zeroed by setPinging.
	 */
	long failTime;

	/**
	 * True once any probe or walk reply has succeeded; it shortens the state-200 wait and gates
	 * scheduleFullRefresh and invalidateTopoData.
	 */
	boolean previousSNMP = false;
	/**
	 * Consecutive failures in the current state; handlers reset it on success or after giving up.
	 */
	int retryCount;

	/**
	 * Batch size for exact gets and the size argument of bulk requests. The defaults are 25 and 10
	 * from system properties, and a TOOBIG error switches this target to the reduced count.
	 */
	int snmpBulkGetCount;
	int snmpBulkGetCountReduced;

	/*
	 * state    meaning
	 *  0	select credential and protocol version
	 *  1	V2 (or V3) probe
	 *  2	V2 walk
	 *  3	V1 probe
	 *  4	V1 walk
	 *  5	V3 engine ID discovery
	 *  6	V3 engine time discovery
	 * 200  SNMP has failed, wait before re-probing
	 */
	int state;
	/**
	 * OIDs of the request in flight, in varbind order. Reply handlers match the i-th binding
	 * against the i-th entry, so the list must not change between sending a request and handling
	 * its reply.
	 */
	List<Oid> currentOidList = new ArrayList<>();

	List<Oid> walkOidList = new LinkedList<>(); // subtrees still to walk in the V2 walk
	List<Oid> v1OidList = new LinkedList<>(); // OID for V1 walk
	Set<Oid> v1OidKnownSet = new HashSet<>(); // tracks OID we already have in the MIB
	/**
	 * Subtree being bulk-walked, and the last OID received in it, which the next bulk request
	 * continues from; a null currentWalk in state 2 means the reply belongs to exact gets.
	 */
	Oid currentWalk = null;
	Oid nextWalkOID = null;
	/**
	 * Set by a probe reply showing bridge data unless the target is a wireless AP or switch data
	 * is suppressed; it adds forwarding and port rows to the needed OIDs.
	 */
	boolean needV1SwitchData = false;
	boolean isWirelessAP = false;
	/**
	 * Set when the probe sees an IP address table row; the V1 needed set then includes this
	 * target's own ifIndex and netmask rows.
	 */
	boolean needV1IPData = false;
	Set<Oid> v1OidNeededSet = new HashSet<>();
	/**
	 * Filled with each OID sent as a V2 exact get; cleared by a successful V1 probe and by
	 * scheduleFullRefresh.
	 */
	Set<Oid> v1OidTriedSet = new HashSet<>();
	/**
	 * Pruning filters: forwarding, Q-bridge and ARP rows outside these sets are dropped from mib_2
	 * after each scan, and updateInterestingMacs also triggers a new V1 pass.
	 */
	Set<Mac> interestingMacs = new HashSet<>();
	Set<IpG> interestingIps = new HashSet<>();
	boolean needWalk; /* set true if there are new MACs in interestingMacs not
		 * already found in this target's MIB data.  Only used for V1.	 */
	
	boolean hasSNMP = false; // true if we can contact anything on this unit

	int currentCiscoVlanIx = 0;
	/**
	 * Sorted, distinct VLAN numbers filled by extractCiscoVlanNumbers.
	 */
	int[] ciscoVlan = {}; // cisco VLANs
	/**
	 * Either empty or "@" plus a VLAN number; it is appended to the community on V2 walks and gets
	 * and passed to the V3 encoder, so those requests address that VLAN's data.
	 */
	String vlanSuffix = "";
	String[] ciscoVlanOidTable = {
			"1.3.6.1.2.1.17.4.3.1.2",
			"1.3.6.1.2.1.17.1.4.1.2"
			};
	int currentCiscoVlanOidIx = 0;
	boolean isDaemonParent; /* true if the MIB is somehow managed by a ping daemon on this target */
	/**
	 * Guard so the needed-get list and the VLAN list are computed once per V2 walk; initProbeData
	 * resets it.
	 */
	boolean haveFoundV2Gets = false;
	List<Oid> neededV2OidList = new LinkedList<>();
	boolean needCiscoData = false;
	boolean needV2ArpData = false;
	/**
	 * VLANs still to walk after the base walk; each one is removed as its walk starts.
	 */
	List<Integer> ciscoVlanToUse = new ArrayList<>();
	boolean haveDoneV2BaseWalk = false;
	/**
	 * MAC to port, taken from forwarding rows stored from exact-get replies; kept until
	 * clearRecentLocationMap replaces it.
	 */
	Map<Mac, Integer> recentLocationMap = new HashMap<>();

	/**
	 * Both are set when nextSNMPRequest has nothing more to send; scheduleFullRefresh clears them
	 * so the next cycle scans again and reports nothing until it ends.
	 */
	boolean newOidToReport = false;
	boolean targetSnmpScanComplete = false;

	String snmpName = null;
	String netbiosName = null;
	/**
	 * Counts failures to get a usable name, capped at 3; a non-empty sysName in a V1 probe reply
	 * resets it.
	 */
	int snmpNameFailCount = 0;
	public int netbiosNameFailCount = 0;

	/**
	 * ARP OIDs written from daemon records; pruneDaemonArpData removes ARP rows that are not in
	 * this set.
	 */
	Set<Oid> currentDaemonArpOidSet = new HashSet<>();
	/**
	 * Bridge port numbers and ifIndex values read from stableMib at probe time; interestingPorts
	 * limits which port-to-ifIndex rows survive pruning.
	 */
	Set<Long> interestingPorts = new HashSet<>();
	Set<Long> interestingIfix = new HashSet<>();
	/**
	 * Per-target V3 engine ID, boots, time offset and localized keys, shared with V3Util when
	 * encoding and decoding.
	 */
	V3Data v3data = null;
	/**
	 * Set after engine time discovery succeeds, so the next credential selection skips discovery
	 * and only relocalizes the keys.
	 */
	boolean v3Found = false;
	boolean v3KnownBad = false; // set when the V3 engine ID probe gets no response

	/**
	 * SNMP target
	 * @param ip - target address
	 * @param community
	 */
	public SNMPTarget(IpG ip, String community) 	{
		// Read per instance, so one target can lower its own count after TOOBIG without affecting
		// other targets.
		snmpBulkGetCount = Utils.getIntSystemProperty("scanner.snmp.oidlimit.normal", 25);
		snmpBulkGetCountReduced = Utils.getIntSystemProperty("scanner.snmp.oidlimit.reduced", 10);
		this.ip = ip;
		this.community = community;
		communityInDB = community;
		mib_2 = new Mib();
		v3data = V3Data.ofTarget(ip);
	}

	public void setSnmpSuppressCode(int snmpSuppressCode) {
		this.snmpSuppressCode = snmpSuppressCode;
	}

	/**
	 * Makes the current community the stored one, which also stops credential rotation on later
	 * failures.
	 */
	void updateCommunityInDB() {
		communityInDB = community;
	}

	/**
	 * Returns the encoded next request for this target, or null when there is nothing to send this
	 * cycle. The first null after real work marks the scan complete and runs the end-of-scan
	 * cleanup; later calls return null without repeating it. Any exception is logged and also
	 * yields null.
	 */
	byte[] nextSNMPRequest(int xid) {
		try {
			// When not pinging, the target is reported as done so the caller can move on, and the
			// state is left untouched.
			if (!pinging) {
				targetSnmpScanComplete = true;
				newOidToReport = true;
				return (null);
			}
			if (0 != (snmpSuppressCode & 1)) {
				Log.log('3', "suppressed all SNMP on " + ip);
				targetSnmpScanComplete = true;
				return (null);
			}
			// Example with the defaults: after a failure the next probe waits 900000 ms (15
			// minutes), or 120000 ms (2 minutes) if this target has answered SNMP before. Until
			// then each call returns null and the state stays 200.
			if (state == 200) {
				long reprobeTime = Long.getLong(
						"scanner.snmp.probetime", 900000);
				if (previousSNMP) {
					reprobeTime = Long.getLong("scanner.snmp.reprobetime",
							120000);
				}
				long now = System.currentTimeMillis();
				if (failTime + reprobeTime >= now) {
					targetSnmpScanComplete = true;
					return (null);
				}
				Log.log('3', "re-probing SNMP on " + ip);
				// Restarting at state 0 with index 0 retries the credential list from its first
				// entry.
				failTime = System.currentTimeMillis();
				state = 0;
				systemCommunityIndex = 0;
			}

			switch (state) {
				case 0:
					// Resets the probe list and the walk bookkeeping before every fresh probe, so
					// leftovers from an earlier scan are not resent.
					initProbeData();
					String localCommunity = community;

					// Credential precedence: the per-target community, then the fixed system
					// community, then the first enabled rotating entry at or after
					// systemCommunityIndex.
					if (localCommunity.isEmpty()) {
					// no local community configured, do cred decisions
						if (systemCommunity.equals("@")) {
							localCommunity = getNextEnabledCredential();
						} else {
							localCommunity = systemCommunity;
						}
					}

					communityThisScan = localCommunity;

					HiveData.HiveDataEntry hde = MibQuery.getCredentials(localCommunity);

					// failOrStepCredential sets the next state; returning null here also skips the
					// end-of-scan cleanup below.
					if (hde == null) {
 						// Credential gone missing, request a new one
						Log.log("No hive entry for: " + localCommunity + " while doing probe on " + ip);
						hasSNMP = false;
						failOrStepCredential();
						return (null);
					} 
					legacyCommunity = hde.legacy;

					// The credential's version picks the first state: the V1 probe, the V2 probe,
					// or for V3 either the probe directly or engine discovery first. Any other
					// version leaves the state at 0, which reaches the default branch of the
					// dispatch below.
					switch (hde.version) {
						case 1:
							state = 3;
							break;
						case 2:
							state = 1;
							break;
						case 3:
							if (v3Found) {
								// stash used hiveData into V3data
								try {
									v3data.authType = hde.auth;
									v3data.privType = hde.priv;
									// Keys are localized to the stored engine ID, so this needs
									// discovery to have filled it; the privacy key is localized
									// with the same hash as the auth key.
									if ((v3data.engineID.length > 0) && (!hde.authPass.isEmpty())) {
										if (hde.auth == 1) {
											v3data.localizedAuth = Secure.localizeMD5(hde.authPass.getBytes(), v3data.engineID);
										} else if (hde.auth == 2) {
											v3data.localizedAuth = Secure.localizeSHA(hde.authPass.getBytes(), v3data.engineID);
										}
									}
									if ((v3data.engineID.length > 0) && (!hde.privPass.isEmpty())) {
										if (hde.auth == 1) {
											v3data.localizedPriv = Secure.localizeMD5(hde.privPass.getBytes(), v3data.engineID);
										} else if (hde.auth == 2) {
											v3data.localizedPriv = Secure.localizeSHA(hde.privPass.getBytes(), v3data.engineID);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								state = 1; // v3 probe is an extension of V2 so goes straight to that
							} else {
								// engine discovery first
								state = 5;
							}
							break;
					}
					break;
				default:
					break;
			}
			byte[] ber = null;

			// Each builder returns encoded bytes, or null when its phase has nothing more to send
			// or cannot go on.
			switch (state) {
				case 1: // performV2Probe
					ber = performV2Probe(xid);
					if (null != ber) {
						Log.log('3', "V2 probe on " + ip);
					}
					break;
				case 2: // performV2Walk
					ber = performV2Walk(xid);
					if (null != ber) {
						Log.log('7', "V2 walk on " + ip);
					}
					break;
				case 3: // performV1Probe
					ber = performV1Probe(xid);
					if (null != ber) {
						Log.log('3', "V1 probe on " + ip);
					}
					break;
				case 4: // V1 walk
					ber = performV1Walks(xid);
					if (null != ber) {
						Log.log('7', "V1 walk on " + ip);
					}
					break;
				case 5:
					ber = performV3EngineId(xid);
					break;
				case 6:
					ber = performV3EngineTime(xid);
					break;
				default:
					Log.log("error - unknown state at nextSNMPRequest");
					break;
			}
			if (null != ber) {
				return (ber);
			}
			// Pruning runs before the Q-bridge analysis so only interesting MACs are folded in,
			// and the snapshot is taken last so stableMib sees the final MIB.
			if (!targetSnmpScanComplete) {
				targetSnmpScanComplete = true;
				newOidToReport = true;
				// clean up MIB etc
				removeUninterestingMibEntries();
				analyzeQMib();
				stableMib = new Mib(mib_2);
			}
			return (null);
		} catch (Exception e) {
			Log.log("Unexpect " + "Exception while processing " + ip + " as follows:");
			Log.logTrace(e);
		}
		return (null);
	}

	void removeUninterestingMibEntries() {
		/*
		 * 1.3.6.1.2.1.4.22.1.
		 * ARP entries for uninteresting IPs
		 */
		Iterator<Oid> it = mib_2.subTree(new Oid("1.3.6.1.2.1.4.22.1")).keySet().iterator();
		while (it.hasNext()) {
			Oid k = it.next();
			Ip arpIp = new Ip(k.getSlice(11, 4));
			IpG arpIpG = IpG.createIpG(arpIp, ip.netGrp);
			if (!interestingIps.contains(arpIpG)) {
				mib_2.remove(k);
			}
		}
		/*
		 * 1.3.6.1.2.1.17.4.3.1.
		 * 2 mac+
		 */
		it = mib_2.subTree(Oid.OID_17_4_3_1_2).keySet().iterator();
		while (it.hasNext()) {
			Oid k = it.next();
			Mac mac = new Mac(k.getSlice(11, 6));
			if (!interestingMacs.contains(mac)) {
				mib_2.remove(k);
			}
		}
		/*
		 * 1.3.6.1.2.1.17.7.1.2.2.1.
		 * 2.<vlan#> mac+
		 */
		it = mib_2.subTree(Oid.OID_17_7_1_2_2_1_2).keySet()
				.iterator();
		while (it.hasNext()) {
			Oid k = it.next();
			if (k.getLength() != 20) { // only vlan#+mac+ allowed in this tree
				mib_2.remove(k);
				continue;
			}
			// The MAC starts after the VLAN part, at index 14.
			Mac mac = new Mac(k.getSlice(14, 6));
			if (!interestingMacs.contains(mac)) {
				mib_2.remove(k);
			}
		}
		/*
		 * 1.3.6.1.2.1.17.1.4.1.
		 * 2.<portnum> ifnum
		 */
		it = mib_2.subTree(Oid.OID_17_1_4_1_2).keySet().iterator();
		while (it.hasNext()) {
			Oid k = it.next();
			// Index 11 is the bridge port number; ports not seen in the last scan's forwarding
			// table are dropped.
			long port = k.getPart(11);
			if (!interestingPorts.contains(port)) {
				mib_2.remove(k);
			}
		}
	}

	/**
	 * Converts Q-bridge forwarding rows into the plain bridge form 1.3.6.1.2.1.17.4.3.1.2.<mac> =
	 * port. Example: rows for VLAN 10 and VLAN 20 that both put MAC m on port 7 translate to one
	 * group and merge into one row. If port 7 and port 9 translate to different groups, m counts
	 * as a duplicate.
	 */
	private void analyzeQMib() {
		/*
		 * analyze q-bridge mib
		 *  - 1.3.6.1.2.1.17.7.1.2.2.1.2.<vlan>.<mac> = portnum
		 */
		HashMap<Mac, HashSet<Integer>> qmibRunningMACList = new HashMap<>();
		Map<Oid, Object> qmibTempresultMap = new HashMap<>();

		for (Map.Entry<Oid, Object> entry : mib_2.subTree(Oid.OID_17_7_1_2_2_1_2).entrySet()) {
			Mac mac = new Mac(entry.getKey().getSlice(14, 6));
			int port = (Integer) entry.getValue();
			// SwitchPortXlator maps a port to a group number; a result of 0 skips the row.
			int translatedPort = SwitchPortXlator.port2Group(ip, port);
			
			if (0 == translatedPort) continue;

			HashSet<Integer> set = qmibRunningMACList.get(mac);

			if (set == null) {
				set = new HashSet<>();
				qmibRunningMACList.put(mac, set);
			}
			set.add(translatedPort);
			// The stored value is the raw port, not the translated group; the group is only used
			// to detect duplicates.
			Oid oid3 = new Oid("1.3.6.1.2.1.17.4.3.1.2." + mac.asDecimal6());
			qmibTempresultMap.put(oid3, port);
		}

		boolean hasDuplicates = false;
		for (Map.Entry<Mac, HashSet<Integer>> entry : qmibRunningMACList.entrySet()) {
			if (entry.getValue().size() > 1) {
				hasDuplicates = true;
				Set portSet = new TreeSet<>(entry.getValue());
				Log.log ('3', "warning - duplicate QMIB MAC " + entry.getKey() + " on switch " + ip + " on ports " + portSet);
			}
		}
		
		// A single duplicate anywhere discards every converted row, and twovlan records that.
		if (!hasDuplicates) {
			mib_2.putAll(qmibTempresultMap);
		} else {
			Log.log ("warning - Q-MIB data discarded: " + ip);
			this.twovlan = "1";
		}
	}

	/**
	 * Builds the fixed probe list: sysDescr, sysName, sysLocation and the IP forwarding flag, plus
	 * one first-position OID for each table of interest. The reply handlers test each returned OID
	 * by prefix to learn which tables the agent has.
	 */
	void initProbeData() {
		currentOidList.clear();
		currentOidList.add(new Oid("1.3.6.1.2.1.1.1.0"));
		currentOidList.add(new Oid("1.3.6.1.2.1.1.5.0"));
		currentOidList.add(new Oid("1.3.6.1.2.1.1.6.0"));
		currentOidList.add(new Oid("1.3.6.1.2.1.4.1.0"));
		currentOidList.add(new Oid("1.3.6.1.2.1.4.20.1.2.0"));
		currentOidList.add(new Oid("1.3.6.1.2.1.4.21.1.7.0"));
		currentOidList.add(new Oid("1.3.6.1.2.1.4.22.1.2.0"));

		// bridge MIB and Q-bridge MIB presence
		currentOidList.add(new Oid("1.3.6.1.2.1.17.4.0"));
		currentOidList.add(new Oid("1.3.6.1.2.1.17.7.0"));
		currentOidList.add(new Oid("1.3.6.1.4.1.9.9.46.1.3.1.1.3.0")); // cisco
																		// vlan
																		// check

		haveFoundV2Gets = false;
		haveDoneV2BaseWalk = false;
		currentWalk = null;
		walkOidList.clear();
		needCiscoData = false;
		neededV2OidList.clear();
		ciscoVlanToUse.clear();
		vlanSuffix = "";
		
		// Ports and ifIndex values from the last completed scan decide which port rows survive
		// pruning in this scan.
		interestingPorts.clear();
		for (Object portIntObj: stableMib.subTree(Oid.OID_17_4_3_1_2).values()) {
			interestingPorts.add(((Integer) portIntObj).longValue());
		}
		interestingIfix.clear();
		for (Object ifixIntObj: stableMib.subTree(Oid.OID_4_20_1_2).values()) {
			interestingIfix.add(((Integer) ifixIntObj).longValue());
		}
	}

	/**
	 * All requests, V1 and V2 included, are encoded through V3Util with the current credential
	 * key, the V3 state and the VLAN suffix.
	 */
	byte[] makeV3Ber(MibPkt req) {
		return V3Util.makeV3BerP(req, communityThisScan, v3data, vlanSuffix);
	}

	/**
	 * Builds the V2/V3 probe as a GetNext-type (161) request. Each probe OID is replaced by its
	 * predecessor, so the agent returns that OID itself or the first one after it. With rotating
	 * credentials, the probe fails over once systemCommunityIndex passes the last entry.
	 */
	byte[] performV2Probe(int xid) {
		state = 1;

		if (community.length() == 0) {
			// System wide communities
			if (systemCommunity.equals("@")) {
				// loop credentials
				int numCreds = HiveData.numEntries();
				if (systemCommunityIndex >= numCreds) {
					hasSNMP = false;
					failOrStepCredential();
					return (null);
				}
				communityThisScan = getNextEnabledCredential();
			} else {
				communityThisScan = systemCommunity;
			}
		}

		// With no credential to use, nothing is sent and the scan ends for this cycle.
		if (communityThisScan.length() == 0)
			return (null);

		MibPkt req = new MibPkt(161, xid, communityThisScan, 1);

		if (currentOidList.isEmpty()) {
			return (null);
		}

		for (Oid oid : currentOidList) {
			MibOID mibOid = new MibOID(oid.asLongArray());
			MibOID mibOid2 = mibOid.makePredecessor();
			req.addOID(mibOid2);
		}
		return (makeV3Ber(req));
	}

	/**
	 * V1 probe over the same OID list. The credential must be a V1 or V2 entry, and its community
	 * field, not the lookup key, goes on the wire.
	 */
	byte[] performV1Probe(int xid) {
		if (communityThisScan.length() == 0) {
			if (systemCommunity.equals("@")) {
				communityThisScan = getNextEnabledCredential();
			} else {
				communityThisScan = systemCommunity;
			}
		}

		HiveData.HiveDataEntry hde = MibQuery.getCredentials(communityThisScan);
		if (hde == null)
			// Credential gone missing, request a new one
			return null;
		
		legacyCommunity = hde.legacy;

		// only allow V1/V2 at this point
		if (hde.version != 1 && hde.version != 2)
			return null;

		MibPkt req = new MibPkt(161, xid, hde.community, 0);

		if (currentOidList.isEmpty()) {
			state = 4; // nothing to probe, go on to the V1 walk
			return (null);
		}

		for (Oid oid : currentOidList) {
			MibOID mibOid = new MibOID(oid.asLongArray());
			MibOID mibOid2 = mibOid.makePredecessor();
			req.addOID(mibOid2);
		}

		return (makeV3Ber(req));
	}

	/*
	 * Builds the list of interface MAC OIDs to fetch after the V2 walk.
	 */
	List<Oid> calculateV2NeededOidList() {
		Set<Oid> neededOidSet = new HashSet<>();

		// Pruning first means only port rows kept by removeUninterestingMibEntries lead to
		// interface MAC requests.
		removeUninterestingMibEntries();

		if (needV1SwitchData) { // bridgeport (?)
			for (Object ifIntObj: mib_2.subTree(Oid.OID_17_1_4_1_2).values()) {
				Integer ifInt = (Integer) ifIntObj;
				if (ifInt != null) {
					Oid oid = new Oid("1.3.6.1.2.1.2.2.1.6." + ifInt);
					neededOidSet.add(oid);
				}
			}
		}
		for (Object ifIntObj: mib_2.subTree(Oid.OID_4_20_1_2).values()) {
			Integer ifInt = (Integer) ifIntObj;
			if (ifInt != null) {
				Oid oid = new Oid("1.3.6.1.2.1.2.2.1.6." + ifInt);
				neededOidSet.add(oid);
			}
		}
		// Debug output lists only OIDs not already in v1OidKnownSet; the returned list still holds
		// all of them.
		if (Log.debugVar.indexOf('3') >= 0) {
			Set<Oid> s = new TreeSet<>(neededOidSet);
			s.removeAll(v1OidKnownSet);
			Log.log('3', "calculateNeededOidSet:" + ip + ":" + s.toString());
		}
		List<Oid> list = new LinkedList<>();
		list.addAll(neededOidSet);
		return (list);
	}

	/**
	 * Computes every exact OID the V1 pass should hold: this target's own IP rows, forwarding rows
	 * for each interesting MAC, port-to-ifIndex rows for each port seen, and interface MACs for
	 * each ifIndex seen. Rows fetched in earlier batches feed later ones, so repeated calls grow
	 * the set as data arrives.
	 */
	Set<Oid> calculateNeededOidSet() {
		Set<Oid> neededOidSet = new HashSet<>();

		if (needV1IPData) {
			Oid oid = new Oid("1.3.6.1.2.1.4.20.1.2." + ip.toString());
			neededOidSet.add(oid);
			oid = new Oid("1.3.6.1.2.1.4.20.1.3." + ip.toString());
			neededOidSet.add(oid);
		}
		if (needV1SwitchData) { // bridgeport (?)
			Oid oid;
			for (Mac mac : interestingMacs) { // bridgeFindMac
				oid = new Oid("1.3.6.1.2.1.17.4.3.1.2." + mac.asDecimal6());
				neededOidSet.add(oid);
			}
			for (Object portIntObj: mib_2.subTree(Oid.OID_17_4_3_1_2).values()) {
				Integer portInt = (Integer) portIntObj;
				if (portInt != null) {
					oid = new Oid("1.3.6.1.2.1.17.1.4.1.2." + portInt);
					neededOidSet.add(oid);
				}
			}
			for (Object ifIntObj: mib_2.subTree(Oid.OID_17_1_4_1_2).values()) {
				Integer ifInt = (Integer) ifIntObj;
				if (ifInt != null) {
					oid = new Oid("1.3.6.1.2.1.2.2.1.6." + ifInt);
					neededOidSet.add(oid);
				}
			}
		}
		for (Object ifIntObj: mib_2.subTree(Oid.OID_4_20_1_2).values()) {
			if(ifIntObj instanceof Integer){
				Integer ifInt = (Integer)ifIntObj;
				Oid oid = new Oid("1.3.6.1.2.1.2.2.1.6." + ifInt);
				neededOidSet.add(oid);
			}
		}
		if (Log.debugVar.indexOf('3') >= 0) {
			Set<Oid> s = new TreeSet<>(neededOidSet);
			s.removeAll(v1OidKnownSet);
			Log.log('3', "calculateNeededOidSet:" + ip + ":" + s.toString());
		}
		return (neededOidSet);
	}

	/*
	 * Queues the needed OIDs that are not already known for the V1 walk.
	 */
	void calculateV1OidList() {
		Set<Oid> neededOidSet = calculateNeededOidSet();
		neededOidSet.removeAll(v1OidKnownSet); // don't re-request this data
		// Queued OIDs are taken in batches by performV1Walks.
		v1OidList.addAll(neededOidSet);
		needWalk = false; // clear the next trigger
	}

	/*
	 * Sets needWalk true if there are needed OIDs not already known.
	 */
	void calculateNeedWalk() {
		// Because performV1Walks marks OIDs known when it queues them, an OID counts as done once
		// sent, whatever the reply held.
		Set<Oid> neededOidSet = calculateNeededOidSet();

		Set<Oid> s = new HashSet<>(neededOidSet);
		s.removeAll(v1OidKnownSet);
		if (Log.debugVar.indexOf('3') >= 0)
		Log.log('3', "calculateNeedWalk:" + ip + ":" + s.toString());
		if (!s.isEmpty()) {
			needWalk = true;
		}
	}

	/**
	 * Returns the next V1 get batch. A new batch is drawn only after the previous one has been
	 * fully handled; a batch trimmed by a NO SUCH NAME error is resent as it stands. Example with
	 * a count of 25 and 30 queued OIDs: the first call sends 25 and the next call sends the
	 * remaining 5.
	 */
	byte[] performV1Walks(int xid) {
		if (currentOidList.isEmpty()) {
			if (v1OidList.isEmpty()) {
				if (!needWalk) {
					// need to still set this so we know if SNMP is off
					hasSNMP = true;
					Log.log('7', "skipping V1 walk on " + ip);
					return (null);
				}
 else {
					calculateV1OidList();
				}
			}
			if (v1OidList.isEmpty()) {
				if (previousSNMP) {
					hasSNMP = true;
					Log.log('3', "V1 scan complete for " + ip);
				}
				return (null);
			}
			// Each OID is marked known as it is queued, so calculateNeedWalk will not ask for it
			// again.
			while ((currentOidList.size() < snmpBulkGetCount)
					&& !v1OidList.isEmpty()) {
				Oid oid = v1OidList.remove(0);
				currentOidList.add(oid);
				v1OidKnownSet.add(oid);
			}
		}
		if (currentOidList.isEmpty()) {
			return (null);
		}

		HiveData.HiveDataEntry hde = MibQuery.getCredentials(communityThisScan);
		if (hde == null) {
			Log.log("No hive entry for: " + communityThisScan + " in performV1Walks on " + ip);
			return null;
		}

		legacyCommunity = hde.legacy;

		MibPkt req = new MibPkt(161, xid, hde.community,
				0);
		for (Oid oid : currentOidList) {
			MibOID mibOid = new MibOID(oid.asLongArray());
			MibOID mibOid2 = mibOid.makePredecessor();
			req.addOID(mibOid2);
		}
		return (makeV3Ber(req));
	}

	/**
	 * Walk order: finish the current subtree, start the next queued subtree, send the exact gets
	 * computed once from the walked data, then walk the forwarding table again for each VLAN.
	 * Returns null when all of this is done.
	 */
	byte[] performV2Walk(int xid) {
		Log.log('7', "performing V2 walk on " + ip);
		if (currentWalk != null) {
			return (retBulkGet(xid));
		}
		assert (currentWalk == null);
		if (!walkOidList.isEmpty()) {
			currentWalk = walkOidList.remove(0);
			nextWalkOID = new Oid(currentWalk.asLongArray());
			return (retBulkGet(xid));
		}
		assert (walkOidList.isEmpty());
		// Both branches compute the needed gets once per walk; the VLAN list is only built when
		// the probe saw the vendor VLAN table.
		if (needCiscoData && !haveFoundV2Gets) {
			ciscoVlanToUse = getCiscoVlanNumbers();
			neededV2OidList = calculateV2NeededOidList();
			haveFoundV2Gets = true;
		} else if (!needCiscoData && !haveFoundV2Gets) {
			neededV2OidList = calculateV2NeededOidList();
			haveFoundV2Gets = true;
		}
		if (!neededV2OidList.isEmpty()) {
			while ((currentOidList.size() < snmpBulkGetCount)
					&& !neededV2OidList.isEmpty()) {
				Oid oid = neededV2OidList.remove(0);
				// Batch size follows snmpBulkGetCount, as it does for V1.
				currentOidList.add(oid);
				v1OidTriedSet.add(oid);
			}
			assert (!currentOidList.isEmpty());
			return (retV2GetReq(xid));
		}
		assert (currentOidList.isEmpty());
		// With the VLANs done or never present, the suffix is cleared so later requests use the
		// plain community.
		if (ciscoVlanToUse.isEmpty()) {
			vlanSuffix = "";
			if (!hasSNMP) {
				Log.log('3', "V2 scan complete for " + ip);
				hasSNMP = true;
			}
			return (null);
		}
		// Example: with VLANs [10, 20] the suffix becomes "@10", and the forwarding table and then
		// the port table are walked; "@20" then repeats both.
		vlanSuffix = "@" + ciscoVlanToUse.remove(0).toString();
		currentWalk = Oid.OID_17_4_3_1_2;
		nextWalkOID = new Oid(currentWalk.asLongArray());

		/*
		 * the bridge port to ifIndex table is walked for the same VLAN.
		 */
		walkOidList.add(Oid.OID_17_1_4_1_2);
		return (retBulkGet(xid));
	}

	/**
	 * Engine discovery message built from empty strings and zero values; the agent's reply carries
	 * the engine ID, boots and time that handleV3EngineIdResponse reads.
	 */
	byte[] performV3EngineId(int xid) {
		try {
			return (new MibPkt(3, 160, xid, "", 0, "", 0, "", 0, 0).toBER());
		} catch (Exception ex) {
			ex.printStackTrace();
			return (null);
		}
	}

	/*
	 * for now, just getting the time 
	 */
	byte[] performV3EngineTime(int xid) {
		try {
			// Builds a GetRequest (160) in V3 form and patches it in place: the header flags, the
			// security parameters and the context engine ID of the scoped PDU.
			MibPkt probe2 = new MibPkt(3, 160, xid, "", 0, "", 0, "", 0, 0);

			if (communityThisScan.isEmpty()) {
				// System wide communities
				if (systemCommunity.equals("@")) {
					communityThisScan = getNextEnabledCredential();
				} else {
					communityThisScan = systemCommunity;
				}
			}

			HiveData.HiveDataEntry hde = MibQuery.getCredentials(communityThisScan);

			if (hde == null) {
				Log.log("No hive entry for: " + communityThisScan + " in performV3EngineTime on " + ip);
				return null;
			}

			legacyCommunity = hde.legacy;

			// Example: auth with privacy gives 4|2|1 = 7, auth only gives 5, and neither gives 4;
			// the 4 bit asks the agent to report errors.
			byte flags = (byte) (4 | (hde.priv > 0 ? 2 : 0) | (hde.auth > 0 ? 1 : 0)); 
			((MibList) probe2.getValue().elementAt(1)).getValue().set(2, new MibOctetString(new byte[]{flags}));

			// The security parameters travel as an encoded octet string, so they are decoded,
			// edited (engine ID at 0, user name at 3, privacy parameters at 5) and re-encoded.
			MibOctetString os1 = (MibOctetString) probe2.getValue().elementAt(2);
			MibList ml1 = (MibList) MibItem.decode(os1.getValue(), 0);
			ml1.getValue().set(0, new MibOctetString(v3data.engineID));
			ml1.getValue().set(3, new MibOctetString(hde.user.getBytes()));
			byte[] privparams = Secure.fromHex("00000001FA2699A3");
			ml1.getValue().set(5, new MibOctetString(privparams));
			os1 = new MibOctetString(ml1.toBER());
			probe2.getValue().set(2, os1);

			// The context engine ID is set before encryption, because encryption replaces the
			// whole scoped PDU element.
			MibList ml2 = (MibList) probe2.getValue().elementAt(3);
			ml2.getValue().set(0, new MibOctetString(v3data.engineID));
			MibList ml3 = (MibList) ml2.getValue().elementAt(2);
			MibList ml4 = (MibList) ml3.getValue().elementAt(3);
			if (null!=v3data.localizedPriv) {
				if (hde.priv == 1) { //des
					byte[] ciphertext = Secure.desEncrypt(v3data.localizedPriv, privparams, ml2.toBER());
					probe2.getValue().set(3, new MibOctetString(ciphertext));
				} else if (hde.priv == 2) { // aes
					// Engine time is estimated from the local clock plus the offset stored at
					// discovery.
					long engineTime = (System.currentTimeMillis() / 1000) + v3data.enginetimeOffset;
					byte[] ciphertext = Secure.aesEncrypt(v3data.engineBoots, engineTime, v3data.localizedPriv, privparams, ml2.toBER());
					probe2.getValue().set(3, new MibOctetString(ciphertext));
				}
			}
			
			// Authentication covers the whole encoded message, so it runs after encryption.
			byte[] authpkt;
			if (hde.auth == 1) { // md5
				authpkt = Secure.authMD5(v3data.localizedAuth, probe2.toBER());
			} else if (hde.auth == 2) { // sha1
				authpkt = Secure.authSHA(v3data.localizedAuth, probe2.toBER());
			} else {
				authpkt = probe2.toBER();
			}
			
			Secure.toHex(authpkt);
			return authpkt;

		} catch (Exception ex) {
			ex.printStackTrace();
			return (null);
		}
	}


	/**
	 * Bulk request continuing after nextWalkOID. The community carries the VLAN suffix, and
	 * snmpBulkGetCount is the size argument, so a TOOBIG reduction also shrinks walk replies.
	 */
	byte[] retBulkGet(int xid) {
		MibPkt req = new MibPkt(165, xid, community + vlanSuffix, 1, 0,
				snmpBulkGetCount);
		String oidTxt = nextWalkOID.toString();
		Log.log('3', "debug: sending ip=" + ip + " vlanSuffix="
				+ vlanSuffix + " oid=" + oidTxt);
		req.addOID(new MibOID(oidTxt));
		return (makeV3Ber(req));
	}

	/**
	 * Exact get (160) of the current batch with the OIDs unchanged, unlike the probes, which send
	 * predecessors.
	 */
	byte[] retV2GetReq(int xid) {
		MibPkt req = new MibPkt(160, xid, community + vlanSuffix, 1);
		Log.log('3', "debug: sending ip=" + ip + " vlanSuffix="
				+ vlanSuffix + " oid=" + currentOidList);
		for (Oid oid : currentOidList) {
			req.addOID(new MibOID(oid.asLongArray()));
		}
		return (makeV3Ber(req));
	}

	/**
	 * VLAN sources in order of precedence: the per-target list from SwitchPortXlator, then the
	 * force.cisco.vlans property, then rows of the walked vendor VLAN table whose value is 1. A
	 * parse failure falls through to the live data.
	 */
	List<Integer> getCiscoVlanNumbers() {
		List<Integer> all = new ArrayList<>();

		// Check if we have a configured cisco vlan list
		List<Integer> localVlanList = SwitchPortXlator.ip2vlan (ip);
		if (localVlanList != null) { 
			return (new ArrayList<> (localVlanList));
		}

		// Check if only certain vlans are forced
		String vlanList = System.getProperty("force.cisco.vlans");
		if (vlanList != null) {
			try {
				// For example, "10,20" gives [10, 20]. Only the whole string is trimmed, so "10,
				// 20" fails to parse; it is logged and the live data is used alone.
				String vlanTxt[] = vlanList.trim().split(",");
				for (int i = 0; i < vlanTxt.length; i++) {
					int vlan = Integer.parseInt(vlanTxt[i]);
					all.add(new Integer(vlan));
				}
				return (all);
			} catch (Exception e) {
				Log.log("warning - force.cisco.vlans is not a list of numbers: " + vlanList);
				all.clear();
			}
		}

		// Finally fall back to getting vlans from live cisco data
		TreeMap<Oid, Object> map = mib_2.subTree(Oid.OID_CISCO_9_46_1_3_1_1_3);
		for (Map.Entry<Oid, Object> entry : map.entrySet()) {
			Oid oid = entry.getKey();
			Integer vlanType = (Integer) entry.getValue();
			if (vlanType.intValue() == 1) {
				int vlan = (int) oid.getPart(15); // vlan number from the OID index
				all.add(new Integer(vlan));
			}
		}
		return (all);
	}

	/**
	 * Same row selection as the live-data branch above, but the VLANs are stored sorted and
	 * without duplicates in ciscoVlan.
	 */
	void extractCiscoVlanNumbers() {
		TreeMap<Oid,Object> map = mib_2.subTree(Oid.OID_CISCO_9_46_1_3_1_1_3);

		TreeSet<Integer> all = new TreeSet<>();
		for (Map.Entry<Oid, Object> entry : map.entrySet()) {
			Oid oid = entry.getKey();
			Integer vlanType = (Integer) entry.getValue();
			if (vlanType == 1) {
				int vlan = (int) oid.getPart(15); // vlan number from the OID index
				all.add(new Integer(vlan));
			}
		}
		this.ciscoVlan = new int[all.size()];
		int ix = 0;

		for (Integer theVlan : all) {
			this.ciscoVlan[ix++] = theVlan.intValue();
		}
	}

	/**
	 * True once some reply showed that SNMP works with the current credential; failures clear it.
	 */
	public boolean hasCompletedScan() {
		return (hasSNMP);
	}

	/**
	 * Use this method to determine if this target has finished at least one
	 * scan during the current autoscan.
	 */
	public boolean hasCompletedThisScan() {
		return (newOidToReport);
	}


	/**
	 * Must be called with the reply to the request built in the same state, since each handler
	 * reads the currentOidList and walk positions set when that request was built; null stands for
	 * no reply.
	 */
	void handleResponse(MibList resp) {
		switch (state) {
			case 1:
				handleV2ProbeResponse(resp);
				break;
			case 2:
				handleV2WalkResponse(resp);
				break;
			case 3:
				handleV1ProbeResponse(resp);
				break;
			case 4:
				handleV1WalkResponse(resp);
				break;
			case 5: 
				handleV3EngineIdResponse(resp);
				break;
			case 6:
				handleV3EngineTimeResponse(resp);
				break;
			default:
				Log.log("error - unexpected state at handleResponse");
				break;
		}
	}

	/**
	 * Decides where to go after a credential failed. Localized keys are dropped first because they
	 * belong to that credential. A fixed per-target or system community goes straight to the timed
	 * wait (200). With rotation, the index moves to the next enabled entry, skipping V3 entries
	 * once V3 is known bad, and the state returns to 0. Example: from index 0 over [a, b
	 * (disabled), c] it lands on 2; past the last entry it goes to 200.
	 */
	void failOrStepCredential() {
		/* first remove localized value */
		v3data.localizedAuth = null;
		v3data.localizedPriv = null;
		// When no community was stored, one learned from this scan's probe is dropped, so the next
		// probe chooses again.
		if (communityInDB.isEmpty()) community = communityInDB;

		/* if community value for the target came from the DB, don't attempt to step
		 * credentials */
		if (!communityInDB.isEmpty()) {
			state = 200;
			return;
		}
		if (!"@".equals(systemCommunity)) {
			state = 200;
			return;
		}

		// Skip over v3 credentials once V3 is known to be bad
		while (true) {
			systemCommunityIndex++;
			if (systemCommunityIndex >= HiveData.numEntries()) {
				state = 200;
				return;
			}
			String comm = HiveData.indexFromStart(systemCommunityIndex);
			HiveData.HiveDataEntry hde = MibQuery.getCredentials(comm);

			if (hde != null && !hde.disable) {
				legacyCommunity = hde.legacy;
				if (hde.version == 3 && v3KnownBad) {
					// skip over it
				} else {
					state = 0;
					return;
				}
			}
		}
	}

	/**
	 * Returns the first enabled entry at or after systemCommunityIndex and leaves the index on it,
	 * so repeated calls return the same key until failOrStepCredential moves on. It stops at an
	 * empty key and returns empty when nothing is found.
	 */
	String getNextEnabledCredential() {
		String returnValue = "";
		while (systemCommunityIndex < HiveData.numEntries()) {
			String comm = HiveData.indexFromStart(systemCommunityIndex);
			if (comm.isEmpty()) {
				break;
			}
			HiveData.HiveDataEntry hde = MibQuery.getCredentials(comm);

			if (hde != null && !hde.disable) {
				returnValue = comm;
				break;
			}

			systemCommunityIndex++;
		}
		return returnValue;
	}

	/**
	 * Handles the reply to a V1 get batch. A missing reply leaves the batch to be resent; the
	 * third timeout in a row drops SNMP and steps the credential.
	 */
	void handleV1WalkResponse(MibList resp) {
		if (resp == null) {
			if (++retryCount > 2) {
				Log.log("warning - lost SNMP V1 on " + ip + " (no response to V1 walk)");
				retryCount = 0;
				hasSNMP = false;
				if (snmpNameFailCount < 3) {
					snmpNameFailCount++;
				}

				failOrStepCredential();

			}
			return;
		}
		MibList body = (MibList) resp.getValue().elementAt(2);
		long error = ((MibInteger) body.getValue().elementAt(1)).getValue();

		if (error != 0) {
			if (error == 2) { // NO SUCH NAME
				long erix = ((MibInteger) body.getValue()
						.elementAt(2)).getValue();
				// error index is 1-based
				Oid oid = new Oid(currentOidList.get((int) erix - 1)
						.asLongArray());

				Log.log('3', "removing erix " + erix + " OID " + oid + " on "
						+ ip);
				// Example: for the batch [a, b, c] with error index 2, b is removed;
				// currentOidList stays non-empty, so performV1Walks resends [a, c].
				currentOidList.remove((int) erix - 1);
				Log.log('3', "resubmitting V1 walk on " + ip);
				// having removed, retry the current oidlist to get all data
				return;
			}
			Log.log('3', "error response type " + error);
			// TOOBIG lowers the size of batches drawn from now on.
			if ((error == 1) && (snmpBulkGetCount != snmpBulkGetCountReduced)) {
				Log.log("warning - reducing SNMP OID count on " + ip + " because V1 response status of TOOBIG");
				snmpBulkGetCount = snmpBulkGetCountReduced;
			}
			if (++retryCount > 2) {
				Log.log("warning - lost SNMP V1 on " + ip + " (error response type " + error + " to V1 walk)");
				retryCount = 0;
				hasSNMP = false;
				if (snmpNameFailCount < 3) {
					snmpNameFailCount++;
				}

				failOrStepCredential();
			}
			return;
		}
		previousSNMP = true;
		retryCount = 0;
		MibList data = (MibList) body.getValue().elementAt(3);
		// Bindings are matched by position; a returned OID that differs from the requested one
		// means the row is absent, so any stale copy is removed.
		for (int i = 0; i < data.getValue().size(); i++) {
			try {
				MibList binding = (MibList) data.getValue().elementAt(i);
				MibOID oid = (MibOID) binding.getValue().elementAt(0);
				MibItem val = binding.getValue().elementAt(1);
				Oid expectedOid = currentOidList.get(i);
				String returnedOid = oid.toString();
				boolean isNull = false;
				if (val instanceof MibNull) {
					isNull = true;
				}
				String expectedOidTxt = expectedOid.toString();
				if ((!isNull) && (expectedOidTxt.equals(returnedOid))) {
					Oid oid2 = new Oid(oid.getValue());
					Object canVal = canonical(oid2, val, ip.ip);
					if (null != canVal) {
						mib_2.put(oid2, canVal);
						// Forwarding rows also update recentLocationMap.
						recordLocation(oid2, canVal);
					} else {
						mib_2.remove(oid2);
					}
				} else if (!expectedOidTxt.equals(returnedOid)) {
					Oid oid2 = new Oid(expectedOid.asLongArray());
					mib_2.remove(oid2);
				}
			} catch (Exception e) {
				Log.logTrace(e);
			}
		}
		currentOidList.clear();

		// Newly stored rows can add more needed OIDs, so needWalk may turn true again and another
		// batch follows.
		calculateNeedWalk();
		if (!needWalk) {
			if (!hasSNMP) {
				Log.log('3', "V1 scan complete for " + ip);
			}
			hasSNMP = true;
		}
	}

	/**
	 * Handles replies to both bulk walks and exact V2 gets; whether currentWalk is null tells them
	 * apart.
	 */
	void handleV2WalkResponse(MibList resp) {
		if (resp == null) {
			if ((currentWalk == null) && (vlanSuffix.length() > 0)) {
				// request the list of Needed OIDs (but it wasn't able to
				// complete)
				neededV2OidList.clear();
				currentOidList.clear();
				return;
			}
			if ((currentWalk != null) && (vlanSuffix.length() > 0)) {
				// timed out doing a cisco vlan based query, assume it is disabled
				currentWalk = null;
				walkOidList.clear();
				neededV2OidList.clear();
				ciscoVlanToUse.clear();
				return;
			}
			// Without a VLAN suffix, repeated timeouts either fall back to the V1 probe (legacy
			// credentials) or move to the next credential.
			if (++retryCount > 1) {
				retryCount = 0;
				if (legacyCommunity) {
					Log.log("warning - reverting to V1 SNMP on " + ip + " (no response to V2 walk)");
					state = 3;
				} else {
					hasSNMP = false;
					Log.log("warning - trying next credential on " + ip + " (no response to V2 walk)");
					failOrStepCredential();
				}
				return;
			}
			if (++retryCount > 2) {
				Log.log("warning - lost SNMP V2 on " + ip + " (no response to V2 walk)");
				hasSNMP = false;
				if (snmpNameFailCount < 3) {
					snmpNameFailCount++;
				}
				failOrStepCredential();
			}
			return;
		}
		// V3 replies are converted to the V2 layout so the code below reads one form.
		resp = V3Util.convertV3toV2(resp, v3data);
		MibList body = (MibList) resp.getValue().elementAt(2);
		long error = ((MibInteger) body.getValue().elementAt(1)).getValue();

		if (error != 0) {
			if (error == 2) {
				// NO SUCH NAME
				retryCount = 0;
				if (legacyCommunity) {
					Log.log("warning - reverting to V1 SNMP on " + ip
							+ " because V2 response status of NO SUCH NAME");
					state = 3;
				} else {
					hasSNMP = false;
					Log.log("warning - cannot use V2/V3 SNMP on " + ip
							+ " because V2 response status of NO SUCH NAME");

					failOrStepCredential();
				}
			return;
		}

			// Only the first TOOBIG restarts the scan; once the count is reduced, TOOBIG is
			// handled like any other error.
			if ((error == 1) && (snmpBulkGetCount > snmpBulkGetCountReduced)) {
				Log.log("warning - reducing SNMP OID count on " + ip + " because V2 response status of TOOBIG");
				snmpBulkGetCount = snmpBulkGetCountReduced;
				// go back and retry the same thing with fewer OIDs
				state = 0;
				systemCommunityIndex = 0;
				retryCount = 0;
				return;
			}
			if (++retryCount > 1) {
				retryCount = 0;
				if (legacyCommunity) {
					Log.log("warning - reverting to V1 SNMP on " + ip +
						" error: " + error);
					state = 3;
				} else {
					hasSNMP = false;
					Log.log("warning - cannot use V2/V3 SNMP on " + ip
							+ " due to error: " + error);
					failOrStepCredential();
				}
			}
			if (++retryCount > 2) {
				Log.log("warning - lost SNMP V2 on " + ip
						+ " (error response type " + error
						+ " to V2 walk)");
				if (snmpNameFailCount < 3) {
					snmpNameFailCount++;
				}
				hasSNMP = false;
				failOrStepCredential();
			}
			return;
		}

		// Reply to exact gets: the same positional matching as V1, but matches are also added to
		// v1OidKnownSet.
		if (currentWalk == null) {
			MibList data = (MibList) body.getValue().elementAt(3);
			for (int i = 0; i < data.getValue().size(); i++) {
				try {
					MibList binding = (MibList) data.getValue().elementAt(i);
					MibOID oid = (MibOID) binding.getValue().elementAt(0);
					MibItem val = binding.getValue().elementAt(1);
					Oid expectedOid = currentOidList.get(i);
					String returnedOid = oid.toString();
					boolean isNull = false;
					if (val instanceof MibNull) {
						isNull = true;
					}
					String expectedOidTxt = expectedOid.toString();
					if ((!isNull) && (expectedOidTxt.equals(returnedOid))) {
						Oid oid2 = new Oid(oid.getValue());
						Object canVal = canonical(oid2, val, ip.ip);
						if (null != canVal) {
							mib_2.put(oid2, canVal);
							recordLocation(oid2, canVal);
							v1OidKnownSet.add(oid2);
						} else {
							mib_2.remove(oid2);
						}
					} else if (isNull && expectedOidTxt.equals(returnedOid)) {
						// remove the OID that does not exist
						Oid oid2 = new Oid(expectedOid.asLongArray());
						mib_2.remove(oid2);
					}
				} catch (Exception e) {
					Log.logTrace(e);
				}
			}

			currentOidList.clear();
			return;
		}
		previousSNMP = true;
		retryCount = 0;
		Map<Oid, Object> resultMap = new HashMap<>();
		Oid saveNextWalkOID = nextWalkOID;
		MibList data = (MibList) body.getValue().elementAt(3);
		// Bulk rows arrive in order; the first row outside the subtree, or an end-of-MIB marker,
		// ends this subtree. Example while walking 1.3.6.1.2.1.4.20.1.2: a row
		// 1.3.6.1.2.1.4.20.1.3.x fails the prefix test, so currentWalk becomes null and the next
		// call starts the next subtree.
		for (int i = 0; i < data.getValue().size(); i++) {
			MibList binding = (MibList) data.getValue().elementAt(i);
			MibOID oid = (MibOID) binding.getValue().elementAt(0);
			MibItem val = binding.getValue().elementAt(1);
			Oid oid2 = new Oid(oid.getValue());
			// The trailing dot in the prefix test keeps 1.3.6.1.2.1.17.4.3.1.20 from passing as
			// part of 1.3.6.1.2.1.17.4.3.1.2.
			if ((val instanceof MibEndOfMibView)
					|| (!oid2.toString().startsWith(currentWalk.toString() + "."))) {
				nextWalkOID = new Oid(currentWalk.asLongArray())
						.successorSameLevel();
				currentWalk = null;
				break;
			}
			// OIDs must strictly increase; a repeated or earlier OID could make the walk repeat
			// endlessly, so the credential is treated as failed.
			if (oid2.compareTo(nextWalkOID) <= 0) {
				Log.log("error - unexpected OID " + oid2 + " from " + ip
						+ " expecting > " + nextWalkOID + " (during V2 walk)");
				hasSNMP = false;
				if (snmpNameFailCount < 3) {
					snmpNameFailCount++;
				}
				failOrStepCredential();
				return;
			}
			nextWalkOID = oid2;
			Object canVal = canonical(oid2, val, ip.ip);
			if (null != canVal) {
				resultMap.put(oid2, canVal);
			} else {
				resultMap.remove(oid2);
			}
		}
		// Rows are merged only after the whole reply is read, so an early return on a bad OID
		// stores nothing from that reply.
		mib_2.putAll(resultMap);
		if (currentWalk == null) {
			nextWalkOID = null;
		}
	}

	/**
	 * Handles the V1 probe reply. The first timeout or error resends the probe, and the second
	 * steps the credential.
	 */
	void handleV1ProbeResponse(MibList resp) {
		if (resp == null) {
			if (++retryCount > 1) {
				Log.log('3',
						"V1 SNMP failed " + ip + " (no response to V1 probe)");
				hasSNMP = false;
				if (snmpNameFailCount < 3) {
					snmpNameFailCount++;
				}
				retryCount = 0;
				failOrStepCredential();
			} else {
				Log.log('3', "SNMP V1 probe normal retry " + ip);
			}
			return;
		}
		MibList body = (MibList) resp.getValue().elementAt(2);
		long error = ((MibInteger) body.getValue().elementAt(1)).getValue();
		if (error != 0) {
			if (error == 2) {
				long erix = ((MibInteger) body.getValue()
						.elementAt(2)).getValue();
				// An index outside 1..size is logged and then handled like any other error.
				if ((erix > 0) && (erix <= currentOidList.size())) {
					Log.log('3', "removing erix " + erix + " OID "
							+ currentOidList.get((int) erix - 1) + " on " + ip);
					currentOidList.remove((int) erix - 1);
					Log.log('3', "resubmitting V1 probe on " + ip);
					return;
				}
				Log.log('3',
						"error : V1 probe response erix out of range from " + ip);
			}
			Log.log("error response type " + error + " from " + ip);
			if (++retryCount > 1) {
				Log.log('3', "V1 SNMP failed " + ip + " (error response type " + error
						+ " to V1 probe)");
				hasSNMP = false;
				retryCount = 0;

				failOrStepCredential();
				return;
			}
			Log.log('3', "retry same V1 probe " + ip);
			return;
		}
		currentOidList.clear();

		previousSNMP = true;
		retryCount = 0;
		// Success moves to the V1 get phase; the loop below stores system values and sets the
		// flags that shape calculateNeededOidSet.
		state = 4;
		v1OidTriedSet.clear();
		if (community.isEmpty()) {
			community = communityThisScan;
		}
		// -----------------------------------------------------------------
		MibList data = (MibList) body.getValue().elementAt(3);
		for (int i = 0; i < data.getValue().size(); i++) {
			MibList binding = (MibList) data.getValue().elementAt(i);
			MibOID oid = (MibOID) binding.getValue().elementAt(0);
			MibItem val = binding.getValue().elementAt(1);
			boolean isNull = val instanceof MibNull;
			if (!isNull) {
				Oid oid2 = new Oid(oid.getValue());
				String oid2Txt = oid2.toString();
				if (oid2Txt.equals("1.3.6.1.2.1.1.1.0")) {
					Object canVal = canonical(oid2, val, ip.ip);
					mib_2.put(oid2, canVal);
				} else if (oid2Txt.equals("1.3.6.1.2.1.1.5.0")) {
					Object canVal = canonical(oid2, val, ip.ip);
					if ((null != canVal) && (!canVal.equals(""))) {
						snmpNameFailCount = 0;
					} else {
						if (snmpNameFailCount < 3) {
							snmpNameFailCount++;
						}
					}
					mib_2.put(oid2, canVal);
				} else if (oid2Txt.equals("1.3.6.1.2.1.1.6.0")) {
					Object canVal = canonical(oid2, val, ip.ip);
					mib_2.put(oid2, canVal);
				} else if (oid2Txt.equals("1.3.6.1.2.1.4.1.0")) {
					Object canVal = canonical(oid2, val, ip.ip);
					mib_2.put(oid2, canVal);
				} else if (oid2Txt.startsWith("1.3.6.1.2.1.4.20.1.2.")) {
					needV1IPData = true; // V1 walk will gather ifix and netmask
				} else if (oid2Txt.equals("1.3.6.1.2.1.4.21.1.7.0.0.0.0")) {
					// default gateway request/response
					Object canVal = canonical(oid2, val, ip.ip);
					mib_2.put(oid2, canVal);
				} else if (oid2Txt.startsWith("1.3.6.1.2.1.17.4.")) {
					// Switch data is collected only for targets that are not wireless APs and have
					// both low suppress bits clear.
					if ((!isWirelessAP) && (0 == (this.snmpSuppressCode & 3))) {
						needV1SwitchData = true;
					}
				}
			}
		}
	}

	/**
	 * Handles the V2/V3 probe response and sets up the V2 walk.
	 */
	void handleV2ProbeResponse(MibList resp) {
		// The first failure leaves state 1 so the same probe is resent; the second falls back to
		// V1 or steps the credential.
		if (resp == null) {
			if (++retryCount > 1) {
				retryCount = 0;
				if (legacyCommunity) {
					Log.log('3', "warning - reverting to V1 SNMP on " + ip
							+ " (no response to V2 probe)");
					state = 3;
				} else {
					hasSNMP = false;
					failOrStepCredential();
				}
				return;
			}
			return;
		}
		long snmpVer = ((MibInteger) resp.getValue().elementAt(0)).getValue();

		// A report PDU (168) is what a V3 agent sends instead of a response when it rejects the
		// credential.
		if (snmpVer == 3) {
			Object ml1Obj = resp.getValue().elementAt(3);
			if (ml1Obj instanceof MibList) {
				// need to parse this further
				MibList ml1 = (MibList) resp.getValue().elementAt(3);
				MibList ml2 = (MibList) ml1.getValue().elementAt(2);
				int respType = ml2.getType();

				if (respType == 168) { // report PDU

				Log.log('3',"V3 bad credential response "+ip);

				hasSNMP = false; 

				if (this.snmpNameFailCount < 3)
					this.snmpNameFailCount++;

				retryCount = 0;

				failOrStepCredential();
				return;
				}
			}
		}
		resp = V3Util.convertV3toV2(resp, v3data);

		MibList body = (MibList) resp.getValue().elementAt(2);
		long error = ((MibInteger) body.getValue().elementAt(1)).getValue();
		if (error != 0) {
			if (++retryCount > 1) {
				retryCount = 0;
				if (legacyCommunity) {
					Log.log('3', "warning - reverting to V1 SNMP on " + ip
							+ " (error response to V2 probe)");
					state = 3;
				} else {
					hasSNMP = false;
					failOrStepCredential();
				}
				return;
			}
			return;
		}

		currentOidList.clear();

		previousSNMP = true;
		retryCount = 0;
		// On success, state 2 starts the walk. The walk list is rebuilt with the address tables,
		// the forwarding table unless suppressed, and the port-to-ifIndex table, then extended
		// from the probe results below.
		state = 2;
		if (community.isEmpty()) {
			community = communityThisScan;
		}
		walkOidList.clear();
		walkOidList.add(new Oid("1.3.6.1.2.1.4.20.1.2"));
		walkOidList.add(new Oid("1.3.6.1.2.1.4.20.1.3"));
		if ((!isWirelessAP) && (0 == (this.snmpSuppressCode & 3))) {
			walkOidList.add(new Oid("1.3.6.1.2.1.17.4.3.1.2"));
		}
		walkOidList.add(new Oid("1.3.6.1.2.1.17.1.4.1.2"));
		// -----------------------------------------------------------------
		MibList data = (MibList) body.getValue().elementAt(3);
		boolean haveCiscoVlanList = false;
		for (int i = 0; i < data.getValue().size(); i++) {
			MibList binding = (MibList) data.getValue().elementAt(i);
			MibOID oid = (MibOID) binding.getValue().elementAt(0);
			MibItem val = binding.getValue().elementAt(1);
			Oid oid2 = new Oid(oid.getValue());
			String oid2Txt = oid2.toString();
			if (oid2Txt.equals("1.3.6.1.2.1.1.1.0")) {
				Object canVal = canonical(oid2, val, ip.ip);
				mib_2.put(oid2, canVal);
			} else if (oid2Txt.equals("1.3.6.1.2.1.1.5.0")) {
				Object canVal = canonical(oid2, val, ip.ip);

				mib_2.put(oid2, canVal);
			} else if (oid2Txt.equals("1.3.6.1.2.1.1.6.0")) {
				Object canVal = canonical(oid2, val, ip.ip);
				mib_2.put(oid2, canVal);
			} else if (oid2Txt.equals("1.3.6.1.2.1.4.1.0")) {
				Object canVal = canonical(oid2, val, ip.ip);
				mib_2.put(oid2, canVal);
			} else if (oid2Txt.startsWith("1.3.6.1.2.1.4.20.1.2.")) {
				needV1IPData = true;
			} else if (oid2Txt.equals("1.3.6.1.2.1.4.21.1.7.0.0.0.0")) {
				// default gateway request/response
				Object canVal = canonical(oid2, val, ip.ip);
				mib_2.put(oid2, canVal);
			} else if (oid2Txt.startsWith("1.3.6.1.2.1.4.22.1.2.")) {
				needV2ArpData = true; // ie we're a router
			} else if (oid2Txt.startsWith("1.3.6.1.2.1.17.4.")) {
				if ((!isWirelessAP) && (0 == (this.snmpSuppressCode & 3)))
				// add for bridge
				needV1SwitchData = true;
			} else if (oid2Txt.startsWith("1.3.6.1.2.1.17.7")) {
				if ((!isWirelessAP) && (0 == (this.snmpSuppressCode & 3)))
				// add for q-mib
				walkOidList.add(new Oid("1.3.6.1.2.1.17.7.1.2.2.1.2"));
			} else if (oid2Txt.startsWith("1.3.6.1.4.1.9.9.46.1.3.1.1.3.")) { // cisco
																				// switch

				if ((!isWirelessAP) && (0 == (this.snmpSuppressCode & 3))) {
					// add for non wireless and unsuppressed
					walkOidList.add(new Oid("1.3.6.1.4.1.9.9.46.1.3.1.1.3"));
					needCiscoData = true;
					needV1SwitchData = true;

				}
			}
		}
		// A forwarding value of 1, just stored from this probe, marks a router, whose ARP tables
		// are walked too.
		try {
			Integer routerInt = (Integer) mib_2.get(Oid.OID_4_1_0);
			if ((routerInt != null) && (routerInt.intValue() == 1)) {
				walkOidList.add(new Oid("1.3.6.1.2.1.4.22.1.4"));
				walkOidList.add(new Oid("1.3.6.1.2.1.4.22.1.2"));
			}
		} catch (Exception e) {
			Log.logTrace(e);
		}

		// Queued subtrees are cleared before the walk so rows the agent no longer has do not
		// survive; the walk refills them.
		preClearV2WalkMibData();
		isDaemonParent = false;
	}

	/*
	 * First part of V3 discovery: engine ID.
	 */
	void handleV3EngineIdResponse(MibList resp) {
		// Two missed replies mark V3 unusable on this target, so failOrStepCredential skips the
		// other V3 entries.
		if (null == resp) {
			if (++retryCount > 1) {
				retryCount = 0;
				v3KnownBad = true; // no V3 agent answered
				hasSNMP = false;
				failOrStepCredential();
				return;
			}
			return;
		}
		try {
			// Element 2 of the reply is the encoded security parameters; decoding gives the engine
			// ID, boots and time at positions 0, 1 and 2.
			MibItem authObj = resp.getValue().elementAt(2);
			MibOctetString authOs = (MibOctetString) authObj;
			MibItem authListObj = MibItem.decode(authOs.getValue(), 0);
			MibList authList = (MibList) authListObj;
			MibItem engineIdObj = authList.getValue().elementAt(0);
			MibOctetString engineIdOs = (MibOctetString) engineIdObj;
			v3data.engineID = engineIdOs.getValue();

			// Can we continue to v3EngineTime?
			if (communityThisScan.isEmpty()) {
				// System wide communities
				if (systemCommunity.equals("@")) {
					communityThisScan = getNextEnabledCredential();
				} else {
					communityThisScan = systemCommunity;
				}
			}

			HiveData.HiveDataEntry hivedata = MibQuery.getCredentials(communityThisScan);

			if (hivedata == null) {
				hasSNMP = false;
				failOrStepCredential();
				return;
			}

			legacyCommunity = hivedata.legacy;

			v3data.authType = hivedata.auth;
			v3data.privType = hivedata.priv;

			if (hivedata.auth == 1) {
				v3data.localizedAuth = Secure.localizeMD5(hivedata.authPass.getBytes(), v3data.engineID);
			} else if (hivedata.auth == 2) {
				v3data.localizedAuth = Secure.localizeSHA(hivedata.authPass.getBytes(), v3data.engineID);
			} else {
				v3data.localizedAuth = null;
			}

			// As in state 0, the privacy key is localized with the auth hash; without auth there
			// is no privacy key.
			if (hivedata.priv > 0) {
				if (hivedata.auth == 1) {
					v3data.localizedPriv =
						Secure.localizeMD5(hivedata.privPass.getBytes(), v3data.engineID);
				} else if (hivedata.auth == 2) {
					v3data.localizedPriv =
						Secure.localizeSHA(hivedata.privPass.getBytes(), v3data.engineID);
				} else {
					v3data.localizedPriv = null;
				}
			} else {
				v3data.localizedPriv = null;
			}

			long engineboots = ((MibInteger) authList.getValue().elementAt(1)).getValue();
			long enginetime = ((MibInteger) authList.getValue().elementAt(2)).getValue();

			// Example: an agent time of 5,000 s read at local time 1,000,000 s stores an offset of
			// -995,000; adding it to the clock later estimates the agent's time.
			if (0 != engineboots && 0 != enginetime) {
				v3data.engineBoots = engineboots;
				// offset between agent engine time and local clock
				v3data.enginetimeOffset = enginetime - (System.currentTimeMillis() / 1000);
			}

			// An empty engine ID falls through to the credential failure below.
			if (v3data.engineID.length > 0) {
				state = 6;
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		hasSNMP = false;
		failOrStepCredential();
	}

/**
 * second part of V3 discovery: engine boots and time
 */
	void handleV3EngineTimeResponse(MibList resp) {
		if (null == resp) {
			if (++retryCount > 1) {
				retryCount = 0;
				hasSNMP = false;
				failOrStepCredential();
				return;
			}
			return;
		}
		try {
			MibItem authObj = resp.getValue().elementAt(2);
			MibOctetString authOs = (MibOctetString) authObj;
			MibItem authListObj = MibItem.decode(authOs.getValue(), 0);
			MibList authList = (MibList) authListObj;
			MibItem engineIdObj = authList.getValue().elementAt(0);
			MibOctetString engineIdOs = (MibOctetString) engineIdObj;
			v3data.engineID = engineIdOs.getValue();
			long engineboots = ((MibInteger) authList.getValue().elementAt(1)).getValue();
			long enginetime = ((MibInteger) authList.getValue().elementAt(2)).getValue();
			// Non-zero boots means the authenticated probe was answered; the time is refreshed,
			// and the V2-style probe follows in state 1 with v3Found set.
			if (0 != engineboots) {
				v3data.engineBoots = engineboots;
				v3data.enginetimeOffset = enginetime - (System.currentTimeMillis() / 1000);
				// V3 is usable on this target
				v3Found = true; 
				state = 1;
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		hasSNMP = false;
		failOrStepCredential();
	}


	/*
	 * clears the subtrees that are about to be walked
	 */
	void preClearV2WalkMibData() {
		for (Oid oid : walkOidList) {
			mib_2.clearSubTree(new Oid(oid.asLongArray()));
		}
	}

	/**
	 * Converts a returned MIB value into the form stored in the MIB,
	 * or null if it is not usable.
	 */
	static Object canonical(Oid oid, MibItem val, Ip thisIp) {
		if ((val instanceof MibNoSuchObject)
				|| (val instanceof MibNoSuchInstance)
				|| (val instanceof MibEndOfMibView)) {
			return (null);
		}
		int oidLen = oid.getLength();

		String oidTxt = oid.toString();

		// Dispatches by OID length first and then by prefix; anything unmatched is logged and
		// yields null, which callers treat as a removal.
		switch (oidLen) {
			case 9:
				switch (oidTxt) {
					case "1.3.6.1.2.1.1.1.0":
						if (val instanceof MibOctetString) {
							String s = ((MibOctetString) val).toString(true);

							// remove surrounding quote chars
							if (s.startsWith("\"")) {
								// Example: "\"core-1\"" becomes core-1; the last character is
								// dropped on the assumption that it is the closing quote.
								s = s.substring(1, s.length() - 1);
							}

							// The description is capped at 255 characters.
							if (s.length() > 255) s = s.substring(0, 255);
							return s;
						}
						break;
					case "1.3.6.1.2.1.1.5.0":
						if (val instanceof MibOctetString) {
							String s = ((MibOctetString) val).toString();
							if (s.startsWith("\"")) {
								s = s.substring(1, s.length() - 1);
							}
							return s;
						}

						break;
					case "1.3.6.1.2.1.1.6.0":
						if (val instanceof MibOctetString) {
							String s = ((MibOctetString) val).toString();
							if (s.startsWith("\"")) {
								s = s.substring(1, s.length() - 1);
							}
							return s;
						}
						break;
					case "1.3.6.1.2.1.4.1.0":
						if (val instanceof MibInteger) {
							return (int) ((MibInteger) val).getValue();
						}
						break;
				}
				break;
			case 11:
				if (oidTxt.startsWith("1.3.6.1.2.1.2.2.1.6.")) {
					try {
						// An octet string that Mac cannot take yields null instead of an
						// exception.
						return (new Mac(((MibOctetString) val).getValue()));
					} catch (Exception e) {
						return (null);
					}
				}
				break;
			case 12:
				if (oidTxt.startsWith("1.3.6.1.2.1.17.1.4.1.2.")) {
					if (val instanceof MibInteger) {
						return (int) ((MibInteger) val).getValue();
					}
				}
				break;
			case 14:
				if (oidTxt.startsWith("1.3.6.1.2.1.4.20.1.2.")) {
					if (val instanceof MibInteger) {
						return (int) ((MibInteger) val).getValue();
					}
				} else if (oidTxt.startsWith("1.3.6.1.2.1.4.20.1.3.")) {
					if (val instanceof MibIpAddress) {
						return (new Ip(((MibIpAddress) val).toString()));
					}
				} else if (oidTxt.equals("1.3.6.1.2.1.4.21.1.7.0.0.0.0")) {
					// default gateway request/response
					if (val instanceof MibIpAddress) {
						return (new Ip(((MibIpAddress) val).toString()));
					}
				}
				break;
			case 15:
				if (oidTxt.startsWith("1.3.6.1.2.1.4.22.1.2.")) {
					try {
						return (new Mac(((MibOctetString) val).getValue()));
					} catch (Exception e) {
						return (null);
					}
				} else if (oidTxt.startsWith("1.3.6.1.2.1.4.22.1.4.")) {
					if (val instanceof MibInteger) {
						return (int) ((MibInteger) val).getValue();
					}
				}
				break;
			case 16:
				if (oidTxt.startsWith("1.3.6.1.4.1.9.9.46.1.3.1.1.3.1.")) {
					if (val instanceof MibInteger) {
						return (int) ((MibInteger) val).getValue();
					}
				}
				break;
			case 17:
				if (oidTxt.startsWith("1.3.6.1.2.1.17.4.3.1.2.")) {
					if (val instanceof MibInteger) {
						return (int) ((MibInteger) val).getValue();
					}
				}
				break;
			case 20:
				if (oidTxt.startsWith("1.3.6.1.2.1.17.7.1.2.2.1.2.")) {
					if (val instanceof MibInteger) {
						return (new Integer((int) ((MibInteger) val).getValue()));
					}
				}
				break;
		}
		Log.log("warning - unusual OID type returned by " + thisIp + " : " + oid + " = " + val.getTypeString());
		return (null);
	}

	static boolean expectMac(Oid oid) {
		String oidTxt = oid.toString();
		// these tables hold MAC values
		if (oidTxt.startsWith("1.3.6.1.2.1.2.2.1.6.") // ifix:mac
				|| oidTxt.startsWith("1.3.6.1.2.1.4.22.1.2.")) // ifix*oid:mac
		{
			return (true);
		}

		return (false);
	}

	/**
	 * Replacing the set forces the next V1 pass to recompute its needed OIDs.
	 */
	public void updateInterestingMacs(Collection<Mac> macs) {
		interestingMacs.clear();
		interestingMacs.addAll(macs);

		// 1.3.6.1.2.1.17.4.3.1.2 mac+ group
		needWalk = true;
	}

	public void updateInterestingIps(Set<IpG> ips) {
		interestingIps = ips;
	}

	/**
	 * Applies only to targets that answered before. From the V2 walk state it restarts at
	 * credential selection and forgets which OIDs were fetched; from the V1 walk state it rebuilds
	 * the probe list and re-probes V1. Other states keep their position.
	 */
	public void scheduleFullRefresh() {
		targetSnmpScanComplete = false; /* ensure doing next cycle */
		newOidToReport = false; /* ensure it does not report anything this cycle */
		if (previousSNMP && ((state == 2) || (state == 102))) {
			state = 0;
			systemCommunityIndex = 0; // restart credential rotation
			v1OidKnownSet.clear();
			v1OidTriedSet.clear();
		} else
		if (previousSNMP && ((state == 4) || (state == 104))) {
			initProbeData();
			state = 3; // for V1
			v1OidKnownSet.clear();
		}
	}

	/**
	 * Removes forwarding-table rows by key range, from the table's own OID up to the next column's
	 * OID.
	 */
	public void resetSwitchPortData() {
		Oid startOid = Oid.OID_17_4_3_1_2;
		Oid endOid = Oid.OID_17_4_3_1_3;
		mib_2.removeKeyRange(startOid, endOid);
	}

	@Override
	public String toString() {
		return (ip.toString());
	}

	public void clearRecentLocationMap() {
		recentLocationMap = new HashMap<>();
	}

	public Map<Mac, Integer> getRecentLocationMap() {
		return (recentLocationMap);
	}

	/**
	 * Only 17-part keys, the prefix plus six MAC bytes, are recorded; Q-bridge rows have another
	 * prefix and are ignored.
	 */
	void recordLocation(Oid oid, Object canVal) {
		if (oid.toString().startsWith("1.3.6.1.2.1.17.4.3.1.2.")
				&& canVal instanceof Integer) {
			if (oid.getLength() == 17) {
				Mac mac = new Mac(oid.getSlice(11, 6));
				int port = ((Integer) canVal).intValue();
				recentLocationMap.put(mac, new Integer(port));
			}
		}
	}

	/**
	 * Forgets the forwarding rows so stale port locations are not used; this applies only to
	 * targets that have answered SNMP.
	 */
	public void invalidateTopoData() {
		if (previousSNMP) {
			long[] bridgeOid = { 1, 3, 6, 1, 2, 1, 17, 4, 3, 1, 2 };
			mib_2.clearSubTree(new Oid(bridgeOid));
		}
	}

	/**
	 * Fills the MIB from ping-daemon interface and ARP records instead of SNMP, keeping only
	 * records in this target's net group. Interface tables are cleared only when interface records
	 * arrive, so an empty list keeps the old rows. The forwarding flag is set to 1 so the target
	 * is treated as a router, and the result is copied to stableMib at once.
	 */
	public void handleDaemonData(List<PingDaemonArpRecord> arpList,
			List<PingDaemonIfRecord> ifList) {
		if (!ifList.isEmpty()) { // prevent this block when there is no ifdata
			mib_2.clearSubTree(new Oid("1.3.6.1.2.1.2.2.1.6"));
			mib_2.clearSubTree(new Oid("1.3.6.1.2.1.4.20.1.2")); // ip:ifix
			mib_2.clearSubTree(new Oid("1.3.6.1.2.1.4.20.1.3")); // ip:mask
		}
		Oid oid;
		for (PingDaemonIfRecord ifRec : ifList) {
			if (ifRec.ip.netGrp == ip.netGrp) {
				oid = new Oid("1.3.6.1.2.1.2.2.1.6." + ifRec.ifix);
				mib_2.put(oid, ifRec.mac);
				oid = new Oid("1.3.6.1.2.1.4.20.1.2." + ifRec.ip); // ip:ifix
				mib_2.put(oid, new Integer(ifRec.ifix));
				oid = new Oid("1.3.6.1.2.1.4.20.1.3." + ifRec.ip); // ip:mask
				mib_2.put(oid, ifRec.netmask);
			}
		}

		for (PingDaemonArpRecord arpRec : arpList) {
			if (arpRec.ip.netGrp == ip.netGrp) {
				oid = new Oid("1.3.6.1.2.1.4.22.1.2." + arpRec.ifix + "." + arpRec.ip.ip);
				mib_2.put(oid, arpRec.mac);
				// Recorded so pruneDaemonArpData can drop ARP rows the daemon no longer reports.
				currentDaemonArpOidSet.add(oid);
				oid = new Oid("1.3.6.1.2.1.4.22.1.4." + arpRec.ifix + "." + arpRec.ip.ip);
				mib_2.put(oid, new Integer(3));
				currentDaemonArpOidSet.add(oid);
			}
		}

		oid = Oid.OID_4_1_0;
		mib_2.put(oid, new Integer(1)); // fake us as a router
		oid = Oid.OID_SCORPION_1_0;
		mib_2.put(oid, new Integer(0));
		isDaemonParent = true;

		stableMib = new Mib(mib_2);
	}

	/**
	 * Debug text listing the packet type and each OID in its variable-binding list.
	 */
	String explainPkt(MibPkt pkt) {
		StringBuffer sb = new StringBuffer();
		sb.append("packet type " + pkt.getType() + "\n");
		MibList b = (MibList) pkt.getValue().elementAt(2);
		MibList c = (MibList) b.getValue().elementAt(3);
		int n = c.getValue().size();
		for (int i = 0; i < n; i++) {
			MibList d = (MibList) c.getValue().elementAt(i);
			MibItem oid = d.getValue().elementAt(0);
			sb.append("oid = " + oid + "\n");
		}
		return (sb.toString());
	}

	public void setPinging(boolean pinging) {
		// On a change from false to true, zeroing failTime puts the end of the wait in the past,
		// so a target waiting in state 200 re-probes on its next call.
		if (pinging && !this.pinging) {
			failTime = 0; // in case state is 200, re-probe at once
		}
		this.pinging = pinging;
		pingingStill = pinging;
	}

	public boolean isPinging() {
		return (pingingStill);
	}

	/**
	 * Returns the target's address plus, for routers (forwarding value 1), the addresses indexing
	 * its IP address table, skipping 0.x.x.x and 127.x.x.x; 14-part keys carry the address at
	 * parts 10 to 13.
	 */
	public Set<Ip> listAllIpsThisTarget() {
		Set<Ip> ipSet = new HashSet<>();
		ipSet.add(ip.ip);

		if (this.mib_2 != null) {
			// for routers, add the interface addresses as aliases
			Object routingObj = mib_2.get(Oid.OID_4_1_0);

			if (routingObj instanceof Integer && ((Integer) routingObj).intValue() == 1) {
				TreeMap<Oid,Object> map = mib_2.subTree(Oid.OID_4_20_1_2);
				for (Oid oid : map.keySet()) {
					if (oid.getLength() == 14) {
						long octet1 = oid.getPart(10);
						if (octet1 != 0 && octet1 != 127) { // skip 0.x.x.x and loopback
							Ip aliasIp = new Ip(oid.getSlice(10,4));
							ipSet.add(aliasIp);
						}
					}
				}
			}
		}
		return (ipSet);
	}

	public void setSystemCommunity(String comm) {
		systemCommunity = comm;
	}

	/*
	 * removes ARP entries not reported by the ping daemon
	 */
	public void pruneDaemonArpData() {
		// Collects both ARP columns, then removes every row not written from daemon records.
		Set<Oid> orphanDaemonOidSet = 
			new HashSet<> (mib_2.subTree(new Oid ("1.3.6.1.2.1.4.22.1.2")).keySet());
		orphanDaemonOidSet.addAll(mib_2.subTree(new Oid("1.3.6.1.2.1.4.22.1.4")).keySet());
		orphanDaemonOidSet.removeAll(this.currentDaemonArpOidSet);
		for (Oid oid: orphanDaemonOidSet) {
			this.mib_2.remove(oid);
		}
	}
}
