/*
 * Runs repeated passes that discover devices in the database's scan ranges by ping, poll the ones
 * that answer over SNMP, and feed the results into per-network topologies and the intravue
 * database model. The caller's expected order each cycle is stimulus(), which rebuilds the ping
 * list and sends pings, SNMP, ARP and NetBIOS requests; then preAnalysis(), which handles queued
 * responses and sends follow-ups; then analysis(), which promotes answering addresses to
 * knownTargets, times out what is still outstanding, recalculates topologies and writes results to
 * the model. unknownTargets, knownTargets, xid2Target and net2TopoDbLink are the state these steps
 * share. processModificationsTable() applies queued admin commands, and flushToSQL() exports the
 * model.
 */
package elrovex;

import IvUtil.DatabaseConnection;
import IvUtil.Ip;
import IvUtil.IpG;
import IvUtil.Log;
import IvUtil.Mac;
import IvUtil.Mib;
import IvUtil.Oid;
import IvUtil.Predispose;
import IvUtil.SwitchPortXlator;

import Util.IvserverProperties;

import database.Intravue;
import database.TopologyDatabaseLink;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import topology.Topology;

public class Scanner {
	/**
	 * Set by makePingList: true only when the job table has no tpl=1 rows; stimulus() and
	 * analysis() return at once while it is false.
	 */
	boolean runNewScanner = false;
	/**
	 * Paired with runStateReported so makePingList logs the run state on the first pass and again
	 * only when it flips.
	 */
	boolean reportedRunNewScannerState = false;
	boolean runStateReported = false;
	/**
	 * Copy of the last scan range pairs, compared pair by pair in query order to decide whether
	 * the ping list must be rebuilt.
	 */
	ArrayList<IpG[]> scanRangeCache = new ArrayList<IpG[]>();
	/** comms manager */
	ScannerPollTaskComms pollTaskComms;
	boolean logSql;
	/** the pinglist */
	List<IpG> unknownTargets = new ArrayList<IpG>();
	/**
	 * Addresses pinged by the latest stimulus(); analysis() drains it and checks each one against
	 * the ping replies.
	 */
	ArrayList<IpG> targetsThisScan = new ArrayList<IpG>();
	/**
	 * Every address of every scan range, refilled only on a rebuild; each target receives it as
	 * its interesting IP set on a forced refresh.
	 */
	Set<IpG> allTargets = new HashSet<IpG>(); //list of all ips which are in the scan ranges
	/**
	 * Devices that answered a ping or were restored from stored MIB data, keyed by address; each
	 * one is SNMP polled and fed to the topologies of its network group.
	 */
	HashMap<IpG, SNMPTarget> knownTargets = new HashMap<IpG, SNMPTarget>();
	/** next xid number to allocate for SNMP requests we send going out */
	int xid = 0;
	/**
	 * Outstanding SNMP requests by xid. stimulus() stops submitting once its size reaches the SNMP
	 * quota, and analysis() empties it by passing null responses to any request still waiting.
	 */
	Hashtable<Integer, SNMPTarget> xid2Target = new Hashtable<Integer, SNMPTarget>();
	/**
	 * One link per network id, rebuilt by initTopoList; links of the same network group share scan
	 * ranges and ARP data.
	 */
	Hashtable<Integer, TopologyDatabaseLink> net2TopoDbLink = new Hashtable<Integer, TopologyDatabaseLink>();
	/** holds wholesale database info */
	Intravue intravue;
	/** incremented when scan pass completes without finding work -
	 * used to rate limit the refresh data requests */
	int snmpRefreshDelayCount = 0;
	/** incremented after big snmp cycle */
	int passCountWithoutTopoChange = 0;
	
	/**
	 * Cleared at the start of each stimulus() result phase and set only on an idle pass, so
	 * updateIntravue runs in the following analysis() only after a pass that found no work.
	 */
	boolean snmpScanComplete = false;
	boolean haveImportedKnownDevices = false;
	Set<IpG> transientDownIpSet = new HashSet<IpG>();
	/** targets which had no further SNMP request to submit */
	Set<IpG> exhaustedTargetSet = new HashSet<IpG>();
	/** switches whose port data is to be reset */
	Set<IpG> switchesToReset = new HashSet<IpG>();
	/**
	 * When true, updateTopologiesWithKnownDevices skips topology calculation and database updates
	 * for every network.
	 */
	boolean licenseCountExceeded = false;
	/**
	 * Addresses awaiting daemon ARP requests; stimulus() sends at most 50 per pass and keeps the
	 * rest for later passes.
	 */
	List<IpG> targetIpList = new ArrayList<IpG>();
	/**
	 * Addresses awaiting NetBIOS name requests; these are sent only on passes with no other work.
	 */
	List<IpG> netbiosIpList = new ArrayList<IpG>();
	ScannerMacMasker macMasker = new ScannerMacMasker();
	/**
	 * Set on each forced refresh so the next stimulus() recomputes alias addresses before
	 * submitting SNMP work.
	 */
	boolean needToCalculateDuplicateKnownTargets = true;
	/**
	 * Alias address to primary address, and its reverse as lists; both are rebuilt together by
	 * calculateDuplicateKnownTargets.
	 */
	Map<IpG, IpG> aliasIp2Ip = new HashMap<IpG, IpG>();
	Map<IpG, List<IpG>> ip2AliasIpList = new HashMap<IpG, List<IpG>>();
	/**
	 * NetBIOS requests sent this pass; analysis() reads replies only for these addresses.
	 */
	Set<IpG> netbiosSetThisScan = new HashSet<IpG>();
	/**
	 * Targets that own daemon interface records, from the latest analysis() that had any; a forced
	 * refresh prunes their ARP data.
	 */
	List<SNMPTarget> daemonTargetList = new ArrayList<SNMPTarget>();
	/**
	 * Timer(true) runs its thread as a daemon, so a pending notification does not keep the JVM
	 * alive.
	 */
	Timer notificationTimer = new Timer(true);

	/**
	 * Properties are copied into system properties before initTopoList, so any override files they
	 * name are loaded before the topologies are built.
	 */
	public Scanner(boolean logSql, String pingDaemonHost, String scannerVersion, boolean restartOnly) {
		pollTaskComms = new ScannerPollTaskComms(pingDaemonHost);
		this.logSql = logSql;
		intravue = new Intravue();
		refreshProperties();
		initTopoList();
		notifyWebapps();
	}
	/**
	 * used to inform the local webapp that data may have changed
	 */
	void notifyWebapps() {
		// The notification is queued with zero delay and runs once on the timer thread, so the
		// constructor does not wait on HTTP.
		notificationTimer.schedule(new TimerTask() {
			void notify(String urlTxt) {
				try {
					// Connect and read each time out after one second, and every exception is
					// swallowed, so a missing webapp only costs the timer thread a short wait.
					URL url = new URL("http://127.0.0.1:8765" + urlTxt);
					URLConnection conn = url.openConnection();
					conn.setConnectTimeout(1000);
					conn.setReadTimeout(1000);
					conn.connect();
					// The request goes out only when the response is asked for; reading it to its
					// end and closing the stream releases the connection.
					try (InputStream in = conn.getInputStream()) {
						in.readAllBytes();
					}
				} catch (Exception e) {
				}
			}
			public void run() {
				Log.log("debug: notifyWebapps()");
				notify("/cipscan/notify.jsp");
			}}, 0);
	}
	/**
	 * shut down the poll task comms
	 */
	public void shutdown() {
		// After this call pollTaskComms is null, so stimulus, preAnalysis and analysis must not be
		// called again.
		pollTaskComms.shutdown();
		pollTaskComms = null;
	}
	/**
	 * send init message to event log to indicate identification of scanner to user
	 * @param scannerVersion
	 */
	public void writeScannerIdentToEventLog(String scannerVersion) {
		intravue.addEventLogEntry(Integer.valueOf(1), 0, "Scanner version (" + scannerVersion + ")");
		// These warnings appear only when the properties are set, for example through
		// elrovex.properties as copied by refreshProperties.
		if (System.getProperty("reset.command") != null) {
			intravue.addEventLogEntry(Integer.valueOf(1), 0, "warning - using reset.command=" + System.getProperty("reset.command"));
		}
		if (System.getProperty("force.cisco.vlans") != null) {
			intravue.addEventLogEntry(Integer.valueOf(1), 0, "warning - using force.cisco.vlans=" + System.getProperty("force.cisco.vlans"));
		}
	}
	/**
	 * Copies elrovex.properties into system properties so the Integer.getInteger and
	 * System.getProperty reads elsewhere pick up the file. This runs on every stimulus, so edits
	 * take effect on the next pass. Without a file, the existing values and code defaults stay.
	 */
	void refreshProperties() {
		try {
			Properties props = IvserverProperties.asProperties();
			for (String k: props.stringPropertyNames()) {
				System.setProperty(k, props.getProperty(k));
			}
		} catch (Exception e) {
			Log.log('3', "warning - no elrovex.properties file found - using defaults");
		}
		// With debug.var unset, Log.debugVar becomes an empty string rather than null.
		String debugVar = System.getProperty("debug.var");
		if (debugVar == null) {
			debugVar = "";
		}
		
		Log.debugVar = debugVar;
    	
		// The trunk file is reloaded on every refresh, but the event log entry appears only when
		// its name differs from reported.trunk.file, so each file name is announced once per
		// process.
		String trunkFile = System.getProperty("scanner.trunk.data.file");
		if (trunkFile != null) {
			SwitchPortXlator.loadFromFile(trunkFile);
			if (SwitchPortXlator.hasOverrides()) {
				String reportedTrunkFile = System.getProperty("reported.trunk.file");
				if (!trunkFile.equals(reportedTrunkFile)) {
					System.setProperty("reported.trunk.file", trunkFile);
					intravue.addEventLogEntry(0, 0, "using port overrides from " + trunkFile);
				}
			}
		}
		
		// A relative name, so it resolves against the process working directory; it is reloaded
		// and announced once, like the trunk file.
		String predispFile = "predispose.txt";
		Predispose.loadFromFile(predispFile);
		if (Predispose.hasOverrides()) {
			String reportedPredispFile = System.getProperty("reported.predisp.file");
			if (!predispFile.equals(reportedPredispFile)) {
				System.setProperty("reported.predisp.file", predispFile);
				intravue.addEventLogEntry(0, 0, "using predisp overrides from " + predispFile);
			}
		}
	}
	/**
	 * Initialize a topology object for each distinct network being scanned
	 */
	void initTopoList() {
		// The model is imported only when the zzmarker table exists and has a row. Otherwise, or
		// with no connection, the method returns before net2TopoDbLink is cleared, so the previous
		// topologies stay in use; an SQLException is logged and the rebuild goes on from the
		// model's current contents.
		try {
			
			Connection con = DatabaseConnection.getOpenConnection();
			if (con == null) return;
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery("show tables like 'zzmarker'");
			boolean abort = true;
			if (rs.next()) {
				rs = stmt.executeQuery("select * from zzmarker");
				if (rs.next()) {
					abort = false;
				}
			}
			if (abort) {
				stmt.close();
				return;
			}
			intravue.importFromSQL(stmt);
			intravue.removeDevicesWithoutNetwork();
			stmt.close();
		} catch (SQLException sqle) {
			Log.logTrace(sqle);
		}
		
		// One Topology per network id. Ranges are tagged with the network's group, and each
		// topology then receives the ranges of every network in its group; if networks 3 and 4 are
		// both in group 1, each of their topologies sees both networks' ranges.
		net2TopoDbLink.clear();
		List<List<IpG>> overallScanrangeList = new ArrayList<List<IpG>>();
		for (Integer networkInt : intravue.network.networkidIdx.keySet()) {
			Topology topology = new Topology();
			int networkGrp = intravue.findNetGroupFromNet(networkInt);
			topology.setNetworkGroup(networkGrp);
			TopologyDatabaseLink topologyDatabaseLink = 
				new TopologyDatabaseLink(topology, intravue, networkInt, networkGrp);
			net2TopoDbLink.put(networkInt, topologyDatabaseLink);
			topologyDatabaseLink.getRanges();
			List<List<Ip>> topoScanrangeList = topologyDatabaseLink.topology.getLocalScanrangeList();
			for (List<Ip> thisSR : topoScanrangeList) {
				List<IpG> thisSRAsIpg = new ArrayList<IpG>();
				// Each local range is a two-element list with its start at index 0 and its end at
				// index 1.
				thisSRAsIpg.add(IpG.createIpG(thisSR.get(0), topologyDatabaseLink.networkGroup));
				thisSRAsIpg.add(IpG.createIpG(thisSR.get(1), topologyDatabaseLink.networkGroup));
				overallScanrangeList.add(thisSRAsIpg);
			}
		}
		// Every range is expanded to single addresses, so the set's size grows with the total
		// width of all ranges.
		Set<IpG> overallScanrangeIpSet = scanrangeListAsSet(overallScanrangeList);
		for (TopologyDatabaseLink topologyDatabaseLink : net2TopoDbLink.values()) {
			int netGroup = topologyDatabaseLink.networkGroup;
			List<List<Ip>> scanrangeListThisNetGroup = 
				filterScanListByNetGroup(overallScanrangeList, netGroup);
			Set<Ip> scanrangeSetThisNetGroup = 
				filterScanSetByNetGroup(overallScanrangeIpSet, netGroup);
			topologyDatabaseLink.topology.setOverallScanrangeList(scanrangeListThisNetGroup);
			topologyDatabaseLink.topology.setOverallScanrangeIpSet(scanrangeSetThisNetGroup);
		}
	}
	/**
	 * A range is assigned to a group by the group of its start address alone.
	 */
	List<List<Ip>> filterScanListByNetGroup(List<List<IpG>> inList, int netGroup) {
		List<List<Ip>> outList = new ArrayList<List<Ip>>();
		for (List<IpG> range : inList) {
			if (range.get(0).netGrp == netGroup) {
				List<Ip> r = new ArrayList<Ip>();
				r.add(range.get(0).ip);
				r.add(range.get(1).ip);
				outList.add(r);
			}
		}
		return outList;
	}
	Set<Ip> filterScanSetByNetGroup(Set<IpG> inSet, int netGroup) {
		Set<Ip> outSet = new HashSet<Ip>();
		for (IpG ipg : inSet) {
			if (ipg.netGrp == netGroup) {
				outSet.add(ipg.ip);
			}
		}
		return outSet;
	}
	Set<IpG> scanrangeListAsSet(List<List<IpG>> scanrangeList) {
		Set<IpG> set = new HashSet<IpG>();
		for (List<IpG> scanrange : scanrangeList) {
			List<IpG> singleRangeList = scanrangeAsList(scanrange);
			set.addAll(singleRangeList);
		}
		return set;
	}
	List<IpG> scanrangeAsList(List<IpG> range) {
		List<IpG> list = new ArrayList<IpG>();
		IpG ip = range.get(0);
		IpG endIp = range.get(1);
		while (ip.compareTo(endIp) <= 0) {
			list.add(ip);
			ip = ip.nextHigher();
		}
		return list;
	}
	
	/**
	 * Rebuilds the ping list only when the scan ranges changed or addresses were forgotten, and
	 * decides whether the new scanner runs at all.
	 */
	void makePingList() {
		ArrayList<IpG[]> newScanRangeList = new ArrayList<IpG[]>();
		try {
			String sql = "SELECT count(*) from job where tpl=1";
			Connection con = DatabaseConnection.getOpenConnection();
			if (con == null) return;
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			// A job count of zero or less enables scanning and loads the ranges sorted by start
			// and end. Any other count, or no count row, disables scanning and leaves the new
			// range list empty. With no connection the method returns before any of the comparison
			// below.
			if (rs.next() && rs.getInt(1) <= 0) {
				runNewScanner = true;
				sql = "SELECT ipaddressfrom,ipaddressto,n.netgroup from scanrange as s, network as n where "
						+ "s.NetworkId=n.NetworkId order BY ipaddressfrom, ipaddressto";
				rs = stmt.executeQuery(sql);
				while( rs.next() ){
					String f = rs.getString(1);
					String t = rs.getString(2);
					int netGroup = rs.getInt(3);
					IpG ip = IpG.createIpG(f, netGroup);
					IpG ipEnd = IpG.createIpG(t, netGroup);
					IpG[] ipRange = new IpG[2];
					ipRange[0] = ip;
					ipRange[1] = ipEnd;
					newScanRangeList.add(ipRange);
				}
			} else {
				Log.log(
				"detected database which has run IntravueScanner - new scanner functionality suppressed");
				runNewScanner = false;
			}
			stmt.close();
		} catch(Exception e) {
			Log.logTrace(e);
		}
		// A rebuild is skipped only when the new list has the same size as the cache and every
		// pair matches at the same index; the SQL ordering keeps an unchanged table in the same
		// order.
		boolean rebuild = true;
		if (newScanRangeList.size() == scanRangeCache.size()) {
			rebuild = false;
			for (int i=0;i<newScanRangeList.size();i++) {
				IpG[] a = newScanRangeList.get(i);
				IpG[] b = scanRangeCache.get(i);
				if (!a[0].equals(b[0]) || !a[1].equals(b[1])) {
					Log.log('3', "trace: scanRangeCache differs at index " + i);
					rebuild = true;
					break;
				}
			}
		}
		// Forgotten addresses leave knownTargets and force a rebuild. The rebuild then clears
		// unknownTargets and refills it from the ranges, so such an address is pinged again only
		// if a range still covers it.
		if (!intravue.ipsToForget.isEmpty()) {
			for (IpG ip : intravue.ipsToForget) {
				knownTargets.remove(ip);
				unknownTargets.add(ip);
			}
			rebuild = true;
			intravue.ipsToForget.clear();
		}
		if (rebuild) {
			// Topologies are rebuilt before the ping list so they use the new ranges. After the
			// list is rebuilt, reincarnateKnownDevices drops stored devices from it, and the
			// topologies get one update with scannerJustReset true.
			initTopoList(); //scan ranges or targets have changed so topologies need updating
			unknownTargets.clear();
			allTargets.clear();
			Log.log('3', "trace: makePingList(): unknownTargets new");
			scanRangeCache = new ArrayList<IpG[]>();
			for (int i=0;i<newScanRangeList.size();i++) {
				IpG[] a = newScanRangeList.get(i);
				IpG ip = a[0];
				IpG ipEnd = a[1];
				IpG[] b = new IpG[2];
				b[0] = a[0];
				b[1] = a[1];
				scanRangeCache.add(b);
				unknownTargets.add(ip);
				allTargets.add(ip);
				Log.log('3', "trace: makePingList(): unknownTargets.add " + ip);
				while (ip.compareTo(ipEnd) < 0) {
					ip = ip.nextHigher();
					unknownTargets.add(ip);
					allTargets.add(ip);
					Log.log('3', "trace: makePingList(): unknownTargets.add " + ip);
				}
			}
			reincarnateKnownDevices();
			updateTopologiesWithKnownDevices(true);
		}
		// Logs on the first call and again whenever runNewScanner changes from the last reported
		// value.
		if (!runStateReported || (runNewScanner != reportedRunNewScannerState)) {
			if (runNewScanner) {
				Log.log('2', "running new scanner");
			} else {
				Log.log("suppressing scanner because database not ready");
			}
			reportedRunNewScannerState = runNewScanner;
			runStateReported = true;
		}
	}
	/**
	 * called when a scanrange update has been detected -
	 * any device which was previously scanned should
	 * not be scanned again.
	 */
	void reincarnateKnownDevices() {
		// At this point unknownTargets holds every address of the freshly rebuilt ranges, so it
		// serves as the in-range test; the method relies on being called right after that rebuild.
		Set<IpG> scanRangeSet = new HashSet<IpG>(unknownTargets);
		List<IpG> pruneList = new ArrayList<IpG>();
		// Out-of-range addresses are collected first and removed afterwards, because removing from
		// the map during iteration would throw ConcurrentModificationException.
		for (SNMPTarget target : knownTargets.values()) {
			if (!scanRangeSet.contains(target.ip)) {
				Log.log("removing known target " + target.ip + " from scan because no longer in scan range");
				pruneList.add(target.ip);
			}
		}
		knownTargets.keySet().removeAll(pruneList);
		IntravueSNMP intravueSNMP = new IntravueSNMP(intravue);
		intravueSNMP.loadTargets();
		List<IpG> removeList = new ArrayList<IpG>();
		Set<IpG> lostSNMPSet = new HashSet<IpG>(intravue.getCurrentLostSnmpIps());
		Set<IpG> foundSNMPSet = new HashSet<IpG>(intravue.getCurrentFoundSnmpIps());
		// A stored MIB is restored when the device's own address, or any address in its MIB
		// address table, falls in a scan range under the device's network group.
		for (IpG ip : intravueSNMP.ip2Mib.keySet()) {
			Mib mib = intravueSNMP.ip2Mib.get(ip);
			List<Ip> aliasList = findIpListFromMib(mib);
			aliasList.add(0, ip.ip);
			boolean foundIp = false;
			for (Ip aliasIp : aliasList) {
				int netGroup = ip.netGrp;
				if (scanRangeSet.contains(IpG.createIpG(aliasIp, netGroup))) {
					foundIp = true;
					break;
				}
			}
			if (foundIp) {
				Log.log('3', "reincarnating device " + ip);
				String community = intravue.getCommunityForIp(ip);
				SNMPTarget target = new SNMPTarget(ip, community);
				target.pingingStill = false;
				target.setSystemCommunity(intravue.properties.getSystemCommunity());
				int snmpSuppressCode = intravue.getSnmpSuppressCodeForIp(ip);
				target.setSnmpSuppressCode(snmpSuppressCode);
				target.mib_2 = new Mib(mib);
				// Devices that appear in neither the current found-SNMP nor the lost-SNMP set, or
				// whose suppress code has bit 1 set, are restored without SNMP (state 200). Found
				// devices get hasSNMP with state 0. Lost devices keep previousSNMP but have
				// hasSNMP false, failTime 0 and state 200.
				if ((!foundSNMPSet.contains(ip) && !lostSNMPSet.contains(ip))
						|| (0 != (snmpSuppressCode & 1))) {
					target.previousSNMP = false;
					target.state = 200;
				} else {
					target.previousSNMP = true;
					target.hasSNMP = true;
					target.state = 0;
					if (lostSNMPSet.contains(ip)) {
						target.failTime = 0L;
						target.state = 200;
						target.previousSNMP = true;
						target.hasSNMP = false;
					}
				}
				knownTargets.put(target.ip, target);
				removeList.add(ip);
			} else {
				Log.log("ignoring apparently unneeded mib for " + ip);
			}
		}
		// Auxiliary addresses from the stored data are also kept out of the ping list.
		List<IpG> auxIpTxtList = new ArrayList<IpG>(intravueSNMP.auxIp);
		for (int i=0;i<auxIpTxtList.size();i++) {
			IpG ip = auxIpTxtList.get(i);
			removeList.add(ip);
		}
		Log.log('3', "trace: reincarnateKnownDevices() unknownTargets.removeAll" + removeList);
		// Restored devices and auxiliary addresses are not pinged again as unknown addresses.
		unknownTargets.removeAll(removeList);
	}
	/**
	 * @param mib
	 * @return the ip addresses listed in the ip address table of the mib
	 */
	List<Ip> findIpListFromMib(Mib mib) {
		// Only OIDs with 14 components are used, and components 10 to 13 are read as the address;
		// others are skipped.
		List<Ip> list = new ArrayList<Ip>();
		Map<Oid,Object> map = mib.subTree(Oid.OID_4_20_1_2);
		for (Oid oid: map.keySet()) {
			if (oid.getLength() == 14) {
				Ip ip = new Ip(oid.getSlice(10,4));
				list.add(ip);
			}
		}
		return list;
	}
	/**
	 * analyze knownTargets and for each target which has new data
	 * perform calc for each topology couplet
	 * @param scannerJustReset - used to communicate system restart to some topology
	 * intelligence functions
	 */
	private void updateTopologiesWithKnownDevices(boolean scannerJustReset) {
		// Aliases get the primary's MIB first, so aliases in range of a topology carry current
		// data. The sets built next hold every known address and every address of a pinging
		// target, each with its aliases.
		updateAliasMibToMatchPrimaryMib();
		Set<SNMPTarget> targetsToClearNewMibSet = new HashSet<SNMPTarget>();
		Set<IpG> knownTargetsAndAliases = new HashSet<IpG>(knownTargets.keySet());
		Set<IpG> upTargetsAndAliases = new HashSet<IpG>();
		for (SNMPTarget target : knownTargets.values()) {
			int netGroup = target.ip.netGrp;
			for (Ip ip: target.listAllIpsThisTarget()) {
				IpG ipg = IpG.createIpG(ip, netGroup);
				knownTargetsAndAliases.add(ipg);
			}
			if (target.isPinging()) {
				for (Ip ip: target.listAllIpsThisTarget()) {
					IpG ipg = IpG.createIpG(ip, netGroup);
					upTargetsAndAliases.add(ipg);
				}
			}
		}
		Set<Integer> networkSet = net2TopoDbLink.keySet();
		for (Integer networkInt : networkSet) {
			TopologyDatabaseLink topologyDatabaseLink = net2TopoDbLink.get(networkInt);
			Topology topology = topologyDatabaseLink.topology;
			Collection<SNMPTarget> targetCollection = knownTargets.values();
			for (SNMPTarget target : targetCollection) {
				try {
					if (target.ip.netGrp != topology.networkGroup) {
						continue;
					}
					Set<Ip> ipSet = target.listAllIpsThisTarget();
					List<Ip> ipsInScanRange = new ArrayList<Ip>();
					for (Ip aliasIp : ipSet) {
						if (topology.ipWithinScanRange(aliasIp)) {
							ipsInScanRange.add(aliasIp);
						}
					}
					if (ipsInScanRange.isEmpty()) {
						continue;
					}
					// Only targets with new data, or daemon parents, are passed to the topology,
					// and only with those of their addresses that are inside this topology's scan
					// range.
					boolean completedScan = target.newOidToReport;
					completedScan |= target.isDaemonParent;
					if (completedScan) {
						topology.updateMib(ipsInScanRange, target.stableMib, scannerJustReset);
						targetsToClearNewMibSet.add(target);
					}
				} catch (Exception e) {
					Log.logTrace(e);
				}
			}
			if (!licenseCountExceeded) {
				try {
					topologyDatabaseLink.adviseKnownTargets(knownTargetsAndAliases, upTargetsAndAliases);
					topologyDatabaseLink.extractAuxIpAddresses();
					topologyDatabaseLink.reportMacOverrides();
					topology.calculate();
					for (Ip ip: topology.getSwitchesToReset()) {
						IpG ipg = IpG.createIpG(ip, topologyDatabaseLink.networkGroup);
						switchesToReset.add(ipg);
					}
				} catch (Exception e) {
					Log.logTrace(e);
				}
				try {
					Log.log('1', "starting topologyDatabaseLink.updateIntravue");
					// The link is told whether SNMP is stable, and updateIntravue runs only when
					// the last stimulus() pass found no work.
					topologyDatabaseLink.setSnmpStable(snmpScanComplete);
					if (snmpScanComplete) {
						topologyDatabaseLink.updateIntravue(); //if SNMP still incomplete do nothing
					}
					Log.log('1', "completed topologyDatabaseLink.updateIntravue");
				} catch (Exception e) {
					Log.logTrace(e);
				}
			} else {
				Log.log('3', "suppressing topology change because license count exceeded");
			}
		}
		// newOidToReport is cleared only after every topology has been visited, so each topology
		// in the target's group receives the new MIB.
		for (SNMPTarget target : targetsToClearNewMibSet) {
			target.newOidToReport = false;
		}
		
		// Links are grouped by network group so ARP answers can be shared: an address one topology
		// cannot resolve is searched for in every topology of the same group, and the merged
		// results go back to each of them.
		Map<Integer,List<TopologyDatabaseLink>> netGrpToTopoMap = new HashMap<Integer, List<TopologyDatabaseLink>>();
		for (TopologyDatabaseLink link : net2TopoDbLink.values()) {
			int netGroup = link.networkGroup;
			if (!netGrpToTopoMap.containsKey(netGroup)) {
				netGrpToTopoMap.put(netGroup, new ArrayList<TopologyDatabaseLink>());
			}
			netGrpToTopoMap.get(netGroup).add(link);
		}
		for (List<TopologyDatabaseLink> topoList : netGrpToTopoMap.values()) {// all links within same group
			Set<Ip> unresolvedIpSet = new HashSet<Ip>();
			for (TopologyDatabaseLink topologyDatabaseLink : topoList) {
				Topology topology = topologyDatabaseLink.topology;
				unresolvedIpSet.addAll(topology.getListIpNeedingMac());
			}
			Map<Ip,Mac> externalArpData = new HashMap<Ip,Mac>();
			for (TopologyDatabaseLink topologyDatabaseLink : topoList) {
				Topology topology = topologyDatabaseLink.topology;
				externalArpData.putAll(topology.searchForMacs(unresolvedIpSet));
			}
			for (TopologyDatabaseLink topologyDatabaseLink : topoList) {
				Topology topology = topologyDatabaseLink.topology;
				topology.setExternalArpData(externalArpData);
				// A topology reporting a missing top parent asks for a scanner reset.
				if (topologyDatabaseLink.adjustMissingTopParent()) {
					intravue.setNeedScannerReset();
				}
			}
		}
	}
	/**
	 * copy the mib and SNMP state of each primary target to its alias targets
	 */
	void updateAliasMibToMatchPrimaryMib() {
		for (IpG ip : ip2AliasIpList.keySet()) {
			List<IpG> list = ip2AliasIpList.get(ip);
			for (IpG aliasIp : list) {
				SNMPTarget target = knownTargets.get(ip);
				SNMPTarget aliasTarget = knownTargets.get(aliasIp);
				if (aliasTarget != null) {
					aliasTarget.mib_2 = new Mib(target.mib_2);
					aliasTarget.hasSNMP = target.hasSNMP;
				} else {
					Log.log("error - no entry in knownTargets for alias " + aliasIp + " of " + ip);
				}
				
			}
		}
	}
	public void stimulus() {
		Log.log('1', "Scanner.stimulus() start");
		// Properties and the ping list are refreshed first, so quota values and scan range edits
		// take effect on this pass.
		refreshProperties();
		makePingList();
		if (!runNewScanner) return;
		intravue.syncPortThresholds();
		pollTaskComms.preScan();
		
		Map<Integer, Ip> daemonMap = intravue.getDaemonMap();
		pollTaskComms.setDaemonMap(daemonMap);
		int targetsRemaining = unknownTargets.size();
		// The ping quota is the smaller of unknown.devices.quota (default 64) and
		// unknown.devices.quota.max (default 9999). With 100 unknown addresses and quota 64, the
		// first 64 are removed and pinged, and 36 wait for later passes.
		int quota = Integer.getInteger("unknown.devices.quota",64);
		int quotamax = Integer.getInteger("unknown.devices.quota.max", 9999);
		quota = Integer.min(quota, quotamax);
		targetsThisScan = new ArrayList<IpG>();
		for (int i=0;i<quota;i++) {
			if (!unknownTargets.isEmpty()) {
				IpG ip = unknownTargets.remove(0);
				if (knownTargets.containsKey(ip)) {
					Log.log("debug: stimulus(): knownTargets already contains " + ip);
					//knownTargets paranoia - should never happen
				} else {
					pollTaskComms.sendPing(ip);
					targetsThisScan.add(ip);
				}
			}	
		}

		Set<Mac> allSwitchMacs = new HashSet<Mac>();
		for (TopologyDatabaseLink link : net2TopoDbLink.values()) {
			Topology topology = link.topology;
			Set<Mac> macs = topology.allSwitchMac();
			allSwitchMacs.addAll(macs);
			// Any link needing a topology change resets passCountWithoutTopoChange, which makes
			// the next idle pass force an immediate SNMP refresh.
			if (link.needsTopoChange()) {
				passCountWithoutTopoChange = 0;
			}
		}
		Set<IpG> disconnectedIpSet = new HashSet<IpG>(intravue.getCurrentDisconnectedIps());
		
		if (needToCalculateDuplicateKnownTargets) {
			calculateDuplicateKnownTargets();
		}
		int snmpQuota = Integer.getInteger("scanner.snmp.quota",64);
		boolean workFound = false;
		for (SNMPTarget target : knownTargets.values()) {
			// Stops submitting once outstanding requests reach scanner.snmp.quota (default 64),
			// counting those sent by earlier preAnalysis calls that are still unanswered.
			if (xid2Target.size() >= snmpQuota) {
				break;
			} else if (disconnectedIpSet.contains(target.ip)) {
				target.invalidateTopoData();
				if (!target.targetSnmpScanComplete) {
					target.targetSnmpScanComplete = true;
					target.newOidToReport = true;
				}
 			} else if (!target.targetSnmpScanComplete) {
				if (exhaustedTargetSet.contains(target.ip)) {
					Log.log('3', "warning - ignoring resuscitated SNMP scan on " + target.ip);
				} else {
					workFound |= submitRequestIfAny(target);
				}
			}
		}
		// Sends at most 50 ARP requests per pass: 120 queued addresses go out as 50, 50 and then
		// 20, and each of those passes counts as having work.
		if (!targetIpList.isEmpty()) {
			int targetIpQuota = 50;
			List<IpG> targetIpListThisScan = new ArrayList<IpG>();
			if (targetIpList.size() > targetIpQuota) {
				targetIpListThisScan = new ArrayList<IpG>(targetIpList.subList(0, targetIpQuota));
				targetIpList = new ArrayList<IpG>(targetIpList.subList(targetIpQuota,targetIpList.size()));
			} else {
				targetIpListThisScan = new ArrayList<IpG>(targetIpList);
				targetIpList.clear();
			}
			Log.log('f', "targetIpListThisScan=" + targetIpListThisScan);
			pollTaskComms.sendDaemonArpRequest(targetIpListThisScan);
			pollTaskComms.sendLocalhostIfRequest();
			workFound = true;
		} else if (workFound) {
			// queue arp requests for known targets (and their aliases) whose mac is not yet known
			Set<IpG> ipWithKnownMac = new HashSet<IpG>();
			for (Map.Entry<Integer,TopologyDatabaseLink> ent : net2TopoDbLink.entrySet()) {
				TopologyDatabaseLink link = ent.getValue();
				for (Ip ip : link.topology.getIp2Mac().keySet()) {
					IpG ipg = IpG.createIpG(ip, link.networkGroup);
					ipWithKnownMac.add(ipg);
				}
			}
			Set<IpG> probablyUnresolvedIp = new HashSet<IpG>(knownTargets.keySet());
			probablyUnresolvedIp.removeAll(ipWithKnownMac);
			Set<IpG> aliasesOfUnresolvedIp = new HashSet<IpG>(); 
			Oid ifOid = Oid.OID_4_20_1_2;
			for (IpG ip : probablyUnresolvedIp) {
				SNMPTarget target = knownTargets.get(ip);
				if (target == null) {
					Log.log("error - no target for ip=" + ip);
					continue;
				}
				Mib mib = target.mib_2;
				if (mib == null) {
					Log.log("error - no mib for ip=" + ip);
					continue;
				}
				Set<Oid> oidSet = mib.subTree(ifOid).keySet();
				for (Oid oid : oidSet) {
					if (oid.getLength() == 14) {
						Ip aliasIp = new Ip(oid.getSlice(10, 4));
						if (!aliasIp.equals(ip.ip)) {
							int netGroup = ip.netGrp;
							aliasesOfUnresolvedIp.add(IpG.createIpG(aliasIp, netGroup));
						}
					}
				}				
			}
			probablyUnresolvedIp.addAll(aliasesOfUnresolvedIp);
			targetIpList.addAll(probablyUnresolvedIp);
		}
		// NetBIOS requests go out only on passes with no SNMP or ARP work. Clearing the subList
		// view removes the requested addresses from netbiosIpList.
		netbiosSetThisScan = new HashSet<IpG>();
		if (!workFound && !netbiosIpList.isEmpty()) {
			int netbiosQuota = Integer.getInteger("scanner.netbios.quota", 64);
			int actualNetbiosQuota = Math.min(netbiosQuota, netbiosIpList.size());
			List<IpG> ipListThisScan = netbiosIpList.subList(0, actualNetbiosQuota);
			netbiosSetThisScan = new HashSet<IpG>(ipListThisScan);
			for (IpG ip: ipListThisScan) {
				Log.log('3', "issue netbios name request for " + ip);
				Ip ivAgent = intravue.getDaemonMap().get(ip.netGrp);
				pollTaskComms.sendNetbiosRequest(ip, ivAgent);
			}
			ipListThisScan.clear(); // remove the requested ips from netbiosIpList
			workFound = true;
		}
		// Idle passes are counted. Completion is reported when the count is 0, and a forced
		// refresh follows when the count exceeds 6 or fewer than two refreshes have happened since
		// the last topology change. After a change, the first two idle passes each refresh at
		// once; after that, a refresh comes every seventh idle pass, and completion is reported on
		// the first pass of each cycle.
		snmpScanComplete = false;
		if (knownTargets.size() > 0 && !workFound) {
			if (snmpRefreshDelayCount == 0) {
				Log.log("snmpScanComplete");
				intravue.setSnmpScanComplete();
				snmpScanComplete = true;
			}
			++snmpRefreshDelayCount;
			if ((snmpRefreshDelayCount > 6) || (passCountWithoutTopoChange < 2)) {
				exhaustedTargetSet.clear(); // restart scans on the stragglers
				needToCalculateDuplicateKnownTargets = true;
				++passCountWithoutTopoChange;
				snmpRefreshDelayCount = 0;
				if (passCountWithoutTopoChange <= 2) {
					Log.log('3', "forcing immediate refresh of SNMP targets");
				} else {
					Log.log('3', "forcing refresh of SNMP targets");
				}
				// A forced refresh requeues every known address for ARP and NetBIOS, reloads
				// stored SNMP data, and reports MAC locations. Each target then gets the topology
				// MACs minus those masked for it and its ancestor switches, and a full SNMP
				// rescan.
				for (SNMPTarget target : daemonTargetList) {
					target.pruneDaemonArpData();
				}
				targetIpList = new ArrayList<IpG>(knownTargets.keySet());
				netbiosIpList = new ArrayList<IpG>(targetIpList);
				pollTaskComms.sendLocalhostIfRequest();
				IntravueSNMP intravueSNMP = new IntravueSNMP(intravue);
				intravueSNMP.loadTargets();
				finalizeAssertLocations(intravueSNMP);
				Set<Mac> probeMacs = getProbeMacs();
				for (SNMPTarget target : knownTargets.values()) {
					Set<IpG> ipSet = getAllAncestorSwitches(target.ip);
					List<Mac> macsToSkip = macMasker.macsIgnoredByIpSet(ipSet);
					
					Log.log('4', "" + target.ip + " ignores macs: " + macsToSkip);
					Set<Mac> interestingMacs = new HashSet<Mac>(probeMacs);
					interestingMacs.removeAll(macsToSkip);
					target.updateInterestingMacs(interestingMacs);
					target.updateInterestingIps(allTargets);
					target.scheduleFullRefresh();
				}
			}
		}
		Log.log('1', "Scanner.stimulus() end");
		String targetsInProcess = xid2Target.values().toString();
		Log.log('a', "targetsInProcess=" + targetsInProcess);
	}

	/**
	 * send the next SNMP request of the target, if it has one
	 * @param target
	 * @return true if a request was sent
	 */
	boolean submitRequestIfAny(SNMPTarget target) {
		boolean workFound = false;
		byte[] req = target.nextSNMPRequest(xid);
		if (req != null) {
			if (exhaustedTargetSet.contains(target.ip)) {
				Log.log("error - resuscitated SNMP scan on " + target.ip);
				exhaustedTargetSet.remove(target.ip);
			}
			workFound = true;
			xid2Target.put(new Integer(xid++), target);
			
			pollTaskComms.sendMibPkt(target.ip, req);
		} else {
			//no further work to do for this target, so its scan should be complete
			if (!target.targetSnmpScanComplete) {
				Log.log("assert error: targetSnmpScanComplete false for " + target.ip);
			}
			exhaustedTargetSet.add(target.ip);
		}
		return workFound;
	}
	/**
	 * find duplicate IP addresses within knownTargetSet
	 */
	void calculateDuplicateKnownTargets() {
		aliasIp2Ip.clear();
		ip2AliasIpList.clear();
		Oid routerOid = Oid.OID_4_1_0;
		Oid ipTreeOid = Oid.OID_4_20_1_2;
		Integer routingVal = new Integer(1);
		for (IpG ip : knownTargets.keySet()) {
			if (aliasIp2Ip.containsKey(ip)) { // if it's in the map, don't check to see if it's got secondary IP addresses
				continue;
			}
			SNMPTarget target = knownTargets.get(ip);
			Object routerObj = target.mib_2.get(routerOid);
			if (routingVal.equals(routerObj)) {
				Set<Oid> ipOidSet = target.mib_2.subTree(ipTreeOid).keySet();
				for (Oid ipOid : ipOidSet) {
					if (ipOid.getLength() != 14) {
						Log.log("warning - incorrect oid length " + ipOid + " reported by " + ip);
						continue;
					}
					IpG aliasIp = IpG.createIpG(new Ip(ipOid.getSlice(10, 4)), ip.netGrp);
					if (aliasIp.equals(ip)) {
						// a device will return itself as one of its ip addresses
						continue;
					}
					if (!knownTargets.containsKey(aliasIp)) {
						// device lists ip's which are not known targets
						continue;
					}
					Log.log('3', "trace: detected ip " + aliasIp + " as alias of " + ip);

					aliasIp2Ip.put(aliasIp, ip);
					List<IpG> list = ip2AliasIpList.get(ip);
					if (list == null) {
						list = new ArrayList<IpG>();
						ip2AliasIpList.put(ip, list);
					}
					list.add(aliasIp);
					exhaustedTargetSet.add(aliasIp); // subsequent scan of this alias IP is unwanted
					SNMPTarget aliasTarget = knownTargets.get(aliasIp);
					aliasTarget.targetSnmpScanComplete = true;
				}
			}
		}
		if (!aliasIp2Ip.isEmpty()) {
			Log.log('3', "aliasIp2Ip=" + aliasIp2Ip);
			Log.log('3', "ip2AliasIpList=" + ip2AliasIpList);
		}
		needToCalculateDuplicateKnownTargets = false;
	}
	/**
	 * @param ip
	 * @return the ip itself and its ancestors in the topologies of its network group
	 */
	Set<IpG> getAllAncestorSwitches(IpG ip) {
		Set<IpG> result = new HashSet<IpG>();
		result.add(ip);
		for (Integer netNo : net2TopoDbLink.keySet()) {
			TopologyDatabaseLink link = net2TopoDbLink.get(netNo);
			if (link.networkGroup == ip.netGrp) {
				for (Ip ancIp : link.topology.getAncestors(ip.ip)) {
					result.add(IpG.createIpG(ancIp, ip.netGrp));
				}
			}
		}
		return result;
	}
	/**
	 * @return all macs known to the topologies
	 */
	Set<Mac> getProbeMacs() {
		Set<Mac> allMac = new HashSet<Mac>();
		for (TopologyDatabaseLink link : net2TopoDbLink.values()) {
			Topology topology = link.topology;
			allMac.addAll(topology.allMac());
		}
		return allMac;
	}

	/**
	 * Follow-up requests are sent as soon as responses arrive, so a target can advance through
	 * several requests between stimulus() and analysis().
	 */
	public void preAnalysis() {
		pollTaskComms.processFifo();
		processStatList(true); // handle responses and submit follow-up requests
	}
	public void analysis() {
		if (!runNewScanner) return;
		Log.log('1', "Scanner.analysis() start");
		pollTaskComms.processFifo();
		//move targets which answered the ping to knownTargets
		while (!targetsThisScan.isEmpty()) {
			IpG ip = targetsThisScan.remove(0);
			// An address counts as answering when it appears in the timed ping replies. It becomes
			// a known target with an empty community; otherwise it goes back to the end of
			// unknownTargets.
			if (pollTaskComms.timedPingList.containsKey(ip)) {
				Log.log('2', "discovered device " + ip.toIpGString());
				if (knownTargets.containsKey(ip)) {
					Log.log("debug: knownTargets already contains " + ip.toIpGString());
				}
				SNMPTarget target = new SNMPTarget(ip, "");
				target.setSystemCommunity(intravue.properties.getSystemCommunity());
				knownTargets.put(ip, target);
			} else {
				unknownTargets.add(ip); // re-add the address so it will be pinged again in a later scan
				Log.log('7', "trace: analysis(): unknownTargets.add "  + ip.toIpGString());
			}
		}
		Log.log('1', "Scanner.analysis() 1");
		List<PingDaemonIfRecord> daemonIfList = pollTaskComms.ifRecordList;
		// Daemon records, when any arrived, choose the daemon targets and are handed to each of
		// them.
		if (!daemonIfList.isEmpty()) {
			List<PingDaemonArpRecord> daemonArpList = pollTaskComms.arpRecordList;
			daemonTargetList = buildDaemonTargetList(daemonIfList);
			for (SNMPTarget target : daemonTargetList) {
				target.handleDaemonData(daemonArpList, daemonIfList);
			}
		}
		processStatList(false);
		Log.log('1', "Scanner.analysis() 2");
		
        
		// Keys are copied first so entries can be removed inside the loop; each request still
		// unanswered gets a null response.
		List<Integer> xidList = new ArrayList<Integer>(xid2Target.keySet());
		for (Integer xidObj : xidList) { // requests still outstanding are handled with a null response
			try {
				SNMPTarget target = xid2Target.get(xidObj);
				xid2Target.remove(xidObj);
				target.handleResponse(null);
			} catch (Exception e) {
				Log.logTrace(e);
			}
		}
		Log.log('1', "Scanner.analysis() 3");
		updateTopologiesWithKnownDevices(false);
		try {
			// Switches were collected by topology.calculate in the update above; their port data
			// is reset once and the set is cleared.
			for (IpG ip : switchesToReset) {
				SNMPTarget target = knownTargets.get(ip);
				target.resetSwitchPortData();
			}
			switchesToReset.clear();
			intravue.adjustForSnmpSuppress();
			intravue.adjustForScanHub();
		} catch (Exception e) {
			Log.logTrace(e);
		}
		Log.log('1', "Scanner.analysis: adjustAutoInsertedNodes");
		intravue.adjustAutoInsertedNodes();
		try {
			intravue.mergeDevicesWithSameMac();
		} catch (Exception e) {
			Log.logTrace(e);
		}
		Log.log('1', "Scanner.analysis() 4");
		// A NetBIOS reply sets the name and resets the fail count; a missing reply raises the
		// count, up to 3. updateSNMPIdentity uses the SNMP name only while the count is above 0,
		// so a NetBIOS name takes precedence.
		for (SNMPTarget target : knownTargets.values()) {
			if (netbiosSetThisScan.contains(target.ip)) {
				String name = pollTaskComms.ip2NetbiosName.get(target.ip);
				if (name != null) {
					target.netbiosNameFailCount = 0;
					intravue.updateSNMPName(target.ip, name.trim());
				} else if (target.netbiosNameFailCount < 3) {
					++target.netbiosNameFailCount;
				}
			}
		}
		updateSNMPstatus();
		updateSNMPIdentity();

		//analysis pass complete
		Log.log('1', "Scanner.analysis() end");
	}
	
	/**
	 * Daemon targets are the distinct record addresses that are known targets. If none match, the
	 * loopback target of group 0 is used when it is known.
	 */
	List<SNMPTarget> buildDaemonTargetList(List<PingDaemonIfRecord> daemonIfList) {
		Set<IpG> daemonIfSet = new HashSet<IpG>();
		for (PingDaemonIfRecord record : daemonIfList) {
			daemonIfSet.add(record.ip);
		}
		List<SNMPTarget> newDaemonTargetList = new ArrayList<SNMPTarget>();
		for (IpG ip : daemonIfSet) {
			SNMPTarget target = knownTargets.get(ip);
			if (target != null) {
				newDaemonTargetList.add(target);
			}
		}
		if (newDaemonTargetList.isEmpty()) {
			SNMPTarget target = knownTargets.get(IpG.createIpG("127.0.0.1", 0));
			if (target != null) {
				newDaemonTargetList.add(target);
			}
		}
		return newDaemonTargetList;
	}
	/**
	 * remove all entries from statList
	 * @param preAnalysis
	 */
	void processStatList(boolean preAnalysis)
	{
		boolean newRequestFound = false;
		while (!pollTaskComms.statList.isEmpty()) { // process as many responses as are currently in the incoming queue
			try {
				ScannerPollTaskCommsResp resp = (ScannerPollTaskCommsResp) pollTaskComms.statList.remove(0);
				if (resp != null) {
					Integer xidInt = new Integer((int) resp.xid);
					SNMPTarget target = xid2Target.get(xidInt);
					Log.log('7', "SNMP response rcvd xid = " + resp.xid);
					if (target == null) {
						Log.log("warning - unknown xid = " + resp.xid + " apparently from " + resp.fa);
					} else {
						target.handleResponse(resp.resp);
						xid2Target.remove(xidInt);
						if (preAnalysis) {
							newRequestFound |= submitRequestIfAny(target);
						}
					}
				} else {
					break;
				}
			} catch (Exception e) {
				Log.logTrace(e);
			}
		}
		if (newRequestFound) {
			pollTaskComms.releaseQueue();
		}
	}
	/**
	 * write details to SQL database
	 */
	public void flushToSQL() {
		try {
			// With no open statement, nothing is exported.
			Statement stmt = DatabaseConnection.getOpenStatement();
			if (stmt == null) return;
			intravue.exportToSQL(stmt, false);
		} catch (SQLException e) {
			Log.logTrace(e);
			return;
		}
	}
	/**
	 * Only targets with SNMP are updated. The community is written to the target's database row
	 * only when the model reports it changed. Empty MIB strings are ignored, and the SNMP name is
	 * used only after a NetBIOS failure.
	 */
	void updateSNMPIdentity() {
		Collection<SNMPTarget> targetCollection = knownTargets.values();
		for (SNMPTarget target : targetCollection) {
			if (target.hasSNMP) {
				if (intravue.updateSNMPCommunity(target.ip, target.community)) {
					target.updateCommunityInDB();
				}
				intravue.updateScanExtTwoVLANFlag(target.ip, target.twovlan);
				String name = (String) target.mib_2.get(Oid.OID_1_5_0);
				String location =(String) target.mib_2.get(Oid.OID_1_6_0);
				String sysDesc = (String) target.mib_2.get(Oid.OID_1_1_0);
				if ((name != null) && !name.equals("")  && (target.netbiosNameFailCount > 0)) {
					intravue.updateSNMPName(target.ip, name.trim());
				}
				if ((location != null) && !location.equals("")) {
					intravue.updateSNMPLocation(target.ip, location);
				}
				if ((sysDesc != null) && !sysDesc.equals("")) {
					intravue.updateSysDesc(target.ip, sysDesc);
				}
			}
		}
	}
	/**
	 * report which known targets currently have SNMP
	 */
	void updateSNMPstatus() {
		// Every known target falls into exactly one of the two lists, based on hasSNMP.
		List<IpG> upList = new ArrayList<IpG>();
		List<IpG> downList = new ArrayList<IpG>();
		Collection<SNMPTarget> targetCollection = knownTargets.values();
		for (SNMPTarget target : targetCollection) {
			if (target.hasSNMP) {
				upList.add(target.ip);
			} else {
				downList.add(target.ip);
			}
		}
		intravue.updateSnmpStatus(upList, downList);
	}
	/**
	 * display the list of known targets
	 */
	void summarize() {
		// TreeMap orders the log lines by IpG ordering.
		TreeMap<IpG, String> map = new TreeMap<IpG, String>();
		for (SNMPTarget target : knownTargets.values()) {
			IpG ip = target.ip;
			Ip ip_only = new Ip(ip.toString());
			String state = "no SNMP";
			if (target.hasSNMP) {
				state = "has SNMP";
			}
			map.put(ip, state);
		}
		for (IpG ip : map.keySet()) {
			Log.log("" + ip + " : " + map.get(ip));
		}
	}
	public void reportStopping() {
		intravue.addEventLogEntry(Integer.valueOf(1), 0, "Scanner stopped");
		Log.log("Scanner stopped");
	}

	/**
	 * @param ipSet
	 */
	public
	void setTransientDownIpSet(Set<IpG> ipSet) {
		transientDownIpSet = ipSet;
	}
	
	/**
	 * Returns whether scanning is online, which is true when aamarker has a row. With no
	 * connection, it opens a new one for the next call and returns false. An empty zzmarker table
	 * is taken as a database restore and suppresses the pass.
	 */
	public boolean processModificationsTable() {
		Connection con = DatabaseConnection.getOpenConnection();
		if (con == null) {
			con = DatabaseConnection.openNewConnection();
			return false;
		}
		Statement stmt = DatabaseConnection.getOpenStatement();
		boolean online = false;
		try {
			stmt.executeUpdate("start transaction");
			ResultSet rs = stmt.executeQuery("select * from zzmarker");
			if (!rs.next()) {
				Log.log("suppressing scan because zzmarker table is empty - assume database being restored");
				DatabaseConnection.closeConnection();
				return false;
			}
			rs = stmt.executeQuery("select dummy from aamarker");
			online = rs.next();
			rs = stmt.executeQuery("select mod_id,command, parent,child from modification order by mod_id");
			boolean remove = false;
			int maxModId = 0;
		    // Rows are processed in mod_id order, and a start or stop scanning request ends the
		    // loop. Rows up to the highest id read are then deleted, so with ids 5, 6 (stop) and
		    // 7, rows 5 and 6 are removed and 7 waits for the next call. maxModId is updated
		    // before each row runs, so a row whose processing throws is deleted too.
		    try { // process the queued modification requests, stopping after a start/stop scanning request
				while (rs.next()) {
					remove = true;
					int mod_id = rs.getInt(1);
					if (mod_id > maxModId) {
						maxModId = mod_id;
					}
					String command = rs.getString(2);
					int parent = rs.getInt(3);
					int child = rs.getInt(4);	
					if (processModificationRequest(command, parent, child)) {
						online = false;
						break;
					}
				}
			} catch (Exception e) {
				Log.logTrace(e);
			}
			stmt.executeUpdate("delete from modification where mod_id <= " + maxModId);
			stmt.executeUpdate("commit");
			// The model is exported after the commit, so the admin changes reach the database in
			// the same call.
			intravue.exportToSQL(stmt, false);
		} catch (Exception e) {
			if (e == null) {
				Log.log("debug: e=null in processModificationsTable");
			} else if (e.getMessage() == null) {
				Log.log("debug: exception without message in processModificationsTable");
				Log.logTrace(e);
			} else {
				// Exception messages mentioning zzmarker are treated as a restore in progress and
				// logged briefly. Every failure closes the connection so the next call starts
				// fresh.
				String mess = e.getMessage().toLowerCase();
				if (mess.matches(".*zzmarker.*")) {
					Log.log("suppressed modifications because database being restored");
				} else {
					Log.logTrace(e);
				}
			}
			DatabaseConnection.closeConnection();
		}
		return online;
	}
	/**
	 * Returns true for start or stop scanning, which ends the caller's loop, and also when there
	 * is no connection. Unknown commands and unverify all request a scanner reset.
	 */
	boolean processModificationRequest(String command, int parent, int child) throws SQLException {
		Connection con = DatabaseConnection.getOpenConnection();
		if (con == null) return true;
		try (Statement stmt = con.createStatement()) {
			Log.log('3', "received mod request " + command + " " + parent + " "
					+ child);
			if (command.equals("start scanning")) {
				stmt.executeUpdate("replace into aamarker set dummy = 1");
				return true;
			} else if (command.equals("stop scanning")) {
				stmt.executeUpdate("delete from aamarker");
				return true;
			} else if (command.equals("delete node")) {
				if (intravue.findParent(child) == null) {
					Log.log("attempt to delete nonexistent node " + child);
				} else {
					String childDescription = intravue.describeNode(child);
					if (parent != 0) {
						intravue.addEventLogEntry(child, 1,
								"admin deleted node " + childDescription);
					}
					intravue.processDeleteNode(child,true);
					intravue.setNeedScannerReset();
				}
			} else if (command.equals("insert node")) {
				if (child != 0) {
					intravue.addEventLogEntry(parent, 1, "admin added child node");
				}
				intravue.processAddNode(parent);
			} else if (command.equals("move node")) {
				intravue.processMoveNode(parent, child,true);
			} else if (command.equals("send test email")) {
				intravue.processSendTestEmail();
			} else if (command.startsWith("email=")) {
				intravue.processEmailEvent(child, command.substring(6));
			} else if (command.startsWith("modname=")) {
				intravue.processModName(child, command.substring(8));
			} else if (command.startsWith("modloc=")) {
				intravue.processModLoc(child, command.substring(7));
			} else if (command.equals("unverify")) {
				intravue.setVerifiedState(child, false);
			} else if (command.equals("unverify all")) {
				intravue.setNeedScannerReset();
			} else {
				intravue.setNeedScannerReset();
			}
			return false;
		}
	}
	
	public boolean getNeedScannerReset() {
		return intravue.getNeedScannerReset();
	}
	/**
	 * @param nodeCountAllowed
	 * @param reportedState 
	 * @return true if the licensed node count is exceeded
	 */
	public boolean reportLicencedNodeCount(int nodeCountAllowed, boolean reportedState) {
		boolean countExceeded = false;
		int actualCount = intravue.getCurrentPingableDevicesInDatabase();
		if ((actualCount <= nodeCountAllowed) && (nodeCountAllowed != 0)) {
			if (reportedState) {
				intravue.addEventLogEntry(0,0,"Intravue License Count No Longer Exceeded");
			}
			countExceeded = false;
		} else {
			if (!reportedState) {
				String msg = "No longer adding nodes because Intravue License Count Exceeded";
				if (nodeCountAllowed == 0) {
					msg = "No longer scanning because Intravue License Count Exceeded (no USB key)";
				}
				intravue.addEventLogEntry(0,0,msg);
			}
			countExceeded = true;
		}
		return countExceeded;
	}
	/**
	 * @param val
	 */
	public void setLicenseCountExceeded(boolean val) {
		// Written to string row 6 as "1" or "0", and only when the stored value differs.
		licenseCountExceeded = val;
		String valTxt = val ? "1" : "0";
		String reportedVal = intravue.strings.getStringByRowindex(6);
		if (!reportedVal.equals(valTxt)) {
			intravue.strings.updateRow(6, valTxt);
		}
	}

	public void reportRegistrationData(String pk, String kc, String reg,
			int v, int nodesAllowed) {
		intravue.reportRegistrationData(pk, kc, reg, v, nodesAllowed);
	}
	/**
	 * @param intravueSNMP
	 */
	void finalizeAssertLocations(IntravueSNMP intravueSNMP) {
		// Each target's recent MAC locations are reported once and then cleared, and the masker is
		// finalized after all of them; stimulus() uses its results to mask MACs.
		macMasker.reportGuardReport(intravueSNMP.uplinkReportList, intravueSNMP.guardReportList);
		for (IpG ip : knownTargets.keySet()) {
			SNMPTarget target = knownTargets.get(ip);
			Map<Mac, Integer> locMap = target.getRecentLocationMap();
			macMasker.reportLocationMap(ip, locMap);
			target.clearRecentLocationMap();
		}
		macMasker.doFinalize();
	}
	/**
	 * @param upList
	 * @param downList
	 * @param transientDownList 
	 */
	public void updateConnectionStatus(List<IpG> upList, List<IpG> downList, List<IpG> transientDownList) {
		// Up targets are marked pinging and transient-down targets are marked not pinging; targets
		// in downList are passed only to the model. The pinging flag decides which addresses
		// topologies receive as up.
		intravue.updateConnectionStatus(upList,downList);
		for (IpG ip : upList) {
			SNMPTarget target = knownTargets.get(ip);
			if (target != null) {
				target.setPinging(true);
			}
		}
		for (IpG ip : transientDownList) {
			SNMPTarget target = knownTargets.get(ip);
			if (target != null) {
				target.setPinging(false);
			}
		}
	}

}
